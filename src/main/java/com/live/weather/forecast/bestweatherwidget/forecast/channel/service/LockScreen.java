/*
 * Shows a weather screen as a system window drawn over other apps, run as a started service.
 * onCreate stops the service unless the lock-screen preference is on, overlay permission is held
 * and a saved place with coordinates exists. Otherwise it adds the inflated layout and an empty
 * overlay view to the WindowManager. Cached weather for the first usable place is shown at once
 * and refetched through WeatherFetcher when 15 minutes old or more, and onSuccess stores and shows
 * the new data. LockScreenAdapter builds the pages and reports taps and gestures back through the
 * callback and intercept interfaces. Swiping the layout open or tapping most icons stops the
 * service, and onDestroy removes both windows.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.BaseApplication;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.MainActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.chart.LockScreenAdapter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.RequestType;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.WeatherFetcher;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.WeatherListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppLinks;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.ConnectivityChecker;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.TouchInterceptListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.indicator.CirclePageIndicator;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.indicator.InterceptableParent;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.kenburnsview.KenBurnsView;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.List;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.JsonUtil;

public class LockScreen extends Service implements Response.ErrorListener, LockScreenAdapter.ScreenCallback,
        WeatherListener, TouchInterceptListener, InterceptableParent {

    /**
     * Key in SharedPreference recording that the overlay-permission settings screen has already
     * been opened once.
     */
    private final String overlayFlagKey = "FLAG_GRANT_OVERLAY_PERMISSION";
    /**
     * An empty view added as a second, zero-size window; onDestroy removes it together with
     * rootView.
     */
    private View overlayView;
    private View rootView;
    private WindowManager windowManager;
    private Context context;
    /**
     * Starts empty, so loadWeatherData returns early until a place with geometry replaces it.
     */
    private Address address = new Address();
    private KenBurnsView backgroundView;
    private SwipeRefreshLayout refreshLayout;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private LockScreenAdapter pagerAdapter;
    private SwipeLayout swipeLayout;
    private ConnectivityChecker connectivityChecker;
    private WeatherEntity weather;

    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean hasOverlayFlag(){
        // Any stored value of 1 or more counts as set. The default 0 means the user was never sent
        // to settings.
        return SharedPreference.getInt(context, overlayFlagKey, 0) >= 1;
    }

    /**
     * Returns true only when adding the windows was attempted. On Android M and newer without
     * permission, the first call opens the overlay settings and stores the flag. A later call
     * still without permission turns the lock-screen preference off, stops ServiceLockScreen if it
     * is running and broadcasts the unlock action. Both cases return false, and onCreate then
     * stops this service.
     */
    public boolean ensureOverlayPermission(){
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M){
            if (!RuntimePermissions.checkOverlayPermission(this)){
                if(hasOverlayFlag()) {
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                    if(AppUtils.isServiceRunning(context, ServiceLockScreen.class))
                        context.stopService(new Intent(context, ServiceLockScreen.class));
                    sendBroadcast(new Intent("com.live.weather.forecast.bestweatherwidget.unlock"));
                    return false;
                }
                else{
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                    // context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    SharedPreference.setInt(context, overlayFlagKey, 1);
                    return false;
                }
            } else {
                addOverlayViews();
            }
        } else {
            addOverlayViews();
        }

        return true;
    }

    public void addOverlayViews(){
        // The permission is checked again here, so on older Android versions this check alone
        // decides whether the windows are added.
        if(RuntimePermissions.checkOverlayPermission(this)) {
            try {
                // The 0 by 0 size keeps this window from taking up space. Its flags keep it from
                // taking focus and let touches outside it pass to windows below.
                WindowManager.LayoutParams paramsOverlay = new WindowManager.LayoutParams(
                        0,
                        0,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);

                ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(overlayView, paramsOverlay);

                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);

                // windowManager was set in onCreate before ensureOverlayPermission, which leads
                // here. If adding fails, the stack trace is printed and the service keeps running
                // with no window.
                windowManager.addView(rootView, params);
            } catch (Exception e){
                e.printStackTrace();
            }
        }


    }

    public void onCreate() {
        super.onCreate();

        context = this;

        if (!PreferenceHelper.isLockScreenEnable(context)) {
            stopSelf();
            return;
        }

        // These fields must exist before ensureOverlayPermission, because addOverlayViews adds
        // overlayView and rootView through windowManager.
        connectivityChecker = new ConnectivityChecker(context);
        overlayView = new View(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.activity_lock_screen, null);
        if(!ensureOverlayPermission()) {
            stopSelf();
            return;
        }

        // Views are looked up only after the windows are added. This must happen before
        // showWeather and loadWeatherData, which use refreshLayout, backgroundView and viewPager.
        bindViews();

        List<Address> addressList = ApplicationModules.getAddressList(context);
        // The current-location entry before its first fix has no place: the first place is then the next one.
        if (!addressList.isEmpty() && addressList.get(0).getGeometry() == null) addressList.remove(0);
        // For example, a list of [current-location entry with no geometry, Paris] gives Paris. A
        // list holding only that entry becomes empty, and the service stops.
        if(addressList != null && !addressList.isEmpty()){
            address = addressList.get(0);
            // Cached data is keyed by getAddressId of the chosen place, and its display address is
            // replaced by the place's own before showing.
            weather =  ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
            if(weather != null){
                weather.setAddressFormatted(address.getFormatted_address());
                showWeather(weather);
            }
            // This is called even after showing cached data, because loadWeatherData decides
            // itself whether the cache is fresh enough.
            loadWeatherData();
        } else {
            stopSelf();
            return;
        }

        //Hide the system bars as far as the API level allows
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB && currentapiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // dim the system bars
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            // hide the navigation bar in immersive sticky mode
            rootView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private void bindViews(){
        swipeLayout = (SwipeLayout) rootView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_lock_screen);
        backgroundView = (KenBurnsView) rootView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator_lock);
        // The radius is 5 dp in pixels; for example, 10 px at density 2.0.
        float density = getResources().getDisplayMetrics().density;
        pageIndicator.setRadius(5 * density);

        // The pull gesture is turned off; loadWeatherData still drives the spinner through
        // setRefreshing.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadWeatherData();
            }
        });

        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the indicator, so tapping or dragging the
                // dots does nothing further.
                return true;
            }
        });

        // Page 0 is shown first, so the left-edge drag matches what updateSwipeForPage sets for
        // that page.
        enableLeftSwipe();
    }

    private void enableLeftSwipe() {
        // Only the left edge can be dragged, using img_background as the pulled-out view.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    private void enableRightSwipe() {
        // Mirror of enableLeftSwipe for page 1: only the right edge can be dragged.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));

        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    @Override
    public void onTouchIntercept() {
        if(swipeLayout != null){
            DebugLog.loge("");
            // Keeps SwipeLayout and its parents from taking over the current gesture, so the child
            // that reported the touch keeps it.
            swipeLayout.requestDisallowInterceptTouchEvent(true);
            // The pager sits between the bar and the SwipeLayout and would take a sideways drag too.
            viewPager.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void updateSwipeForPage(){
        // Pages with an index above 1 leave the swipe direction as it was.
        if(viewPager.getCurrentItem() == 0)
            enableLeftSwipe();
        else if(viewPager.getCurrentItem() == 1)
            enableRightSwipe();
    }


    private void loadWeatherData() {
        // Without coordinates it returns before touching the spinner. For example, data updated 10
        // minutes ago is 600000 ms old, so the cache is used and the spinner stops; at 20 minutes
        // (1200000 ms) it fetches again.
        if(address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null)
            return;

        refreshLayout.setRefreshing(true);

        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();

        if (UtilsLib.isNetworkConnect(this)){
            // The cache is read again here, so a save from another path since onCreate is taken
            // into account.
            weather =  ApplicationModules.getInstants().getWeatherData(this, ApplicationModules.getAddressId(address));
            if (weather == null || System.currentTimeMillis() - weather.getUpdatedTime() >= 900000L) {
                // The reply arrives in onSuccess (LOCK_WEATHER), onError or onErrorResponse, and
                // each of them stops the spinner.
                new WeatherFetcher(RequestType.LOCK_WEATHER, this).fetchWeatherCached(lat, lng, 0L);
            } else {
                DebugLog.loge("\nUse data in DB - Data updated: "
                        + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                refreshLayout.setRefreshing(false);
            }
        } else {
            // When offline, only a toast is shown, and any weather already on screen stays.
            Toast.makeText(this, context.getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
            refreshLayout.setRefreshing(false);
        }
    }


    /**
     * Each closing case calls stopSelf and then onDestroy directly, so the windows are removed at
     * once, before the next screen opens.
     */
    @Override
    public void onViewAction(View target, boolean closeScreen) {
        Intent launchIntent;
        switch (target.getId()) {
            case R.id.iv_share_details_lock: {
                stopSelf();
                onDestroy();
                AppLinks.shareApp(context);
                break;
            }
            case R.id.iv_rate_details_lock: {
                stopSelf();
                onDestroy();
                AppLinks.openAppPage(context);
                break;
            }
            case R.id.iv_camera_lock: {
                // If AppUtils reports this package installed, its launch intent is started.
                // Otherwise, when BaseApplication is not active, MainActivity's instance is
                // finished and a new one starts in a cleared task. The screen closes in all cases.
                if(AppUtils.isAppInstalled(context, "com.live.weather.forecast.bestweatherwidget")) {
                    launchIntent = getPackageManager().getLaunchIntentForPackage("com.live.weather.forecast.bestweatherwidget");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);//null pointer check in case package name was not found
                    }
                } else if(!BaseApplication.isActive()){
                    MainActivity.getInstance().finish();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                stopSelf();
                onDestroy();
                break;
            }
            case R.id.iv_unlock: {

                stopSelf();
                onDestroy();
                break;
            }

            case R.id.tvDoneLock: {
                // Done closes the screen and broadcasts unlock only when the lock-screen
                // preference is off; otherwise the tap does nothing.
                if(!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)){
                    stopSelf();
                    onDestroy();
                    sendBroadcast(new Intent("com.live.weather.forecast.bestweatherwidget.unlock"));
                }
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Both fields stay null when onCreate stopped early, so nothing is removed then.
            // overlayView is removed in the same try, so a failure removing rootView skips it.
            if (rootView != null && windowManager != null) {
                windowManager.removeView(rootView);
                windowManager.removeView(overlayView);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        // The adapter exists only if showWeather ran, so its time receiver is unregistered only in
        // that case.
        if(pagerAdapter != null)
            pagerAdapter.unregisterTimeReceiver();

        super.onDestroy();
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        // Other request types are ignored. The parsed data is stamped with the current time, which
        // keeps loadWeatherData's 15-minute check satisfied. It is saved under the place's id only
        // when an address exists. A null parse leaves the screen as it was.
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);

            weather = JsonUtil.fromJson(response, WeatherEntity.class);
            if(weather != null){
                weather.setUpdatedTime(System.currentTimeMillis());
                if(address != null){
                    weather.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstants().saveWeatherData(this, ApplicationModules.getAddressId(address), weather);
                }
                showWeather(weather);
            }

            refreshLayout.setRefreshing(false);
        }
    }

    private void showWeather(WeatherEntity weatherEntity){
        // The adapter, the pager's adapter and the indicator are created only on the first call.
        // Later calls pass new data through refreshContent, and firstShow records whether this
        // call built them.
        boolean firstShow = pagerAdapter == null;
        if(weatherEntity != null){
            // The current conditions' icon chooses the background image.
            backgroundView.setImageResource(AppUtils.getWeatherIconRes(weatherEntity.getCurrently().getIcon()));
            String addressFormatted = weatherEntity.getAddressFormatted();
            if(pagerAdapter == null){
                pagerAdapter = new LockScreenAdapter(this, weatherEntity, addressFormatted, this, this, this, connectivityChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        } else {
            if(pagerAdapter == null){
                // With no data the adapter is still created, so the pages and indicator exist
                // before the first fetch completes.
                pagerAdapter = new LockScreenAdapter(this, null, null, this, this, this, connectivityChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }

        pagerAdapter.refreshContent(weatherEntity);
        // The listeners below are added once, with the adapter; later calls only refresh the pages.
        if (!firstShow) return;

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateSwipeForPage();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout swipeLayout) {
            }

            @Override
            public void onOpen(SwipeLayout swipeLayout) {
                // Opening the swipe fully closes the lock screen.
                onScreenClose();
            }

            @Override
            public void onStartClose(SwipeLayout swipeLayout) {
            }

            @Override
            public void onClose(SwipeLayout swipeLayout) {
                // Full opacity is restored when the swipe snaps back closed.
                viewPager.setAlpha(1);
            }

            // Alpha falls off linearly over 300 px of horizontal offset. For example, 0 px gives
            // 1, 150 px gives 0.5 and 300 px gives 0.
            @Override
            public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {
                // fade the pages out as the screen is swiped away
                viewPager.setAlpha((300 - Math.abs(leftOffset)) / 300.0F);
            }

            @Override
            public void onHandRelease(SwipeLayout swipeLayout, float xvel, float yvel) {
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request only stops the spinner; whatever is on screen stays.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onError(RequestType requestType, int status, String error) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onPagerIntercept() {
        // Keeps the ViewPager and its parents from intercepting the current gesture, so the page's
        // own child handles it.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onScreenClose(){
        // Stops the service and removes the windows at once through onDestroy.
        stopSelf();
        onDestroy();
    }
}
