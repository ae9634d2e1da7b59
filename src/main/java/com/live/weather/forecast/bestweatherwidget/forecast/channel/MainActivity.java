/*
 * Runs the app's home screen. It shows a startup splash that may end in an interstitial ad, then a
 * swipeable pager of saved addresses with an advertisement page kept last, plus the toolbar,
 * drawer, lock-screen, notification and exit flows. Startup goes onCreate, then initViews
 * (addresses, views, pager after 100 ms), then startSplashTimer, whose SplashCountDownTimer calls
 * onSplashFinished; that runs checkLocationOnStart either at once or from the interstitial's
 * onAdClosed. A location arrives either as a broadcast handled by locationReceiver or from an IP
 * lookup started by requestLocationIp and answered in onRequestSuccess or onRequestFailed, and
 * both paths refill the shared addresses list and rebuild or refresh the pager. Request codes
 * passed to startActivityForResult choose the branches of onActivityResult, while the running,
 * stopped and languageChanged flags gate callbacks that arrive after teardown, in the background
 * or after a locale change.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.base.BaseActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.activities.MyLocationActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.chart.ForecastPagerAdapter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.custom.CustomViewPager;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.Preference;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments.DailyWeatherFragment;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments.HourlyWeatherFragment;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments.NavigationDrawerFragment;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments.SavedHourlyFragment;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.FamousCity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Geometry;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Location;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.LocationNetwork;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.LocationFinder;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.MoreAppsRequest;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.RequestType;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.news.WeatherNewsSettings;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.radar.RadarActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.LocationService;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.NotificationService;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.ServiceLockScreen;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AdHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppLinks;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.FamousCityStore;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.PermissionHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.WeatherAdHolder;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.customview.PageChangeListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.indicator.CirclePageIndicator;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.LockListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.SafeClickListener;
import com.tohsoft.lib.ExitPrompt;
import com.tohsoft.lib.LibInitializer;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends BaseActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback,
    NavigationDrawerFragment.NavigationDrawerCallbacks, LockListener {
  /**
   * Assigned this activity in onCreate; public and static, so it can be reached without holding a
   * reference to the activity.
   */
  public static MainActivity instance;
  /**
   * Filled in initViews from the fragment manager; lockReceiver uses it to refresh the drawer's
   * lock state.
   */
  public static NavigationDrawerFragment navigationDrawerFragment;
  /**
   * Milliseconds before the splash view may be hidden; startSplashTimer adds 5000 ms of waiting
   * for the interstitial unless FeatureFlags.FLAG_ONE is set.
   */
  private static int splashDuration = 2000;

  View splashView;
  private Toolbar toolbar;

  private CustomViewPager pager;
  private ForecastPagerAdapter adapter;
  private CirclePageIndicator pageIndicator;
  private TextView titleView;
  private ImageView lockImage;
  private LinearLayout lockLayout;
  private TextView lockTextView;
  private ImageView locationImage;
  private RelativeLayout optionLayout;
  private LinearLayout locationLayout;
  private ImageView homeImage;
  private LinearLayout titleLayout;
  private ImageView giftImage;
  private InterstitialAd giftAd;
  private ConnectivityManager connectivityManager;
  private ProgressDialog progressDialog;
  /**
   * Read from KEY_CURRENT_LOCATION in loadAddresses; decides whether a missing current address
   * starts an IP lookup.
   */
  private boolean currentLocationEnabled;
  /**
   * True until checkLocationOnStart has shown the GPS settings dialog once; it is persisted as
   * false under KEY_FIRT_SETTINGS, so later launches skip that dialog.
   */
  private boolean firstSettings;
  private LocationFinder locationIpHelper;
  /**
   * Passed to the pager adapter and PageChangeListener in setupPager and refilled in place; every
   * refill in this class ends with moveAdItemToEnd.
   */
  private ArrayList<Address> addresses = new ArrayList<>();
  /**
   * Set when the user taps the location icon. After the next location result the pager moves to
   * page 1. Dialog cancels and permission denial clear it, and so does the jump in
   * onRequestSuccess.
   */
  private boolean locationRequested;
  /**
   * Copy of KEY_LOCK_SCREEN, re-read from preferences before each use.
   */
  private boolean lockScreenOn;
  private AlertDialog exitDialog;
  /**
   * Set from the OPEN_APP_SETTINGS extra; it opens the drawer shortly after start and suppresses
   * the pro-version prompt.
   */
  public boolean openSettings = false;

  /**
   * Interstitial shared by the splash, back navigation and exit flows. A failed load sets it to
   * null, and SplashCountDownTimer then ends the splash at once.
   */
  InterstitialAd interstitialAd;

  /**
   * Last home title, restored when the last stacked page is popped.
   */
  private String titleText;
  /**
   * Set once back navigation has shown the interstitial; showExitAdOrDialog then goes straight to
   * the dialog.
   */
  private volatile boolean interstitialPending;
  /**
   * From KEY_HAS_WIDGET in the launch intent. When true, the address named by KEY_LOCATION_WIDGET
   * is selected after the pager is built and again after an IP lookup succeeds; tapping the
   * location icon clears it.
   */
  private boolean hasWidget;
  private String locationWidget;
  /**
   * adRetryCount counts top-banner reload attempts; adCounter counts back navigations for
   * showInterstitialIfNeeded.
   */
  private int adRetryCount, adCounter;
  /**
   * Network-settings dialog, kept so it can be dismissed when connectivity returns or the wifi
   * settings screen closes.
   */
  private AlertDialog locationDialog;
  /**
   * Last resource given to setHomeImage; 0 means none yet, and setHomeBackground then uses bg1.
   */
  private int homeBackground;
  /**
   * True from onStop until onResume; onSplashFinished skips the interstitial while it is set.
   */
  public volatile boolean stopped = false;

  /**
   * Held so showOverlayPermissionDialog does not open a second copy while one is showing.
   */
  private MaterialDialog overlayDialog;

  /**
   * refreshViews asks whichever of these three is set to redo its banners, and handleBack clears
   * all three references on each pop.
   */
  public SavedHourlyFragment weatherFragment;
  public HourlyWeatherFragment forecastFragment;
  public DailyWeatherFragment dailyFragment;

  public void setLockListener(LockListener lockListener) {
    this.lockListener = lockListener;
  }

  /**
   * Told through onLockChanged, with source LOCK_HOME, whenever the lock toggle changes on this
   * screen.
   */
  private LockListener lockListener;
  /**
   * Full-screen loading overlay bound by ButterKnife. It stays visible from the splash until
   * startup finishes, and handleBack ignores presses while it shows.
   */
  @BindView(R.id.progress_loading)
  FrameLayout mProgressLoading;
  /**
   * Runs the polling loop of exitRunnable.
   */
  private Handler exitHandler = new Handler();
  /**
   * adPendingExit makes the interstitial listener's onAdClosed() callback finish startup.
   * exitPending makes its onAdOpened() callback open the exit dialog.
   */
  private volatile boolean adPendingExit, exitPending;

  public static MainActivity getInstance() {
    if (instance == null) {
      instance = new MainActivity();
    }
    return instance;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(null);
    setContentView(R.layout.activity_home);
    // Binds mProgressLoading, so it must follow setContentView and come before startSplashTimer
    // makes the overlay visible.
    ButterKnife.bind(this);

    UtilsLib.preventCrashError(this);
    locationIpHelper = new LocationFinder(this);

    // Launch from a widget: this extra decides whether initViews later selects the widget's
    // address.
    hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
    firstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);

    // Each of these five receivers is unregistered in onDestroy, so the two lists must stay in
    // step.
    registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    registerReceiver(locationReceiver, new IntentFilter("com.droidteam.weather.location.service"));
    registerReceiver(lockReceiver, new IntentFilter("com.live.weather.forecast.bestweatherwidget.unlock"));
    registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

    // Must precede startSplashTimer, which uses the splashView found here; it also loads addresses
    // and schedules the pager.
    initViews();

    new Thread(this::loadInterstitialAd).run();

    startSplashTimer();

    preloadFamousCities();
    instance = this;
    connectivityManager =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // Library setup and banner loading wait 2 s, so the splash and pager are already set up when
    // they start.
    new Handler().postDelayed(() -> {
      initLibrary();
      loadBannerAds();
    }, 2000);

    AppUtils.loadBackground(this, R.drawable.bg1, homeImage);

    clearOldHourlyData();
    initStartupData();
  }

  /**
   * Runs once startup is over. Online with location permission, it shows the GPS settings dialog
   * on the first run with GPS off and otherwise starts LocationService; online without permission,
   * it asks for permission. The lock-screen service, settings extra and pro prompt are handled
   * online or not.
   */
  private void checkLocationOnStart() {
    if (UtilsLib.isNetworkConnect(this)) {
      if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
        if (!isGpsEnabled() && firstSettings) {
          firstSettings = false;
          PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
          showGpsSettingsDialog();
        } else {
          startLocationService();
        }
      } else {
        RuntimePermissions.requestLocationPermission(getContext());
      }
    }
    updateLockScreenService();
    handleOpenSettingsExtra();
    checkProVersionPrompt();

    // The value read is the count before this launch, so the overlay dialog is offered from the
    // second launch on: the first launch reads 0 and stores 1, and the second reads 1 and shows
    // it. At 10000 the count wraps to 100, which stays at or above 1.
    int openCount = PreferenceHelper.getIntSPR("KEY_OPEN_COUNT", getContext());
    if (openCount >= 1) {
      showOverlayPermissionDialog(true);
    }

    openCount = openCount + 1;
    if (openCount == 10000) openCount = 100;
    PreferenceHelper.saveIntSPR("KEY_OPEN_COUNT", openCount, getContext());
  }

  /**
   * With OPEN_APP_SETTINGS, goBack runs after 200 ms; with no stacked fragment it toggles the
   * drawer, so the app opens with the drawer out.
   */
  public void handleOpenSettingsExtra() {
    if (getIntent().getExtras() != null &&
        getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
      openSettings = true;
    }

    new Handler().postDelayed(() -> {
      if (openSettings) {
        goBack();
      }
    }, 200);
  }

  /**
   * The interstitial is used only if interstitialAd.isLoaded() holds and none was shown from back
   * navigation. The dialog then opens from the listener via exitPending.
   */
  public void showExitAdOrDialog() {
    if (interstitialAd != null && interstitialAd.isLoaded() && !interstitialPending) {
      exitPending = true;
      interstitialAd.show();
    } else {
      showExitDialog();
    }
  }

  /**
   * Counts taps on Cancel in the overlay dialog; isOverlayCancelLimitReached compares this count
   * with 2.
   */
  private void increaseOverlayCancelCount() {
    int count =
        SharedPreference.getInt(this, "com.live.weather.forecast.bestweatherwidgetCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
    SharedPreference.setInt(this, "com.live.weather.forecast.bestweatherwidgetCOUNT_CANCEL_OVERLAY_PERMISSION", ++count);
  }

  private boolean isOverlayCancelLimitReached() {
    int count =
        SharedPreference.getInt(this, "com.live.weather.forecast.bestweatherwidgetCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
    return count >= 2;
  }

  /**
   * Offered only when the weather-news feature is on and overlay permission is missing. With check
   * true and at least two earlier cancels, the feature is switched off instead of asking again:
   * after Cancel on two launches, the third launch disables it without a dialog.
   */
  public void showOverlayPermissionDialog(
      boolean check) {
    if (WeatherNewsSettings.isWeatherNewsEnabled(getContext())
        && !RuntimePermissions.checkOverlayPermission(this)) {
      if (overlayDialog == null || !overlayDialog.isShowing()) {
        if (isOverlayCancelLimitReached() && check) {
          WeatherNewsSettings.setWeatherNewsEnabled(getContext(), false);
        } else {
          overlayDialog =
              new MaterialDialog.Builder(getContext()).title(R.string.lbl_today_weather_news)
                  .content(R.string.lbl_description_today_weather_news_permission)
                  .negativeText(R.string.button_cancel)
                  .onNegative((dialog, which) -> increaseOverlayCancelCount())
                  .positiveText(R.string.lbl_grant)
                  .onPositive((dialog, which) -> RuntimePermissions.requestOverlayPermission(this))
                  .build();
          overlayDialog.show();
        }
      }
    }
  }

  private void initStartupData() {
    // Uses the application context rather than the activity.
    MoreAppsRequest moreAppsRequest = new MoreAppsRequest(getApplicationContext());
    moreAppsRequest.fetchMoreApps();
  }

  // clear old item hourly weather in database
  private void clearOldHourlyData() {
    new Handler().postDelayed(() -> ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getContext()), 3000);
  }

  /**
   * Warns first when GPS is on but the mode is not high accuracy, then starts LocationService in
   * every case; the return value is always true.
   */
  public boolean startLocationService() {
    if (!isLocationEnabled() && isGpsEnabled()) showLowAccuracyDialog();
    startService(new Intent(this, LocationService.class));
    return true;
  }

  /**
   * On KitKat and later, true only for LOCATION_MODE_HIGH_ACCURACY: off, sensors-only and
   * battery-saving modes give false, and a missing setting leaves the mode at 0, also false.
   * Earlier versions count any allowed provider.
   */
  public boolean isLocationEnabled() {
    boolean enabled;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      int locationMode = 0;
      try {
        locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
      } catch (Settings.SettingNotFoundException e) {
        e.printStackTrace();
      }
      enabled = (locationMode != 0) && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    } else {
      String locationProviders = Settings.Secure.getString(
          getContext()
              .getContentResolver(),
          Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

      enabled = !TextUtils.isEmpty(locationProviders);
    }

    return enabled;
  }

  /**
   * Cancel drops the user's request and hides the progress dialog. Settings opens the system
   * location screen with code 116, whose branch in onActivityResult starts location or falls back
   * to IP lookup.
   */
  private void showLowAccuracyDialog() {
    new MaterialDialog.Builder(getContext()).
        content(R.string.lbl_alert_gps_low_accuracy_mode).cancelable(false).
        negativeText(R.string.button_cancel)
        .onNegative((dialog, which) -> {
          locationRequested = false;
          dismissProgress();
        }).positiveText(R.string.settings)
        .onPositive((dialog, which) -> {
          Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          startActivityForResult(intent, 116);
        }).build().show();
  }

  /**
   * Marks the app active for SplashCountDownTimer's check, then re-syncs the lock icon and the
   * visible page, which may have changed while the app was away.
   */
  @Override protected void onResume() {
    super.onResume();
    stopped = false;
    BaseApplication.setActive();

    updateLockIcon();
    refreshViews();
    if (adapter != null) adapter.updatePageAddress(pager.getCurrentItem());
  }

  @Override
  protected void onPause() {
    super.onPause();
    BaseApplication.setInactive();
  }

  @Override protected void onStop() {
    // Set before super, so a splash ending in the background skips the interstitial in
    // onSplashFinished.
    stopped = true;
    AppUtils.setKeyboardVisible(this, false);
    super.onStop();
  }

  /**
   * A DETECT_LOCATION extra asks for an IP-based lookup. Any other broadcast reloads the stored
   * address list into addresses with the ad item last, then builds the pager or notifies the
   * adapter.
   */
  private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, final Intent intent) {
      if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("DETECT_LOCATION")) {
        requestLocationIp(true);
      } else {
        dismissProgress();

        List<Address> list = ApplicationModules.getAddressList(context);
        addresses.clear();
        addresses.addAll(list);
        moveAdItemToEnd(addresses);

        if (adapter == null) {
          setupPager();
        } else {
          adapter.notifyDataSetChanged();
        }

        // Moves to page 1 only when the user asked for a location and the list has at least two
        // entries, for example the current address plus the ad item.
        if (pager != null && addresses.size() >= 2 && locationRequested) {
          pager.setCurrentItem(1);
        }

        // Page 1 is reloaded whenever it is the visible page, whether or not the jump above
        // happened.
        if (pager.getCurrentItem() == 1) {
          adapter.updatePage(1);
        }
      }
    }
  };

  private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, final Intent intent) {
      // Only records the change; onRestoreInstanceState acts on it.
      languageChanged = true;
    }
  };

  /**
   * On reconnect it closes the network dialog and loads banners. It then starts an IP lookup if
   * the current location is wanted but not stored, and otherwise refreshes the visible page. On
   * loss it hides progress and shows a toast. Exceptions are swallowed, leaving the UI as it was.
   */
  private BroadcastReceiver connectivityReceiver =
      new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
          boolean isNetworkConnect = false;
          try {
            isNetworkConnect = UtilsLib.isNetworkConnect(MainActivity.this);
          } catch (Exception e) {

          }
          try {
            if (isNetworkConnect) {
              if (locationDialog != null && locationDialog.isShowing()) {
                locationDialog.dismiss();
              }

              loadBannerAds();

              boolean useCurrentLocation =
                  PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION",
                      MainActivity.this);
              Address currentAddress =
                  ApplicationModules.getCurrentAddress(getContext());
              if (currentAddress == null && useCurrentLocation) {
                requestLocationIp(true);
              } else {
                if (adapter != null) {
                  adapter.updatePage(pager.getCurrentItem());
                }
              }
            } else {
              dismissProgress();
              Toast.makeText(getContext(),
                  getContext().getString(R.string.network_not_found),
                  Toast.LENGTH_LONG).show();
            }
          } catch (Exception e) {
          }
        }
      };
  /**
   * Re-reads KEY_LOCK_SCREEN instead of reading the intent, then updates both the home icon and
   * the drawer.
   */
  private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean locked = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
      if (locked) {
        lockImage.setImageResource(R.drawable.ic_lock_home);
      } else {
        lockImage.setImageResource(R.drawable.ic_unlock_home);
      }

      if (navigationDrawerFragment != null) {
        navigationDrawerFragment.refreshLockState();
      }
    }
  };

  /**
   * Set by localeReceiver; read in onRestoreInstanceState.
   */
  private volatile boolean languageChanged;
  /**
   * Cleared in onDestroy; the IP lookup callbacks check it before touching views.
   */
  private volatile boolean running = true;

  /**
   * Fires every minute; WeatherAdHolder.timeTickListener moves the pages' clocks on.
   */
  public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      WeatherAdHolder.timeTickListener.onTimeTick();
    }
  };

  @Override protected void onDestroy() {
    // Cleared first so lookup callbacks arriving during teardown do nothing. unregisterReceiver
    // throws IllegalArgumentException for a receiver that is not registered, which is why this
    // list must match onCreate.
    running = false;
    unregisterReceiver(locationReceiver);
    unregisterReceiver(localeReceiver);
    unregisterReceiver(connectivityReceiver);
    unregisterReceiver(lockReceiver);
    unregisterReceiver(timeTickReceiver);
    super.onDestroy();
  }

  /**
   * Skipped when FLAG_ONE is set or the settings extra opened the app. Each launch adds 1 to the
   * counter, and the dialog shows at count 3, which is then stored as 5, and at every multiple of
   * 5. Launches 1 and 2 give 1 and 2; launch 3 shows it; launches 4 to 7 give 6 to 9; launch 8
   * gives 10 and shows it, and launch 13 gives 15.
   */
  private void checkProVersionPrompt() {
    if (!FeatureFlags.FLAG_ONE && !openSettings) {
      new Handler().postDelayed(() -> {
        boolean disabled =
            SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE",
                false);
        if (!disabled) {
          int count =
              SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0);
          ++count;
          SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", count);
          if (count > 0 && (count == 3 || count % 5 == 0)) {
            if (count == 3) {
              count = 5;
              SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", count);
            }
            showProDialog();
          }
        }
      }, 500);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start, so the notification alarm is set again each time the screen becomes
    // visible.
    scheduleNotification();
  }

  /**
   * Only when KEY_NOTIFICATION_ONGOING is set: a wake-up alarm starting now fires
   * NotificationService every half hour, and the service is also started at once.
   */
  public void scheduleNotification() {
    boolean ongoing =
        PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
    if (ongoing) {
      Intent notificationIntent =
          new Intent(this, NotificationService.class);
      AlarmManager alarmManager =
          (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      PendingIntent pendingIntent =
          PendingIntent.getService(this, 0, notificationIntent,
              PendingIntent.FLAG_CANCEL_CURRENT);
      alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
          Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR,
          pendingIntent);

      startService(new Intent(this, NotificationService.class));
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Only after a locale change: restarts this activity in a fresh task, with the back stack
    // cleared, so all text is loaded again, and finishes this instance.
    if (languageChanged) {
      Intent intent = new Intent(this, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
      finish();
    }
  }

  /**
   * Creates the three banners into WeatherAdHolder's static fields, where the pages and the exit
   * dialog take them; nothing happens when ads are off or the device is offline.
   */
  private void loadBannerAds() {
    // banner ads
    if (FeatureFlags.SHOW_ADS) {
      if (UtilsLib.isNetworkConnect(getContext())) {
        new Thread(() -> {
          loadTopBannerAd();
          loadMiddleBannerAd();
          loadBottomBannerAd();
        }).run();
      }
    }
  }

  /**
   * On failure the top banner is hidden and reloaded up to two more times: adRetryCount goes 0, 1,
   * 2, and the third failure resets it to 0 without retrying. A success also resets the counter
   * and calls refreshViews so the pages redo their banners.
   */
  private void loadTopBannerAd() {
    if (FeatureFlags.SHOW_ADS) {
      if (UtilsLib.isNetworkConnect(getContext())) {
        WeatherAdHolder.topBanner = AdHelper.createMainBanner(getContext(),
            new AdListener() {
              @Override
              public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                WeatherAdHolder.topBanner.setVisibility(View.GONE);
                if (adRetryCount < 2) {
                  adRetryCount++;
                  loadTopBannerAd();
                } else adRetryCount = 0;
              }

              @Override
              public void onAdLoaded() {
                super.onAdLoaded();
                WeatherAdHolder.topBanner.setVisibility(View.VISIBLE);
                adRetryCount = 0;
                refreshViews();
              }
            }
        );
      }
    }
  }

  private void loadMiddleBannerAd() {
    if (FeatureFlags.SHOW_ADS) {
      if (UtilsLib.isNetworkConnect(getContext())) {
        // The middle banner is not retried; a failure only hides it.
        WeatherAdHolder.middleBanner = AdHelper.createPageBanner(getContext(),
            new AdListener() {
              @Override
              public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (WeatherAdHolder.middleBanner != null) {
                  WeatherAdHolder.middleBanner.setVisibility(View.GONE);
                }
              }

              @Override
              public void onAdLoaded() {
                super.onAdLoaded();
                if (WeatherAdHolder.middleBanner != null) {
                  WeatherAdHolder.middleBanner.setVisibility(View.VISIBLE);
                  refreshViews();
                }
              }
            }
        );
      }
    }
  }

  private void loadBottomBannerAd() {
    if (FeatureFlags.SHOW_ADS) {
      if (UtilsLib.isNetworkConnect(getContext())) {
        // This banner is the one attached inside showExitDialog.
        WeatherAdHolder.bottomBanner = AdHelper.createDialogBanner(getContext(),
            new AdListener() {
              @Override public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (WeatherAdHolder.bottomBanner != null) {
                  WeatherAdHolder.bottomBanner.setVisibility(View.GONE);
                }
              }

              @Override
              public void onAdLoaded() {
                super.onAdLoaded();
                if (WeatherAdHolder.bottomBanner != null) {
                  WeatherAdHolder.bottomBanner.setVisibility(View.VISIBLE);
                }
              }
            }
        );
      }
    }
  }

  private void loadInterstitialAd() {
    if (FeatureFlags.SHOW_ADS) {
      if (UtilsLib.isNetworkConnect(getContext())) {
        // The listener links the ad to the splash and exit flows through the adPendingExit and
        // exitPending flags.
        interstitialAd = AdHelper.createOpenAppInterstitial(getContext(), new AdListener() {
              @Override public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A null ad makes SplashCountDownTimer end the splash at once, and the exit and
                // back flows skip the ad.
                interstitialAd = null;
              }

              @Override
              public void onAdOpened() {
                super.onAdOpened();
                // exitPending comes from showExitAdOrDialog, so the exit dialog opens beneath the
                // ad and is waiting when the ad closes.
                if (exitPending) {
                  exitPending = false;
                  showExitDialog();
                }
              }

              @Override
              public void onAdClosed() {
                super.onAdClosed();
                // adPendingExit comes from onSplashFinished; closing the ad ends the startup that
                // was held back while it showed.
                if (adPendingExit) {
                  adPendingExit = false;
                  mProgressLoading.setVisibility(View.GONE);
                  checkLocationOnStart();
                }
              }
            }
        );
      }
    }
  }

  /**
   * Skips whatever is not yet set, so it can run before setupPager or while no page fragments are
   * attached.
   */
  private void refreshViews() {
    if (adapter != null && pager != null) adapter.refreshPage(pager.getCurrentItem());
    if (forecastFragment != null) forecastFragment.updateBanners();
    if (weatherFragment != null) weatherFragment.setupBanner();
    if (dailyFragment != null) dailyFragment.setupBanner();
  }

  /**
   * If the activity is stopped or interstitialAd.isLoaded() is false, startup finishes now.
   * Otherwise it is deferred to the ad listener's onAdClosed() callback through adPendingExit.
   */
  final void onSplashFinished() {
    if (stopped || (interstitialAd == null || !interstitialAd.isLoaded())) {
      checkLocationOnStart();
      mProgressLoading.setVisibility(View.GONE);
    } else {
      adPendingExit = true;
      interstitialAd.show();
    }

    // Hidden in both branches. When the ad is shown, the loading overlay stays until onAdClosed,
    // and handleBack ignores back presses until then.
    splashView.setVisibility(View.GONE);
  }

  /**
   * Started in startSplashTimer; SplashCountDownTimer cancels it through this field when it ends
   * early.
   */
  CountDownTimer countDownTimer;

  private void startSplashTimer() {
    splashView.setVisibility(View.VISIBLE);
    mProgressLoading.setVisibility(View.VISIBLE);

    // With FLAG_ONE unset the total is 2000 + 5000 = 7000 ms, ticking every 100 ms. The splash
    // view hides after 2000 ms while the timer keeps waiting for the ad, and onFinish ends startup
    // at 7000 ms if no ad arrived. With FLAG_ONE set, both limits are 2000 ms.
    long totalMillis = splashDuration + (FeatureFlags.FLAG_ONE ? 0 : 5000);
    countDownTimer = new SplashCountDownTimer(this, totalMillis,
        100, totalMillis, splashDuration);
    countDownTimer.start();
  }

  public boolean isGpsEnabled() {
    final LocationManager manager =
        (LocationManager) getSystemService(LOCATION_SERVICE);
    // Checks only the GPS provider, not network-based location.
    return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  private void showGpsSettingsDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.title_gps_settings);
    builder.setMessage(R.string.msg_gps_settings);
    // Opens the system location screen with code 116; onActivityResult then starts location if GPS
    // came on, or falls back to an IP lookup.
    builder.setPositiveButton(R.string.button_settings, (dialog, which) -> {
      dialog.dismiss();
      Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      startActivityForResult(intent, 116);
    });
    // An explicit request falls back to IP lookup; otherwise LocationService is started anyway
    // with whatever providers are on.
    builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
      if (locationRequested) {
        requestLocationIp(true);
      } else {
        startLocationService();
      }

      dialog.dismiss();
    });
    builder.setCancelable(false);
    builder.show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      // Granted: with GPS off the settings dialog opens and the first-run flag is stored as false;
      // with GPS on, location starts.
      case 1004:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          if (!isGpsEnabled()) {
            showGpsSettingsDialog();
            PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false
                , getContext());
          } else {
            startLocationService();
          }
        } else {
          // Denied: the user's request is dropped and IP lookup is used instead.
          locationRequested = false;
          requestLocationIp(true);
        }
        break;
      case 1010:
        // Nothing is needed when granted; on denial a toast explains only if the system would
        // still show the rationale.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

        } else {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
          }
        }
        break;
    }
  }

  /**
   * Returns true only when offline; wifi settings then open with code 115, and onActivityResult
   * re-checks network and location.
   */
  public boolean openWifiSettingsIfOffline() {
    boolean offline = false;
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    boolean isConnected =
        activeNetwork != null && activeNetwork.isConnected();
    if (!isConnected) {
      Intent wifiSettingsIntent =
          new Intent(Settings.ACTION_WIFI_SETTINGS);
      startActivityForResult(wifiSettingsIntent, 115);
      offline = true;
    }
    return offline;
  }

  /**
   * Makes the lock-screen service match KEY_LOCK_SCREEN on each startup.
   */
  private void updateLockScreenService() {
    boolean lockScreen =
        PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
    if (lockScreen) {
      startLockScreenService();
    } else {
      stopLockScreenService();
    }
  }

  private void startLockScreenService() {
    startService(new Intent(this, ServiceLockScreen.class));

    // The phone-state permission request comes 500 ms after the service start.
    new Handler().postDelayed(() -> {
      if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
        PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
      }
    }, 500);
  }

  private void stopLockScreenService() {
    stopService(new Intent(this, ServiceLockScreen.class));
  }

  private void initLibrary() {
    try {
      // Library errors are printed and ignored so startup goes on.
      LibInitializer.init(this);
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  /**
   * Dismisses any earlier dialog first, so only one progress dialog is tracked; back or an outside
   * touch cancels it.
   */
  private void showProgress(String message) {
    try {
      dismissProgress();
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(message);
      progressDialog.setCancelable(true);
      progressDialog.setCanceledOnTouchOutside(true);
      progressDialog.show();
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  /**
   * Online with current location on, a missing current address, or one without geometry, starts an
   * IP lookup. Offline, the network dialog opens. Online with current location off, nothing more
   * happens.
   */
  private void loadAddresses() {
    addresses.clear();
    addresses.addAll(ApplicationModules.getAddressList(getContext()));
    moveAdItemToEnd(addresses);

    // load current location
    currentLocationEnabled =
        PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
    if (UtilsLib.isNetworkConnect(this) && currentLocationEnabled) {
      Address current =
          ApplicationModules.getCurrentAddress(getContext());
      if (current == null || current.getGeometry() == null) {
        requestLocationIp(true);
      }
    } else if (!UtilsLib.isNetworkConnect(this)) {
      showNetworkSettingsDialog();
    }
  }

  private void requestLocationIp(boolean showProgress) {
    // Returns while a lookup is in flight, so receivers and dialogs firing together start one
    // request. The lookup also needs network and KEY_CURRENT_LOCATION, and its answer goes to
    // onRequestSuccess or onRequestFailed.
    if (locationIpHelper.isLocating()) return;
    if (UtilsLib.isNetworkConnect(this)) {
      boolean current =
          PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
      if (current) {
        DebugLog.loge("requestLocationIP");
        if (showProgress) {
          showProgress(getString(R.string.alert_detecting_data));
        }
        locationIpHelper.detectLocation(getContext());
      }
    }
  }

  /**
   * Not cancelable. Cancel also drops any pending location request. It is kept in locationDialog
   * so a reconnect can dismiss it.
   */
  private void showNetworkSettingsDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.network_not_found);
    builder.setMessage(R.string.msg_network_setttings);
    builder.setPositiveButton(R.string.button_settings,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            openWifiSettingsIfOffline();
            dialog.dismiss();
          }
        });
    builder.setNegativeButton(R.string.button_cancel,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            locationRequested = false;
            dialog.dismiss();
          }
        });
    builder.setCancelable(false);
    locationDialog = builder.create();
    locationDialog.show();
  }

  /**
   * Builds a new adapter over addresses on each call, replacing any earlier one. With two or more
   * entries the pager opens on page 1; with exactly one, page 0 is loaded directly. The title uses
   * the first entry even when page 1 is shown. Any exception, such as an empty list at get(0), is
   * swallowed and leaves the later steps undone.
   */
  private void setupPager() {
    try {
      adapter = new ForecastPagerAdapter(getSupportFragmentManager(),
          addresses);
      pager.setAdapter(adapter);
      pageIndicator.setViewPager(pager);

      final float density =
          getResources().getDisplayMetrics().density;
      // Radius of 5 density-independent pixels converted to pixels, for example 15 px at density
      // 3.
      pageIndicator.setRadius(5 * density);
      pageChangeListener = new PageChangeListener(pager, adapter, addresses);
      pageIndicator.setOnPageChangeListener(pageChangeListener);

      if (addresses.size() >= 2) {
        pager.setCurrentItem(1);
      }

      setTitleText(addresses.get(0).getFormatted_address());
      if (addresses.size() == 1) {
        adapter.updatePage(0);
      }
    } catch (Exception x) {

    }
  }

  private PageChangeListener pageChangeListener;

  /**
   * Matches case-insensitively, stops at the first hit and moves to page i + 1: with [current,
   * London, ad] and "london", i is 1 and page 2 is shown. With no match the pager stays where it
   * is.
   */
  private void selectAddress(String formatted) {
    if (pager != null) {
      for (int i = 0; i < addresses.size(); i++) {
        // The current-location entry may have no formatted address yet.
        if (addresses.get(i).getFormatted_address() != null && addresses.get(i)
            .getFormatted_address()
            .equalsIgnoreCase(formatted)) {
          pager.setCurrentItem(i + 1);
          // Right after setupPager the page has no fragment yet; it is filled once laid out.
          pager.post(() -> adapter.updatePage(pager.getCurrentItem()));
          break;
        }
      }
    }
  }

  private void initViews() {
    boolean useCurrentLocation =
        PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
    // Runs before the views are looked up; any network dialog it opens does not need them.
    loadAddresses();

    pager = findViewById(R.id.pager);
    pageIndicator = findViewById(R.id.indicatorHome);
    splashView = findViewById(R.id.rl_splash);
    locationLayout = findViewById(R.id.llLocation);

    DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
    View drawer = findViewById(R.id.navigation_drawer);
    optionLayout = findViewById(R.id.rl_option_home);
    titleLayout = findViewById(R.id.llTitleToolbar);

    homeImage = findViewById(R.id.ivHome);
    locationImage = findViewById(R.id.ivLocation);
    giftImage = findViewById(R.id.iv_gift_home);
    lockImage = findViewById(R.id.iv_lock_home);
    lockLayout = findViewById(R.id.ll_lock_home);
    lockTextView = findViewById(R.id.tv_lock_home);

    toolbar = findViewById(R.id.toolbar);
    assert toolbar != null;
    toolbar.setNavigationIcon(R.drawable.ic_menu);
    titleView = toolbar.findViewById(R.id.tvTitle);
    // The title starts with the advertisement label until setupPager sets the first address.
    titleView.setText(getString(R.string.txt_advertisement));
    titleView.setSelected(true);
    giftImage.setVisibility(View.GONE);

    navigationDrawerFragment =
        (NavigationDrawerFragment) (getSupportFragmentManager().findFragmentById(R.id.navigation_drawer));
    navigationDrawerFragment.setLockListener(this);

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    final int width = metrics.widthPixels;
    assert drawer != null;
    ViewGroup.LayoutParams layoutParams = drawer.getLayoutParams();
    // Drawer width is 80% of the screen. The multiplication comes first so integer division keeps
    // precision: 1080 px gives 864.
    layoutParams.width = width * 8 / 10;
    if (useCurrentLocation) {
      locationImage.setVisibility(View.VISIBLE);
    } else {
      locationImage.setVisibility(View.GONE);
    }
    splashView.setVisibility(View.VISIBLE);

    navigationDrawerFragment.setup(R.id.navigation_drawer, drawerLayout, toolbar);
    setSupportActionBar(toolbar);
    assert getSupportActionBar() != null;
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    getSupportActionBar().setDisplayShowHomeEnabled(false);

    // Pager clicks are turned off while the drawer is open and back on when it closes.
    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
      @Override
      public void onDrawerSlide(View view, float v) {
      }

      @Override
      public void onDrawerOpened(View view) {
        pager.setClickable(false);

      }

      @Override
      public void onDrawerClosed(View view) {
        pager.setClickable(true);
      }

      @Override
      public void onDrawerStateChanged(int i) {

      }
    });

    toolbar.setNavigationOnClickListener(v -> goBack());

    // Opens MyLocationActivity with code 110 only when the drawer is closed and the device is
    // online. The drawer stays locked closed until back navigation or onActivityResult unlocks it.
    titleLayout.setOnClickListener(new SafeClickListener() {
      @Override
      public void onSafeClick(View v) {
        if (!NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
          if (UtilsLib.isNetworkConnect(MainActivity.this)) {
            Intent intent = new Intent(MainActivity.this,
                MyLocationActivity.class);
            startActivityForResult(intent, 110);
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
          } else {
            showNetworkSettingsDialog();
          }
        }
      }
    });

    assert locationLayout != null;
    // The location icon is an explicit request: it clears hasWidget and sets locationRequested,
    // then starts location with a progress dialog if possible, or routes through the GPS,
    // permission or network prompt that is missing.
    locationImage.setOnClickListener(v -> {
      hasWidget = false;
      locationRequested = true;
      // check location permission
      if (UtilsLib.isNetworkConnect(this)) {
        if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
          if (isGpsEnabled()) {
            showProgress(getString(R.string.alert_detecting_data));
            startLocationService();
          } else {
            showGpsSettingsDialog();
          }
        } else {
          RuntimePermissions.requestLocationPermission(getContext());
        }
      } else {
        showNetworkSettingsDialog();
      }
    });

    giftImage.setOnClickListener(view -> {
      if (UtilsLib.isNetworkConnect(getContext())) {
        showGiftAd();
      } else {
        openWifiSettingsIfOffline();
      }
    });

    // Turning on needs overlay permission, without which only the permission request is made.
    // Turning off goes through a confirm dialog.
    lockLayout.setOnClickListener(v -> {
      lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
      WeatherAdHolder.lockScreenRequested = false;
      if (!lockScreenOn) {
        if (RuntimePermissions.checkOverlayPermission(this)) {
          PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
          lockImage.setImageResource(R.drawable.ic_lock_home);
          lockListener.onLockChanged(true, "LOCK_HOME");
          Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
          startLockScreenService();
        } else {
          RuntimePermissions.requestOverlayPermission(this);
        }
      } else {
        showTurnOffLockDialog();
      }
    });

    updateLockIcon();

    // The pager is set up 100 ms after the views exist, and the widget's address is selected right
    // after, once the page it names can exist.
    new Handler().postDelayed(() -> {
      setupPager();
      if (hasWidget) {
        locationWidget = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        selectAddress(locationWidget);
      }
    }, 100);
  }

  public View getAddLocationButton() {
    return locationLayout;
  }

  public TextView getLockTextView() {
    return lockTextView;
  }

  private void showTurnOffLockDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.txt_off_lock_screen);
    builder.setPositiveButton(getString(R.string.txt_turn_off), (dialogInterface, i) -> {
      PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
      lockImage.setImageResource(R.drawable.ic_unlock_home);
      lockListener.onLockChanged(false, "LOCK_HOME");
      stopLockScreenService();
    });
    builder.setNegativeButton(getString(R.string.txt_keep), (dialogInterface, i) -> {

    });
    builder.setCancelable(false);
    builder.show();
  }

  private void updateLockIcon() {
    lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
    if (lockScreenOn) {
      lockImage.setImageResource(R.drawable.ic_lock_home);
    } else {
      lockImage.setImageResource(R.drawable.ic_unlock_home);
    }
  }

  public void setLocationClickable(boolean enabled) {
    locationLayout.setClickable(enabled);
    titleLayout.setClickable(enabled);
  }

  public void setNavigationIcon(Drawable drawable) {
    toolbar.setNavigationIcon(drawable);
  }

  Handler handler;
  /**
   * Switches the title to an endless marquee; a repeat limit of -1 means no limit.
   */
  Runnable marqueeRunnable = new Runnable() {
    @Override
    public void run() {
      titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
      titleView.setMarqueeRepeatLimit(-1);
      titleView.setSingleLine(true);
      titleView.setFocusable(true);
    }
  };

  public void setTitleText(String title) {
    titleView.setText(title);
    startMarquee();
    // Kept so back navigation can restore this title.
    titleText = title;
  }

  /**
   * Shows the title with an end ellipsis first and switches to the marquee after 3 s. Removing the
   * pending runnable restarts the 3 s wait when titles change quickly.
   */
  public void startMarquee() {
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    titleView.setSingleLine(true);
    titleView.setFocusable(true);
    if (handler == null) {
      handler = new Handler();
    }
    handler.removeCallbacks(marqueeRunnable);
    handler.postDelayed(marqueeRunnable, 3000);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void hideViewsWithBackground(int backgroundId) {
    homeImage.setBackgroundResource(backgroundId);
    locationImage.setVisibility(View.GONE);
    pager.setVisibility(View.GONE);
    optionLayout.setVisibility(View.GONE);
  }

  /**
   * Outside search, restores the last home image resource, or bg1 if none was set.
   */
  public void setHomeBackground(boolean isSearch) {
    if (!isSearch) {
      if (homeBackground != 0) {
        homeImage.setBackgroundResource(homeBackground);
      } else {
        homeImage.setBackgroundResource(R.drawable.bg1);
      }
    } else {
      homeImage.setBackgroundResource(R.drawable.bg_search_location);
    }
  }

  /**
   * The chosen resource is remembered in homeBackground and reused as the background when leaving
   * search or going back.
   */
  public void setHomeImage(int resId, boolean nobg) {
    if (nobg) {
      homeBackground = R.drawable.nobg;
      homeImage.setImageResource(R.drawable.nobg);
    } else {
      homeBackground = resId;
      homeImage.setImageResource(resId);
    }
  }

  /**
   * When the first entry is the current-address item without geometry, an IP lookup is started to
   * fill it.
   */
  private void reloadAddresses() {
    addresses.clear();
    addresses.addAll(ApplicationModules.getAddressList(getContext()));
    moveAdItemToEnd(addresses);
    if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress &&
        addresses.get(0).getGeometry() == null) {
      requestLocationIp(true);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

    // Back from wifi settings: online, it closes the network dialog and continues the location
    // flow; still offline, it shows the dialog again.
    if (requestCode == 115) {
      Address address = ApplicationModules.getCurrentAddress(this);
      boolean hasNetwork = UtilsLib.isNetworkConnect(this);
      if (hasNetwork) {
        if (null != locationDialog && locationDialog.isShowing()) {
          locationDialog.dismiss();
        }
        // This if governs only the nested GPS check; the address check below runs whether or not
        // permission is held.
        if (RuntimePermissions.checkAccessLocationPermission(getContext()))
          if (useCurrentLocation && !isGpsEnabled() && firstSettings) {
            showGpsSettingsDialog();
          }
        // A stored current address with geometry, or current location turned off, only refreshes
        // the page. Otherwise location starts when a provider is on and permission is held, or an
        // IP lookup is used.
        if ((address != null && address.getGeometry() != null) || !useCurrentLocation) {
          if (adapter != null)
            adapter.updatePage(pager.getCurrentItem());
        } else {
          boolean canUseLocation =
              AppUtils.isLocationProviderEnabled(getContext())
                  && RuntimePermissions.checkAccessLocationPermission(getContext());
          if (canUseLocation) {
            startLocationService();
          } else {
            requestLocationIp(true);
          }
        }
      } else {
        showNetworkSettingsDialog();
      }
    }

    // Back from MyLocationActivity: the buttons are restored, the list and pager are rebuilt if it
    // reports a change, and then the named address is selected.
    if (resultCode == Activity.RESULT_OK
        && requestCode == 110) {
      updateLocationButtons();
      if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
        reloadAddresses();
        setupPager();
      }

      if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
        selectAddress(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
      }
    }

    // Back from the location settings screen.
    if (requestCode == 116) {
      if (isGpsEnabled()) {
        showProgress(getString(R.string.alert_detecting_data));
        startLocationService();
      } else {
        requestLocationIp(true);
      }
    }

    // Re-checks overlay permission: with it, the lock screen is turned on as in the lock toggle;
    // without it, listeners are told it is off.
    if (requestCode == 1102) {
      boolean canDrawOverlays = RuntimePermissions.checkOverlayPermission(this);
      if (!canDrawOverlays) {
        lockListener.onLockChanged(false, "LOCK_HOME");
      } else {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
        lockImage.setImageResource(R.drawable.ic_lock_home);
        lockListener.onLockChanged(true, "LOCK_HOME");
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        startLockScreenService();
      }
      updateLockIcon();
    }

    // Back from RadarActivity: the list is reloaded first if it changed, then the pager moves to
    // the named address.
    if (resultCode == Activity.RESULT_OK
        && requestCode == 888) {
      if (data.getExtras() != null) {
        if (data.getExtras().containsKey("ADDRESS_NAME")) {
          if (data.getExtras().containsKey("KEY_ADDRESS_LIST_BE_CHANGED")) {
            reloadAddresses();
            setupPager();
          }
          selectAddress(data.getExtras().getString("ADDRESS_NAME"));
        }
      }
    }
  }

  /**
   * Clears the reference even when the dialog was not showing, so showProgress always builds a
   * fresh one.
   */
  public void dismissProgress() {
    try {
      if (progressDialog != null) {
        if (progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
        progressDialog = null;
      }
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  /**
   * Fallback after a failed IP lookup: the pager is rebuilt from the Preference copy of the list,
   * or from only the ad item when that copy is null.
   */
  private void loadAddressesFromPreference() {
    try {
      dismissProgress();
      addresses.clear();

      if (Preference.getAddressList(this) != null) {
        addresses.addAll(Preference.getAddressList(this));
      }
      moveAdItemToEnd(addresses);
      setupPager();
    } catch (Exception x) {

    }
  }

  @Override
  public void onRequestFailed(RequestType requestType, int errorType, String message) {
    super.onRequestFailed(requestType, errorType, message);
    // Only for a current-location IP lookup, and only while running. It falls back to the stored
    // list, with a toast, when no usable current address exists; otherwise it just hides the
    // progress.
    if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
      if (running) {
        dismissProgress();
        Address current =
            (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                new TypeToken<Address>() {}.
                    getType(), getContext());
        if (current == null || current.getGeometry() == null) {
          loadAddressesFromPreference();
          UtilsLib.showToast(this, message);
        }
      }
    }
  }

  @Override
  public void onRequestSuccess(RequestType requestType, String message, String data) {
    super.onRequestSuccess(requestType, message, data);
    try {
      if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
        if (running) {
          // Only a body containing country_code is used as a location answer; anything else is
          // ignored.
          if (message.contains("country_code")) {
            locationImage.setVisibility(View.VISIBLE);

            // Null when the body does not parse; the calls below then throw, and that is caught.
            LocationNetwork ipLocation = parseLocationNetwork(message);

            Address current = ApplicationModules.getCurrentAddress(getContext());
            if (current == null) {
              current = new Address();
              current.isCurrentAddress = true;
            }

            try {
              // The label joins city and country with a comma, for example Paris,France.
              current.setFormatted_address(ipLocation.getCity() + "," + ipLocation.getCountry());
              current.setGeometry(new Geometry(
                  new Location(ipLocation.getLatitude(), ipLocation.getLongitude())));
              PreferenceHelper.saveObjectSPR(current,
                  "KEY_OBJECT_ADDRESS", getContext());
              PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);
            } catch (Exception x) {
              if (current.getFormatted_address() == null || current.getFormatted_address().isEmpty()) {
                current.setFormatted_address(getString(R.string.txt_current_location));
              }
            }

            // Saved again outside the try, so the fallback label also persists.
            PreferenceHelper.saveObjectSPR(current,
                "KEY_OBJECT_ADDRESS", getContext());

            addresses.clear();
            addresses.addAll(ApplicationModules.getAddressList(getContext()));
            moveAdItemToEnd(addresses);

            dismissProgress();

            if (adapter == null) {
              setupPager();
            } else {
              adapter.notifyDataSetChanged();
            }

            // Cleared after one jump, so later refreshes do not move the user.
            if (pager != null && addresses.size() >= 2 && locationRequested) {
              locationRequested = false;
              pager.setCurrentItem(1);
            }

            if (pager.getCurrentItem() == 1) {
              adapter.updatePage(1);
            }

            if (hasWidget) {
              selectAddress(locationWidget);
            }

            FamousCityStore.onCountryDetected(this, ipLocation.getCountry());
          }
        }
      }
    } catch (Exception e) {

    }
  }

  /**
   * Parses in two steps, text to JsonObject and then to LocationNetwork; malformed text prints the
   * error and returns null.
   */
  private LocationNetwork parseLocationNetwork(String message) {
    LocationNetwork locationNetwork = null;
    try {
      Gson gson = new Gson();
      JsonObject jsonObject = gson.fromJson(message, JsonObject.class);
      locationNetwork = gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {}.getType());
    } catch (Exception e) {
      e.printStackTrace();
    }

    return locationNetwork;
  }

  /**
   * With doAdd the page joins the back stack, so handleBack and goBack can pop it. Failures such
   * as committing after state is saved are swallowed, and the page is then not shown.
   */
  public void replaceFragment(Fragment fragment,
      boolean doAdd) {
    try {
      FragmentTransaction transaction =
          getSupportFragmentManager()
              .beginTransaction();
      transaction.replace(R.id.fragment_container, fragment);
      if (doAdd) {
        transaction.addToBackStack(null);
      }
      transaction.commit();
    } catch (Exception x) {

    }
  }

  /**
   * The ad is tried on back navigations 1, 4, 7 and so on: adCounter is 0, 3, 6 at those points.
   * The counter grows even when no ad is loaded.
   */
  private void showInterstitialIfNeeded() {
    if (FeatureFlags.SHOW_ADS) {
      if (adCounter == 0 || adCounter % 3 == 0) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
          interstitialAd.show();
          interstitialPending = true;
        }
      }
      adCounter++;
    }
  }

  @Override
  public synchronized void onNavigateBack() {
    // The synchronized modifier keeps two back events from running handleBack at once on this
    // activity.
    handleBack();
  }

  /**
   * Ignored while the loading overlay is visible. A stacked fragment is popped, and with the last
   * one the home UI restored. Otherwise an open drawer is closed. Otherwise the library exit prompt is tried, then
   * the app's own dialog, unless "never show again" is checked.
   */
  public void handleBack() {
    try {
      if (mProgressLoading != null
          && mProgressLoading.getVisibility() == View.VISIBLE) {
      } else {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
          // The home UI comes back only with the last stacked page; otherwise the next one stays.
          boolean toHome = getSupportFragmentManager().getBackStackEntryCount() == 1;
          getSupportFragmentManager().popBackStack();
          // Clears the page references so refreshViews stops calling into popped pages.
          try {
            if (forecastFragment != null) {
              forecastFragment = null;
            }
            if (weatherFragment != null) {
              weatherFragment = null;
            }
            if (dailyFragment != null) {
              dailyFragment = null;
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          showInterstitialIfNeeded();
          AppUtils.setKeyboardVisible(this, false);
          if (toHome) {
            pager.setVisibility(View.VISIBLE);
            optionLayout.setVisibility(View.VISIBLE);
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            setHomeBackground(false);
            setTitleText(titleText);
            setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
            updateLocationButtons();
            optionLayout.setVisibility(View.VISIBLE);
            setControlsLocked(false);
          }
        } else {
          if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
          } else {
            // A true return means the library prompt is showing, and scheduleExit waits for it to
            // close. A false return leads to the app's own dialog, or to an immediate finish when
            // EXIT_APP_SEL is set.
            if (!ExitPrompt.show(this, 1, WeatherAdHolder.exitDialogKey,
                getString(R.string.app_name))) {

              SharedPreferences prefs = getSharedPreferences("com.live.weather.forecast.bestweatherwidget.EXIT_APP_PREF", Context.MODE_PRIVATE);
              boolean checked = prefs.getBoolean("EXIT_APP_SEL", false);

              if (!checked)
                showExitAdOrDialog();
              else finish();
            } else {
              scheduleExit();
            }
          }
        }

        refreshViews();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Polls until the exit prompt is closed, then finishes the activity.
  private Runnable exitRunnable = new Runnable() {
    @Override public void run() {
      if (ExitPrompt.isClosed()) {
        // Resets the closed flag so the next prompt starts clean.
        ExitPrompt.setClosed(false);
        exitHandler.removeCallbacks(exitRunnable);
        exitRunnable = null;
        exitHandler = null;
        finish();
      } else {
        exitHandler.postDelayed(this, 100);
      }
    }
  };

  private void scheduleExit() {
    exitHandler.postDelayed(exitRunnable, 100);
  }

  /**
   * The location icon shows only while current location is enabled; the title is always
   * re-enabled.
   */
  private void updateLocationButtons() {
    titleLayout.setEnabled(true);
    boolean useCurrent =
        PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
    if (useCurrent) {
      locationImage.setEnabled(true);
      locationImage.setVisibility(View.VISIBLE);
    } else {
      locationImage.setVisibility(View.GONE);
    }
  }

  /**
   * OK and No thanks both stop future prompts, and OK also opens the full version. Later leaves
   * the counter running.
   */
  public void showProDialog() {
    MaterialDialog dialog = new MaterialDialog.Builder(this).
        content(R.string.lbl_get_pro_version_title).
        neutralText(getString(R.string.lbl_later)).
        positiveText(getString(R.string.lbl_ok))
        .onPositive((materialDialog, which) -> {
          SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
          AppLinks.openFullVersion(getContext());
        }).negativeText(getString(R.string.lbl_no_thanks))
        .onNegative((materialDialog, which) -> {
          SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
        }).build();
    dialog.show();
  }

  private void showExitDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.msg_exit_app);

    LayoutInflater inflater = getLayoutInflater();
    View dialogLayout = inflater.inflate(R.layout.dialog_exit_app_2, null);
    RelativeLayout layoutAdsContainer = dialogLayout.findViewById(R.id.ll_ads_container_exit);

    // Shows the bottom banner loaded by loadBottomBannerAd inside the dialog.
    AdHelper.attachAdView(layoutAdsContainer, WeatherAdHolder.bottomBanner);

    CheckBox cbxNoAgain = dialogLayout.findViewById(R.id.cb_never_show_again);
    // Stored on every toggle, before Yes or No is chosen, so the next back press finishes without
    // a dialog even if this one is declined.
    cbxNoAgain.setOnCheckedChangeListener((compoundButton, isChecked) -> {
      SharedPreferences prefs = getSharedPreferences("com.live.weather.forecast.bestweatherwidget.EXIT_APP_PREF", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("EXIT_APP_SEL", isChecked);
      editor.apply();

    });

    builder.setView(dialogLayout);
    builder.setPositiveButton(R.string.btn_yes, (dialogInterface, i) -> {
      // Finishing waits 150 ms after the dismiss.
      exitDialog.dismiss();
      finishDelayed();
    });
    builder.setNegativeButton(R.string.btn_no,
        (dialogInterface, i) -> dialogInterface.cancel());

    exitDialog = builder.create();
    exitDialog.show();
  }

  /**
   * Shows the ad if loaded, or else starts loading it, so a later tap can show it.
   */
  public void showGiftAd() {
    if (giftAd.isLoaded()) {
      giftAd.show();
    } else {
      giftAd.loadAd(AdHelper.createAdRequest(getContext()));
    }
  }

  private void finishDelayed() {
    new Handler().postDelayed(() -> finish(), 150);
  }

  public void goBack() {
    try {
      // Offline with an empty saved list, only a toast is shown; a null list skips this branch.
      if (!UtilsLib.isNetworkConnect(this)
          && Preference.getAddressList(getContext()) != null
          && Preference.getAddressList(getContext()).size() == 0) {
        Toast.makeText(getContext(), R.string.txt_detele_back, Toast.LENGTH_LONG).show();
      } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
        getSupportFragmentManager().popBackStack();

        pager.setVisibility(View.VISIBLE);
        optionLayout.setVisibility(View.VISIBLE);
        homeImage.setBackgroundResource(homeBackground);
        AppUtils.setKeyboardVisible(this, false);
        // popBackStack is asynchronous, so the count still includes the page being popped. With 2
        // entries the back icon stays; with 1, the home UI is restored.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {

          setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        } else {
          NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
          setHomeBackground(false);
          setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
          updateLocationButtons();
          setTitleText(titleText);
          setControlsLocked(false);
          optionLayout.setVisibility(View.VISIBLE);
        }
      } else {
        // With nothing stacked, the toolbar button toggles the drawer.
        if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
          NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
        } else {
          NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onNavigationDrawerItemSelected(int position) {
    // Item 0 opens the locations screen like the title tap does; item 1 moves to page 1.
    switch (position) {
      case 0:
        if (UtilsLib.isNetworkConnect(this)) {
          Intent intent = new Intent(this, MyLocationActivity.class);
          startActivityForResult(intent, 110);
          NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
          showNetworkSettingsDialog();
        }
        break;
      case 1:
        pager.setCurrentItem(1);
        break;
    }
  }

  /**
   * Same as drawer item 0 but with no network check.
   */
  public void openMyLocation() {
    Intent intent = new Intent(this, MyLocationActivity.class);
    startActivityForResult(intent, 110);
    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }

  public void setControlsLocked(boolean locked) {
    if (locked) {
      locationLayout.setClickable(false);
      titleLayout.setClickable(false);
    } else {
      locationLayout.setClickable(true);
      titleLayout.setClickable(true);
    }
  }

  // Keeps exactly one advertisement item, placed at the end of the list.
  private void moveAdItemToEnd(ArrayList<Address> addresses) {
    try {
      if (addresses == null) {
        addresses = new ArrayList<>();
      }

      // [current, ad, Paris] becomes [current, Paris, ad], and a list with no ad item gets a new
      // one labelled with the advertisement text. Only the first ad item found is moved.
      Address adModel = null;
      for (int i = 0; i < addresses.size(); i++) {
        Address address = addresses.get(i);
        if (address.isAdView()) {
          adModel = address;
          addresses.remove(i);
          break;
        }
      }

      if (adModel != null) {
        addresses.add(adModel);
      } else {
        adModel = new Address(getString(R.string.txt_advertisement), true);
        addresses.add(adModel);
      }
    } catch (Exception e) {
      DebugLog.loge(e);
    }
  }

  @Override
  public void onLockChanged(boolean lock, String from) {
    // Lets the drawer and other listeners change the home lock icon.
    if (lock) {
      lockImage.setImageResource(R.drawable.ic_lock_home);
    } else {
      lockImage.setImageResource(R.drawable.ic_unlock_home);
    }
  }

  /**
   * On an IO thread, seeds famous cities from the Famous_Cities text file when the database has
   * none. Errors are logged and the result is unused.
   */
  public void preloadFamousCities() {
    Observable.create((ObservableOnSubscribe<Object>) emitter -> {
      try {
        List<FamousCity> list =
            ApplicationModules.getInstants().getFamousCities(this);
        if (list == null || list.isEmpty()) {
          String json =
              AppUtils.readTextFile(this, "Famous_Cities");
          FamousCityStore.saveFamousCities(this, json);
        }
        emitter.onNext(true);
      } catch (Exception x) {
        x.printStackTrace();
        emitter.onError(x);
      }
      emitter.onComplete();
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(result -> {
        }, e -> DebugLog.loge(e.getMessage()));
  }

  /**
   * When the visible page maps to the last entry, the ad item, the first address is sent instead.
   * With [current, London, ad] and real position 2, which equals size - 1, the current address
   * goes to the radar screen. The result comes back under code 888.
   */
  public void openRadar() {
    if (!UtilsLib.isNetworkConnect(getContext())) {
      UtilsLib.showToast(getContext(),
          getContext().getString(R.string.network_not_found));
    } else {
      String address =
          addresses.get(adapter.getRealPosition(pager.getCurrentItem()))
              .getFormatted_address();
      if (adapter.getRealPosition(pager.getCurrentItem()) == addresses.size() - 1) {
        address = addresses.get(0).getFormatted_address();
      }

      Intent intent =
          new Intent(this, RadarActivity.class);
      intent.putExtra("ADDRESS_NAME", address);
      startActivityForResult(intent, 888);
    }
  }

}
