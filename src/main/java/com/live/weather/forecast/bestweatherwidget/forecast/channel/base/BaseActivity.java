/*
 * Base for the app's activities. It keeps a static pointer to the current activity and hides the
 * soft keyboard when a touch ends outside a focused text field. It also passes activity results to
 * attached fragments, and sends back/up navigation and network callbacks into hooks that
 * subclasses can override. It registers itself with the daily-weather and moon-phase registries in
 * WeatherAdHolder on create and unregisters on destroy, so those two lifecycle methods must stay
 * paired.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.RequestType;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.WeatherListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.WeatherAdHolder;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.daily.DailyWeatherListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.moonphase.MoonPhaseListener;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements ActivityView
        , DailyWeatherListener
         , MoonPhaseListener
        , WeatherListener
{
    /**
     * Static, so it outlives any single activity; set in onCreate before super runs and again in
     * onResume.
     */
    private static Context currentContext;
    private MaterialDialog dialog;
    private ProgressDialog progressDialog;

    /**
     * The activity most recently created or resumed.
     */
    public static Context getCurrentContext() {
        return currentContext;
    }

    public Context getContext() {
        return this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch because the touch itself may move or clear it, and only a
        // field focused beforehand triggers the check.
        View view = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        if (view instanceof EditText)
        {
            View viewTmp = getCurrentFocus();
            // The touch may have cleared the focus; then there is no field to measure against.
            if (viewTmp == null) return ret;
            int scrcoords[] = new int[2];
            viewTmp.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the field's parent coordinates, comparable with
            // getLeft and getRight: with the field at screen x 100 and left 20, a touch at raw x
            // 90 gives 90 + 20 - 100 = 10, which is left of 20, so it counts as outside.
            float x = ev.getRawX() + viewTmp.getLeft() - scrcoords[0];
            float y = ev.getRawY() + viewTmp.getTop() - scrcoords[1];

            // Hide the keyboard when a touch ends outside the focused text field
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < viewTmp.getLeft() || x >= viewTmp.getRight() || y < viewTmp.getTop() || y > viewTmp.getBottom()))
            {
                // Any failure here, such as the window no longer having a focused view, is ignored
                // and the keyboard is left as it is.
                try {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow((this.getWindow().getCurrentFocus()).getWindowToken(), 0);
                } catch(Exception ignore){}
            }
        }
        return ret;
    }

    protected void onCreate(Bundle savedInstanceState){
         // Set before super.onCreate, so code that runs during the superclass's creation already
         // sees this activity.
         currentContext = this;
         super.onCreate(savedInstanceState);
          this.initDialog();

         // Undone in onDestroy; a subclass overriding either method must call super to keep the
         // registration paired.
         WeatherAdHolder.dailyWeatherListeners.register(this);
         WeatherAdHolder.moonPhaseListeners.register(this);
     }

    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Each non-null fragment gets the result before the activity's own handling runs.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        for(Fragment callback : list){
            if(callback != null){
                callback.onActivityResult(requestCode, resultCode, data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    protected void onResume() {
        super.onResume();
        currentContext = this;
    }

    // Back and up both go to onNavigateBack, which subclasses override.
    @Override
    public void onBackPressed() {
        onNavigateBack();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onNavigateBack();
        // Returning true tells the framework the up action was handled.
        return true;
    }

    /**
     * By default this keeps AppCompatActivity's normal back behaviour; overriding it intercepts
     * both back and up.
     */
    public void onNavigateBack() {
        super.onBackPressed();
    }

    // Network results from LocationFinder, WeatherFetcher and VolleyRequestHelper.
    @Override
    public void onSuccess(RequestType type, String result, String tag) {
        onRequestSuccess(type, result, tag);
    }

    @Override
    public void onError(RequestType type, int errorCode, String error) {
        onRequestFailed(type, errorCode, error);
    }

    /**
     * No-op hooks; onSuccess and onError above pass their arguments here unchanged.
     */
    public void onRequestSuccess(RequestType requestType, String result, String tag) {
    }

    public void onRequestFailed(RequestType requestType, int errorType, String message) {
    }

    private void initDialog(){
        // Created once per activity; dismissDialog and onDestroy close it.
        dialog = AppUtils.createLoadingDialog(this);
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }


    /**
     * Called by BaseWidget when a widget is built with this activity as its context; does nothing
     * by default.
     */
    public void onBaseReady() {

    }

    public void dismissProgress(){
        if(progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    public void dismissDialog(){
        if(dialog != null) {
            if (dialog.isShowing()) {
                try {
                    // Exceptions from dismiss, such as the window already being gone, are
                    // swallowed.
                    dialog.dismiss();
                } catch (Exception e) {

                }
            }
        }
    }

    public Context getActivityContext() {
        return this;
    }

    protected void onDestroy()
    {
        // Dialogs are closed before their references are dropped, and listeners are unregistered
        // before super.onDestroy.
        dismissProgress();
        dismissDialog();
        dialog = null;
        progressDialog = null;

        WeatherAdHolder.dailyWeatherListeners.unregister(this);
        WeatherAdHolder.moonPhaseListeners.unregister(this);

        super.onDestroy();
    }
}
