/*
 * Shows a weather radar page in a WebView for the address name passed in the intent, with a
 * radar-type drop-down, a top banner ad and a reload button. onCreate binds the views and reads
 * the extras, then hands the name to RadarPresenter, which calls back onAddressLoaded and
 * showRadarPage with the content to load. updateWebViewSize writes the page size into the static
 * RadarUtils.mapWidth and mapHeight, and the banner and keyboard callbacks call it again and
 * reload when their offsets change. webViewLoaded decides whether a type change runs a script in
 * the loaded page or rebuilds the page, while handler and loadTimeoutTask stop any load still
 * running after 90 seconds.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.radar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.FeatureFlags;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.base.BaseActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.AppSettings;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.radar.RadarType;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.radar.menu.RadarMenuView;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AdHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.DisplayUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.SoftKeyboardWatcher;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.radar2.RadarUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.WeatherAdHolder;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {
    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;
    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;
    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;

    private InterstitialAd interstitialAd;
    private Context context;
    private String addressName;
    private RadarPresenter presenter;
    /**
     * Flipped by toggleDropMenu and reset by onRadarTypeSelected, so the next tap after a pick
     * opens the menu again.
     */
    private boolean dropMenuOpen = false;
    private RadarMenuView radarOverlayView;
    /**
     * Lets the keyboard callback act once per change: a repeated "visible" or "hidden" report is
     * ignored until the state flips.
     */
    private boolean navBarVisible = false;
    /**
     * True only between onPageFinished and the next showRadarPage, and read by onRadarTypeSelected
     * to choose between a script call and a full rebuild.
     */
    private boolean webViewLoaded = false;
    private SoftKeyboardWatcher.KeyboardListener keyboardListener;
    /**
     * Banner height in dp, either 0 or 50, matching the last value passed to updateWebViewSize as
     * its first argument.
     */
    private int topOffset = 0;
    /**
     * Navigation bar height in dp while the keyboard watcher reports it visible, otherwise 0.
     */
    private int bottomOffset = 0;
    private int savedBottomOffset = 0;
    /**
     * Created lazily by scheduleLoadTimeout or onPageFinished, whichever runs first.
     */
    private Handler handler;
    // Stops a page load that takes too long and hides the progress view
    Runnable loadTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // The timeout may fire late, so the view is checked before the load is stopped.
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);
        context = this;
        // The extras must be read first, because the presenter is built with addressName.
        readIntentExtras();

        presenter = new RadarPresenter(context, addressName);
        presenter.attachView(this);

        // This sets the map size before presenter.load builds the page; both offsets are still 0
        // here, so the comparison finds no change and no extra reload starts.
        updateWebViewSize(0, 0);
        presenter.load();

        applyImmersiveMode();

        initBanner();
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // With no extras or no key, addressName stays null and is passed to the presenter as null.
        if (extras != null) {
            if (extras.containsKey("ADDRESS_NAME")) {
                // The result is set as soon as the name is read, so it comes back however the
                // screen is closed.
                addressName = getIntent().getStringExtra("ADDRESS_NAME");
                // MainActivity selects this place again when the radar closes (request 888).
                setResult(RESULT_OK, new Intent().putExtra("ADDRESS_NAME", addressName));
            }
        }
    }

    @OnClick(R.id.btn_back_radar)
    void onBack() {
        onBackPressed();
    }

    @OnClick({R.id.iv_drop_menu,
            R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    private void toggleDropMenu() {
        // Network is needed only to open the menu; closing always works. With no connection, a
        // closed menu shows a toast, and the flag stays false.
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {

        presenter.loadRadarUrl();
    }

    @OnClick(R.id.btn_radar_gift)
    void onShowGift() {
        // Does nothing unless an interstitial is present and has finished loading.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void onRadarTypeSelected(RadarType type) {
        // The flag is cleared here so that it agrees with hideDropMenu below.
        dropMenuOpen = false;
        tvTypeRadar.setText(type.title);
        hideDropMenu();

        // Once the page is loaded, switch the overlay through JavaScript instead of reloading
        if (webViewLoaded) {
            // The unit label and the overlay name both come from the picked type's code and are
            // put into one script.
            String unit = RadarUtils.getUnitLabel(getActivityContext(), type.type);
            String js = RadarUtils.buildOverlayScript(RadarUtils.getOverlayName(type.type), unit);

            // The "javascript:" scheme runs the script in the current page, which needs the
            // JavaScript setting turned on in showRadarPage.
            webViewRadar.loadUrl("javascript:" + js);
        } else {
            // page not loaded yet: load it
            presenter.loadRadarUrl();
        }
    }

    @Override
    public void onAddressLoaded(Address address) {
        tvAddressRadar.setText(address.getFormatted_address());
        // The subtitle shows the stored radar type, not one passed in with the address.
        tvTypeRadar.setText(RadarUtils.getRadarTypeTitle(context, PreferenceHelper.getRadarType(context)));
    }

    @Override
    public void onSettingsLoaded(AppSettings settings) {

    }

    @Override
    public void showRadarPage(String url) {
        // Cleared while a load is pending; onPageFinished sets it again.
        webViewLoaded = false;

        // Needed so the overlay scripts sent by onRadarTypeSelected can run.
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);

        // When useInlineHtml is set, url holds the HTML built by RadarUtils rather than
        // an address.
        if (RadarUtils.useInlineHtml) {
            // Inline HTML content
            webViewRadar.loadDataWithBaseURL("", url, "text/html", "UTF-8", null);
            // In inline mode the base URL is empty, and the HTML string is loaded directly with
            // UTF-8 encoding.
            webViewRadar.getSettings().setAppCacheEnabled(true);
        } else {
            // Otherwise load it as a URL
            webViewRadar.loadUrl(url);
            // Zoom and content access are turned on only when loading by address.
            webViewRadar.getSettings().setBuiltInZoomControls(true);
            webViewRadar.getSettings().setSupportZoom(true);
            webViewRadar.getSettings().setAllowContentAccess(true);
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // Progress comes in as 0 to 100 and is shown as, for example, "45%"; any
                    // exception from the update is ignored.
                    tvProgress.setText(progress + "%");
                } catch (Exception e) {
                }
            }
        });

        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                DebugLog.loge("url: " + url);
                // While a page loads, the WebView is hidden behind the progress view and the
                // timeout is restarted.
                webViewRadar.setVisibility(View.GONE);
                rlProgress.setVisibility(View.VISIBLE);
                scheduleLoadTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                    webViewLoaded = true;
                    // The handler is created here too, in case onPageFinished arrives before any
                    // onPageStarted has built it.
                    if (handler == null) {
                        handler = new Handler();
                    }
                    // A finished load cancels its pending timeout so it cannot stop a later load.
                    handler.removeCallbacks(loadTimeoutTask);
                } catch (Exception e) {
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors get only the default handling; the progress view is cleared by
                // onPageFinished or by the timeout.
                super.onReceivedError(view, request, error);
            }
        });
    }

    private void scheduleLoadTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        // Removing the pending task first makes each page start restart a single 90-second
        // countdown instead of adding another one.
        handler.removeCallbacks(loadTimeoutTask);
        handler.postDelayed(loadTimeoutTask, 90000L); // 90 seconds
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);

        if (frDropMenuRadar != null) {
            // A new menu view is built on each open with this activity as its listener, and
            // hideDropMenu removes all children, so at most one is attached.
            radarOverlayView = new RadarMenuView(getActivityContext(), this);
            frDropMenuRadar.addView(radarOverlayView);
        }
    }

    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    public void initBanner() {
        // The gift button stays hidden from the start, whether or not a banner loads.
        btnRadarGift.setVisibility(View.GONE);
        // Without the ad flag or a network connection, no banner is made and topOffset stays 0.
        if (FeatureFlags.SHOW_ADS && UtilsLib.isNetworkConnect(context)) {

            // The banner is stored in the static WeatherAdHolder.adView field until onDestroy.
            WeatherAdHolder.adView = AdHelper.createMainBanner(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // updateWebViewSize runs before topOffset is reset so it compares against the
                    // old value: a banner that showed before (50) and now fails reloads at full
                    // height, while a first failure (already 0) causes no reload.
                    updateWebViewSize(0, bottomOffset);
                    topOffset = 0;
                    if (WeatherAdHolder.adView != null) {
                        WeatherAdHolder.adView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // On a first load, topOffset is 0, which differs from 50, so the page reloads
                    // 50 dp shorter.
                    updateWebViewSize(50, bottomOffset);
                    topOffset = 50;
                    if (WeatherAdHolder.adView != null) {
                        WeatherAdHolder.adView.setVisibility(View.VISIBLE);
                    }
                }
            });
            AdHelper.attachAdView(llAdsRadar, WeatherAdHolder.adView);
        }
    }

    private void applyImmersiveMode() {
        // Only when the device has a navigation bar
        if (DisplayUtils.hasNavigationBar(getResources())) {

            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );

            if (Build.MANUFACTURER.equalsIgnoreCase("LGE") && Build.MODEL.equalsIgnoreCase("Nexus 5")) {
                // no watcher on the LG Nexus 5
            } else {
                // The listener is kept in a field so that onDestroy can unregister it.
                SoftKeyboardWatcher.register(this, keyboardListener = new SoftKeyboardWatcher.KeyboardListener() {
                    @Override
                    public void onVisibilityChanged(boolean visible) {
                        if (visible && !navBarVisible) {
                            navBarVisible = true;

                            // The bar's height in dp, as updateWebViewSize takes it: a real height
                            // of 1920 px and a usable height of 1776 px at density 3 give 48.
                            int navHeight = (int) UtilsLib.convertPixelsToDp(getActivityContext(),
                                    DisplayUtils.getRealScreenHeight(getActivityContext())
                                            - DisplayUtils.getScreenHeight(getActivityContext()));

                            // The size is applied before bottomOffset is updated, so the
                            // comparison sees the change and reloads.
                            updateWebViewSize(topOffset, navHeight);

                            DebugLog.loge("navHeight: " + navHeight);

                            bottomOffset = navHeight;

                        } else if (!visible && navBarVisible) {
                            navBarVisible = false;

                            // When the bar hides again, the reserved bottom space returns to 0;
                            // the reload happens by the same comparison before the field is reset.
                            updateWebViewSize(topOffset, 0);
                            bottomOffset = 0;
                        }
                    }
                });
            }
        }
    }

    private void updateWebViewSize(int adsHeight, int bottomHeight) {
        int width = DisplayUtils.getScreenWidth(context);
        int screenHeight = DisplayUtils.getScreenHeight(context);

        // The height is the usable screen height minus the ad height plus 56 dp, converted to
        // pixels, minus the status bar. For example, at density 3 with a 1776 px screen, a 50 dp
        // ad and a 72 px status bar: 1776 − (318 + 72) = 1386 px.
        screenHeight =
                screenHeight - (UtilsLib.convertDPtoPixel(context, adsHeight + 56) + DisplayUtils.getStatusBarHeight(context));

        if (DisplayUtils.hasNavigationBar(getResources())) {
            // With a navigation bar, the calculation starts from the real screen height and also
            // subtracts bottomHeight dp, so the page fills the area behind the hidden bar.
            screenHeight = DisplayUtils.getRealScreenHeight(context)
                    - (UtilsLib.convertDPtoPixel(context, adsHeight + 56 + bottomHeight) + DisplayUtils.getStatusBarHeight(context));
        }

        // Both sizes are stored in dp; the 1386 px from the example becomes 462 dp.
        RadarUtils.mapWidth = (int) UtilsLib.convertPixelsToDp(context, width);
        RadarUtils.mapHeight = (int) UtilsLib.convertPixelsToDp(context, screenHeight);

        // The caller's fields still hold the previous offsets at this point, so any change to ad
        // or bar space rebuilds the page at the new size.
        if (topOffset != adsHeight || bottomOffset != bottomHeight) {
            presenter.loadRadarUrl();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if (handler != null) {
                // The timeout is cancelled so it cannot touch the WebView after it is destroyed.
                handler.removeCallbacks(loadTimeoutTask);
            }
            SoftKeyboardWatcher.unregister(keyboardListener);
            // Clearing the static field releases the banner, which would otherwise stay held after
            // this screen closes.
            WeatherAdHolder.adView = null;
            webViewRadar.stopLoading();
            presenter.detachView();
            // The WebView is removed from its parent before destroy; any exception in these steps
            // is ignored so that super.onDestroy still runs.
            rlContentRadar.removeView(webViewRadar);
            webViewRadar.destroy();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }
}
