/*
 * Shows a popup card over other windows with the current weather for the first stored place, and
 * offers buttons that open the app or close the card. show() inflates the layout and binds the
 * annotated views. It then builds the settings-link text, creates a non-cancelable dialog, shows
 * it, and calls refreshWeather() to fill in the data. Any missing or failing data makes
 * refreshWeather() close the dialog. Because every other method reads the bound views, the context
 * or the dialog field, show() must run first. dismissDialog() clears the dialog field, which is
 * how isShowing() and later dismiss calls know the card is gone.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.gms.ads.AdView;
import com.jaredrummler.android.util.HtmlBuilder;
import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.BaseApplication;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.MainActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AdHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.DateFormatter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.Currently;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataDay;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.LockScreen;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.customview.TextViewIos;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherNewsDialog {
    /**
     * Sizes in dp: the card width, and the content height with and without the turn-off
     * description, used by updateLayoutSizes() and updateBackgroundHeight().
     */
    final int containerWidthDp = 326;
    final int contentHeightDp = 285;
    final int contentHeightNoDstDp = 255;
    final int contentHeightAltDp = 160;

    final int backgroundOffsetDp = 180;
    /**
     * Extra background height in dp that showAd() adds when an ad is attached.
     */
    final int adHeightDp = 103;

    private Context context;

    /**
     * Kept from show() so unbindViews() can release the bound views and click listeners.
     */
    private Unbinder unbinder;

    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;

    @BindView(R.id.tv_address_name)
    TextView tvAddressName;

    @BindView(R.id.tvDate)
    TextView tvDate;

    @BindView(R.id.tvHour)
    TextView tvHour;

    @BindView(R.id.tvHourType)
    TextView tvHourType;

    @BindView(R.id.tvTemperature)
    TextViewIos tvTemperature;

    @BindView(R.id.tvTypeTemperature)
    TextView tvTypeTemperature;

    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;

    @BindView(R.id.tvSummary)
    TextView tvSummary;

    @BindView(R.id.tvWind)
    TextView tvWind;

    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;

    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;

    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;

    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;

    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;

    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;

    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;

    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;


    private Address address;
    private WeatherEntity weather;
    private Currently currently;

    private Dialog dialog;
    /**
     * UTC offset in milliseconds passed to DateFormatter, recomputed by each refreshWeather()
     * call.
     */
    private int timeZoneOffset = 0;
    /**
     * Counts taps on the background; onClickContainer() acts from the second tap on, and show()
     * does not reset it.
     */
    int tapCount = 0;

    /**
     * False before show() and after dismissDialog(), since dismissDialog() clears the field.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * @param context  context
     * @param listener listener when dialog was dismissed
     */
    public void show(Context context, DialogInterface.OnDismissListener listener) {
        try {
            this.context = context;
            // Inflated with a null parent because the dialog attaches the view itself in
            // setContentView.
            View viewNewsLayout = LayoutInflater.from(context).inflate(R.layout.view_weather_news, null);
            // Binding has to happen before any annotated field is read; everything below depends
            // on it.
            unbinder = ButterKnife.bind(this, viewNewsLayout);

            HtmlBuilder stringBuilder = new HtmlBuilder();
            // Builds white description text, a space, then the underlined settings label in a link
            // color, as HTML for the TextView.
            stringBuilder.font().color(Color.WHITE).text(context.getString(R.string.lbl_turn_off_feature_description)).close().append(" ");
            stringBuilder.u().font().color(Color.parseColor("#42A8D0")).text(context.getString(R.string.lbl_app_settings)).close();
            // The overload that takes a mode exists only from API 24, so older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvLinkToAppSettings.setText(Html.fromHtml(stringBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvLinkToAppSettings.setText(Html.fromHtml(stringBuilder.toString()));
            }
            dialog = new Dialog(this.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The back key cannot close the card; only dismissDialog() from the buttons, the taps
            // or a data failure does.
            dialog.setCancelable(false);
            dialog.setContentView(viewNewsLayout);
            // A system-alert window can show above other apps and from a non-Activity context;
            // Android requires the overlay permission for it.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.setOnDismissListener(listener);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Copies the current window attributes so only width, height and gravity change: full
            // screen width, height of the content, centered.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);
            dialog.show();
            // Runs after dialog.show(), so its dismissDialog() calls close the dialog on missing
            // data instead of leaving it up with the card hidden or half filled.
            refreshWeather();
            // Read before the count is increased, so the description also shows on the tenth
            // display: count 9 is below 10, then becomes 10 and later shows hide it.
            if (WeatherNewsSettings.shouldShowTurnOffDescription(context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }
            WeatherNewsSettings.increaseTurnOffDescriptionCount(context);
            // Stores today's date so canShowWeatherNews() returns false for the rest of the day.
            WeatherNewsSettings.saveShownDate(context);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Call once, after the card is done: it nulls every bound view field, and the binding throws
     * IllegalStateException on a second unbind.
     */
    public void unbindViews() {
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * A null ad is ignored; otherwise the ad goes into the ad container and the background grows
     * by adHeightDp.
     */
    public void showAd(AdView adView) {
        if (adView != null) {
            AdHelper.attachAdView(llAdsWeatherNews, adView);
            updateBackgroundHeight(adHeightDp);
        }
    }

    /**
     * Makes the background taller, e.g. to leave room for an ad.
     *
     * @param addedDp the height in dp that will be added
     */
    public void updateBackgroundHeight(int addedDp) {
        // The cast requires the background's parent to be a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        int baseHeight = contentHeightDp;
        // Follows whether the turn-off description is shown, as updateLayoutSizes did, so the
        // background matches the content (show() counts the display after that check).
        if (llTurnOffFeature.getVisibility() != View.VISIBLE) {
            baseHeight = contentHeightNoDstDp;
        }
        // With the description visible and an ad, the height is 285 + 103 = 388 dp; without the
        // description it is 255 + 103 = 358 dp, then converted to pixels.
        layoutParams.height = UtilsLib.convertDPtoPixel(context, baseHeight + addedDp);
        ivBackgroundWeatherNews.setLayoutParams(layoutParams);
    }

    /**
     * Fixes the content height and card width in pixels. It checks the stored count rather than
     * the view; show() calls it before the count is increased, so it agrees with the visibility
     * set there.
     */
    private void updateLayoutSizes() {
        int contentHeight = contentHeightDp;
        if (!WeatherNewsSettings.shouldShowTurnOffDescription(context)) {
            contentHeight = contentHeightNoDstDp;
        }
        // Both the content and the card must sit in a RelativeLayout for these casts.
        RelativeLayout.LayoutParams layoutParamsBackground = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        layoutParamsBackground.height = UtilsLib.convertDPtoPixel(context, contentHeight);
        llContentNews.setLayoutParams(layoutParamsBackground);

        RelativeLayout.LayoutParams layoutParamsContainer = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        layoutParamsContainer.width = UtilsLib.convertDPtoPixel(context, containerWidthDp);
        containerWeatherNews.setLayoutParams(layoutParamsContainer);
    }

    /**
     * Can be called again while shown; it reads the context and views set up by show().
     */
    public void refreshWeather() {
        // Made visible only after the weather data has been read. On an empty address list or a
        // failure the dialog is closed.
        containerWeatherNews.setVisibility(View.GONE);
        updateLayoutSizes();

        List<Address> datas = ApplicationModules.getAddressList(context);
        // The current-location entry before its first fix has no place: the first place is then the next one.
        if (!datas.isEmpty() && datas.get(0).getGeometry() == null) datas.remove(0);
        if (datas != null && !datas.isEmpty()) {
            try {
                address = datas.get(0);
                String addressId = ApplicationModules.getAddressId(address);
                // Any null along this chain, or an empty daily list, throws and is caught below,
                // which closes the dialog.
                weather = ApplicationModules.getInstants().getWeatherData(context, addressId);
                currently = weather.getCurrently();
                // The first daily entry supplies today's minimum and maximum.
                DataDay daily = weather.getDaily().getData().get(0);
                containerWeatherNews.setVisibility(View.VISIBLE);
                try {
                    // Converts the offset string from hours to milliseconds: "-7" gives -7 *
                    // 3,600,000 = -25,200,000. A value that cannot be parsed keeps the previous
                    // offset.
                    timeZoneOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                } catch (NumberFormatException ignore) {

                }
                // The offset reported with the weather data is replaced by the one of the time zone
                if (address.isCurrentAddress) {
                    // Raw offset plus the DST saving when daylight time is in effect now: +1 h raw
                    // with a 1 h saving gives 7,200,000 ms.
                    int deviceOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        deviceOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (timeZoneOffset != deviceOffset) {
                        timeZoneOffset = deviceOffset;
                    }
                } else {
                    // Java's TimeZone.getTimeZone returns GMT for an unknown ID, which gives an
                    // offset of 0 here.
                    TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());
                    int dbOffSet = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        dbOffSet += timeZone.getDSTSavings();
                    }
                    if (timeZoneOffset != dbOffSet) {
                        timeZoneOffset = dbOffSet;
                    }
                }

                int precipIcon = AppUtils.getWeatherIconRes(currently.getIcon());
                // A summary containing "Humid" overrides the mapped icon with the humidity
                // drawable.
                if (currently.getSummary().contains("Humid")) {
                    precipIcon = R.drawable.humidity;
                }

                ivBackgroundWeatherNews.setImageResource(AppUtils.getBackgroundForIcon(currently.getIcon()));
                ivSummary.setImageResource(precipIcon);

                tvDate.setText(DateFormatter.formatDateTimeLine(context, timeZoneOffset));
                tvHour.setText(DateFormatter.formatCurrentTime(timeZoneOffset, "HH:mm"));
                // Cleared first so an AM/PM marker from an earlier refresh does not remain in
                // 24-hour mode; in 12-hour mode both texts are replaced.
                tvHourType.setText("");
                if (AppUtils.is12HourFormat(context)) {
                    tvHour.setText(DateFormatter.formatCurrentTime(timeZoneOffset, "hh:mm"));
                    tvHourType.setText(DateFormatter.formatCurrentTime(timeZoneOffset, "a"));
                }
                tvSummary.setText(AppUtils.formatSummary(currently.getSummary(), context));
                tvAddressName.setText(address.getFormatted_address());
                // Temperatures arrive in Fahrenheit and are shown as is, or converted to Celsius
                // first; Math.round gives a long, and adding "" turns it into text.
                if (AppUtils.isFahrenheit(context)) {
                    tvTemperature.setText(Math.round(currently.getTemperature()) + "");
                    tvMinTemperature.setText(Math.round(daily.getTemperatureMin()) + "");
                    tvMaxTemperature.setText(Math.round(daily.getTemperatureMax()) + "");
                    tvTypeTemperature.setText("F");
                } else {
                    tvTemperature.setText(AppUtils.formatTemperature(Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature()))));
                    tvMinTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(daily.getTemperatureMin())) + "");
                    tvMaxTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(daily.getTemperatureMax())) + "");
                    tvTypeTemperature.setText("C");
                }

                StringBuilder sbWind = new StringBuilder();
                sbWind.append(AppUtils.formatWindSpeed(context, currently.getWindSpeed()));
                sbWind.append(", ").append(AppUtils.getWindDirection(currently.getWindBearing(), context));
                tvWind.setText(sbWind.toString());

                StringBuilder sbRain = new StringBuilder();
                // The text becomes "(label) NN%", or " NN%" when there is no precipitation type;
                // trim() then removes the leading space.
                if (!AppUtils.isPrecipTypeNone(context, currently.getPrecipType())) {
                    sbRain.append("(").append(AppUtils.getPrecipTypeLabel(context, currently.getPrecipType())).append(")");
                }
                try {
                    // A null probability counts as "0". The cast truncates, so "0.356" gives 35.6
                    // and then 35.
                    sbRain.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently
                            .getPrecipProbability()) * 100));
                } catch (NumberFormatException ignore) {
                    // A probability that cannot be parsed is shown as 0%.
                    sbRain.append(" 0");
                }
                sbRain.append("%");
                tvRainProbability.setText(sbRain.toString().trim());
            } catch (Exception ex) {
                dismissDialog();
                ex.printStackTrace();
            }
        } else {
            dismissDialog();
        }
    }

    /**
     * Stops LockScreen only if it is running; a failure to stop is printed and ignored.
     */
    private void stopLockScreen() {
        if (AppUtils.isServiceRunning(context, LockScreen.class)) {
            try {
                context.stopService(new Intent(context, LockScreen.class));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Dismissing runs the OnDismissListener given to show(). Clearing the field makes isShowing()
     * false and later calls do nothing.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * MainActivity is started only when BaseApplication reports the app as not active. NEW_TASK is
     * required when the context is not an Activity.
     */
    private void openMainScreen() {
        stopLockScreen();
        if (!BaseApplication.isActive()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    // The background has to be tapped twice before the app is opened
    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer() {
        tapCount++;
        if (tapCount >= 2) {
            openMainScreen();
            dismissDialog();
        }
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {
        stopLockScreen();
        dismissDialog();
        if (!BaseApplication.isActive()) {
            Intent intent = new Intent(context, MainActivity.class);
            // The extra uses the same string as both key and value.
            intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Only closes the card; no activity is started and LockScreen keeps running.
     */
    @OnClick(R.id.btn_got_it)
    void onGotIt() {
        dismissDialog();
    }

    @OnClick(R.id.btn_more_details)
    void onMoreDetails() {
        openMainScreen();
        dismissDialog();
    }
}
