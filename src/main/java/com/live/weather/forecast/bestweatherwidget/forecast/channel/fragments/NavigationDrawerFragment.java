/*
 * Runs the app's side drawer, which holds navigation and link rows plus toggle buttons that show
 * and change stored settings for temperature unit, time format, notifications, lock screen, daily
 * news and the background image. setup stores the host's DrawerLayout, drawer view and toggle in
 * static fields. initViews binds the rows to onClick and loads five toggles from storage before
 * attaching their listeners. The listeners write preferences and start or stop services, alarms
 * and refreshes. The ignoreToggleEvents and syncingToggles flags let onResume, refreshLockState,
 * onLockChanged and the dialogs set toggle states in code without the listeners acting. Row
 * choices reach the host through NavigationDrawerCallbacks, which onAttach requires the activity
 * to implement.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.FeatureFlags;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.MainActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.custom.UnitSettingsDialog;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Event;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Settings;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.news.WeatherNewsSettings;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.ServiceLockScreen;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AlarmHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppLinks;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.ConnectivityChecker;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.PermissionHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.WeatherAdHolder;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.LockListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.widget_guide.AppWidgetsGuideActivity;
import com.tohsoft.lib.EmailHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.utility.RuntimePermissions;

/**
 * Implements OnClickListener so one switch in onClick handles every drawer row. Implements
 * LockListener so MainActivity can push lock screen changes back into the toggle.
 */
public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener, LockListener {

    private ToggleButton temperatureToggle, timeFormatToggle;
    private ToggleButton notificationToggle, lockScreenToggle, ongoingToggle;
    private ToggleButton dailyNewsToggle;
    private ToggleButton hideBgToggle;

    /**
     * Starts at 1, the position the Home row passes to selectItem. It is saved in
     * onSaveInstanceState and restored in onCreate under "selected_navigation_drawer_position".
     */
    private int selectedPosition = 1;
    private String lockSource;
    private NavigationDrawerCallbacks callbacks;
    /**
     * Static, so all instances share it. setup assigns it, and onOptionsItemSelected dereferences
     * it, so setup must run before any menu item is handled.
     */
    private static ActionBarDrawerToggle drawerToggle;
    /**
     * Public and static; assigned only by setup. closeNavigationDrawer and selectItem treat null
     * as "not set up yet".
     */
    public static DrawerLayout drawerLayout;
    public static View drawerView;
    private View fullVersionLayout;
    private MainActivity mainActivity;
    private LockListener lockListener;
    private ConnectivityChecker connectivityChecker;
    /**
     * Loaded in onCreate from the default shared preferences and set to true, and persisted, on
     * the first drawer open.
     */
    private boolean drawerLearned;
    private View rootView;
    private boolean ignoreToggleEvents = false; // suppresses the lock screen toggle listener while its state is set in code
    private boolean syncingToggles = false; // suppresses the other toggles' listeners while they are re-synced with storage

    /**
     * The listener that the lock toggle and the turn-off dialog notify with source
     * "LOCK_SETTINGS". Both call it without a null check, so it must be set before the lock toggle
     * is used.
     */
    public void setLockListener(LockListener lockListener){
        this.lockListener = lockListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the toggles with stored preferences each time the fragment comes back to the
        // foreground. Only the lock screen listener reads the flag.
        // syncingToggles keeps the notification, ongoing and background listeners from acting.
        ignoreToggleEvents = true;
        syncingToggles = true;

        notificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        ongoingToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        // This toggle is not covered by syncingToggles. Its listener only acts when the new state
        // differs from the stored flag, so setting it to the stored value triggers nothing.
        dailyNewsToggle.setChecked(WeatherNewsSettings.isWeatherNewsEnabled(getContext()));
        hideBgToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getActivity()));
        syncingToggles = false;

        // Also resets the flag when lockScreenToggle already had the stored value, because its
        // listener never ran to consume the flag.
        ignoreToggleEvents = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used by initViews to decide initial clickability and by the notification and ongoing
        // listeners, which act only while connected.
        connectivityChecker = new ConnectivityChecker(getContext());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        drawerLearned = sp.getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            // Restores the position written by onSaveInstanceState after a recreation.
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }

        // The host must be MainActivity. This reference is used in onCreateView to register the
        // fragment as its lock listener.
        mainActivity = ((MainActivity) getActivity());
        // Keep the EventBus pair balanced. The unlock broadcast reaches refreshLockState through
        // MainActivity's lock receiver.

        setHasOptionsMenu(true);
        // Registered here and unregistered in onDestroy. Events are delivered to onMessageEvent on
        // the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        // Registration happens in onCreate, before onCreateView builds the views, so an early
        // event can find dailyNewsToggle still null.
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED && dailyNewsToggle != null) {
            dailyNewsToggle.setChecked(WeatherNewsSettings.isWeatherNewsEnabled(getContext()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        initViews();
        // Lets MainActivity call onLockChanged on this fragment when lock state changes elsewhere.
        mainActivity.setLockListener(this);
        return rootView;
    }

    public void initViews() {
        TextView appVersionText = (TextView) rootView.findViewById(R.id.tv_version);
        try {
            // Any failure leaves the version text as the layout defines it, because the exception
            // is swallowed.
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            appVersionText.setText(getResources().getString(R.string.app_version) + " " + version);
        } catch (Exception e) {

        }
        LinearLayout navigationLayout = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout homeLayout = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout shareLayout = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout rateLayout = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout feedbackLayout = (LinearLayout) rootView.findViewById(R.id.llfeedback);
        LinearLayout reportProblemLayout = (LinearLayout) rootView.findViewById(R.id.ll_report_problem);
        LinearLayout moreAppLayout = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout locationLayout = (LinearLayout) rootView.findViewById(R.id.llLocation);
        // This local is the clickable row (ll_get_full_version). The field assigned below is the
        // separate container (rl_get_full_version) that updateFullVersionVisibility hides.
        LinearLayout fullVersionLayout = (LinearLayout) rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout weatherRadarLayout = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout weatherWidgetsLayout = (LinearLayout) rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout unitSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_unit_settings);
        this.fullVersionLayout = rootView.findViewById(R.id.rl_get_full_version);

        // settings toggle buttons
        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tgTemperature);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        notificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);
        dailyNewsToggle = (ToggleButton) rootView.findViewById(R.id.tg_daily_weather_news);
        hideBgToggle = (ToggleButton) rootView.findViewById(R.id.tg_hide_bg);

        // hide weather radar below sdk 19
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            weatherRadarLayout.setVisibility(View.GONE);

        locationLayout.setOnClickListener(this);
        navigationLayout.setOnClickListener(this);
        homeLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        reportProblemLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        moreAppLayout.setOnClickListener(this);
        fullVersionLayout.setOnClickListener(this);
        weatherRadarLayout.setOnClickListener(this);
        weatherWidgetsLayout.setOnClickListener(this);
        unitSettingsLayout.setOnClickListener(this);

        // init settings
        Settings cachedSettings = (Settings) PreferenceHelper.getObjectSPR(
                "KEY_SETTINGS", new TypeToken<Settings>() {
                }.getType(), getContext());
        if (cachedSettings == null)
            cachedSettings = new Settings();
        // Nothing writes KEY_REMEMBER, so only an explicit "false" turns remembering off: the
        // toggles show and save the preferences that the pages, widgets and notification read.
        boolean rememberSettings = !"false".equals(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // No listener is attached yet, so these setChecked calls store nothing. Both branches
        // below overwrite ongoingToggle's checked state, so only the clickability set here lasts.
        if (connectivityChecker.isConnected()) {
            notificationToggle.setClickable(true);
            ongoingToggle.setChecked(true);
        } else {
            notificationToggle.setClickable(false);
            ongoingToggle.setChecked(false);
        }
        if (rememberSettings) {
            // init togglebuttons from preferences
            timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            // Notification and lock are read as stored booleans. The other three are stored
            // strings passed to Boolean.parseBoolean, which yields true only for "true", ignoring
            // case.
            notificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION", getActivity()));
            ongoingToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));

        } else {
            // init togglebuttons from the saved settings object
            timeFormatToggle.setChecked(cachedSettings.isTimeFormat12);
            temperatureToggle.setChecked(cachedSettings.isTemperatureF);
            notificationToggle.setChecked(cachedSettings.isDailyNotification);
            ongoingToggle.setChecked(cachedSettings.isOngoingNotification);
            lockScreenToggle.setChecked(cachedSettings.isLockScreen);
        }

        // Stores the unit only when remembering is on. It then restarts the ongoing notification,
        // redraws widgets and tells the registered temperature listener to refresh.
        temperatureToggle.setOnCheckedChangeListener((button, isChecked) -> {
            if (rememberSettings) {
                if (isChecked) {
                    PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                } else {
                    PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                }
                // Restarts the ongoing notification so its text picks up the new unit.
                if (ongoingToggle.isChecked())
                    AlarmHelper.startNotificationService(getContext());
                AppUtils.refreshWidgets(getContext());
                WeatherAdHolder.temperatureUnitListener.refreshTemperatureUnit();
            }
        });

        // Same pattern for the clock format: store the string, refresh widgets and the time format
        // listener, then restart the ongoing notification if it is on.
        timeFormatToggle.setOnCheckedChangeListener((button, isChecked) -> {
            if (rememberSettings) {
                if (isChecked) {
                    PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                } else {
                    PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                }
                AppUtils.refreshWidgets(getContext());
                WeatherAdHolder.timeFormatListener.refreshTimeFormat();
                if (ongoingToggle.isChecked())
                    AlarmHelper.startNotificationService(getContext());
            }
        });

        lockScreenToggle.setOnCheckedChangeListener((button, isChecked) -> {
            // The flag is one-shot. The first change after it is armed is swallowed and clears it,
            // so the next user change acts normally.
            if (ignoreToggleEvents) {
                ignoreToggleEvents = false;
                return;
            }
            // Turning off only opens the confirmation dialog. KEY_LOCK_SCREEN stays true and the
            // service keeps running until the user picks Turn off.
            if (!isChecked) {
                showTurnOffLockDialog();
                return;
            }
            if (RuntimePermissions.checkOverlayPermission(getActivity())) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                lockListener.onLockChanged(true, "LOCK_SETTINGS");
                startLockScreenService();
            } else {
                // Without overlay permission the toggle stays checked but nothing is stored. The
                // flag is armed so the next change of this toggle is skipped.
                ignoreToggleEvents = true;
                RuntimePermissions.requestOverlayPermission(getActivity());
            }
        });

        notificationToggle.setOnCheckedChangeListener((button, isChecked) -> {
            // Set by onResume and refreshLockState while they copy stored values into the toggle.
            if (syncingToggles) return;
            // When offline only a toast is shown. No alarm is scheduled or cancelled and nothing
            // is stored.
            if (connectivityChecker.isConnected()) {
                if (isChecked) {
                    // Alarms are scheduled before the preference is written as the string "true".
                    AlarmHelper.scheduleDailyAlarms(getContext());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", getActivity());
                } else {
                    AlarmHelper.cancelDailyAlarms(getContext());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });

        ongoingToggle.setOnCheckedChangeListener((button, isChecked) -> {
            if (syncingToggles) return;
            if (connectivityChecker.isConnected()) {
                if (isChecked) {
                    // Starts or stops the notification service, then stores the choice as a
                    // boolean, under the same connectivity rule as the daily notification toggle.
                    AlarmHelper.startNotificationService(getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                } else {
                    AlarmHelper.stopNotificationService(getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });

        // The background is redrawn through WeatherAdHolder.backgroundListener.
        hideBgToggle.setOnCheckedChangeListener((button, isChecked) -> {
            if (syncingToggles) return;
            // The choice is stored before refreshBackground runs, so the redraw reads the new
            // value.
            if (isChecked) {
                PreferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", true, getActivity());
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", false, getActivity());
            }
            WeatherAdHolder.backgroundListener.refreshBackground();
        });

        // Acts only when the toggle and the stored flag disagree, which makes code-driven
        // setChecked calls that match storage do nothing.
        dailyNewsToggle.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                if (!WeatherNewsSettings.isWeatherNewsEnabled(getContext())) {
                    // Enabling news also asks MainActivity to show its overlay permission dialog,
                    // passing false.
                    WeatherNewsSettings.setWeatherNewsEnabled(getContext(), true);
                    ((MainActivity) getContext()).showOverlayPermissionDialog(false);
                }
            } else {
                if (WeatherNewsSettings.isWeatherNewsEnabled(getContext())) {
                    // When MainActivity's openSettings flag is set, the switch-off is applied
                    // without confirmation and the flag is cleared so the next switch-off asks
                    // again.
                    if (((MainActivity) getContext()).openSettings) {
                        WeatherNewsSettings.setWeatherNewsEnabled(getContext(), false);
                        // The toggle is already unchecked here, so this call does not re-enter the
                        // listener.
                        dailyNewsToggle.setChecked(false);
                        ((MainActivity) getContext()).openSettings = false;
                    } else {
                        showDailyNewsOffDialog();
                    }
                }
            }
        });
        updateFullVersionVisibility();
    }

    public void showDailyNewsOffDialog() {
        dailyNewsToggle.setChecked(true); // keep the toggle on until the user confirms
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .positiveText(R.string.txt_turn_off)
                .onPositive((dialog, which) -> {
                    // The flag is cleared before the toggle changes, so the re-entered listener
                    // sees news already disabled and does nothing. If Keep is chosen, the toggle
                    // simply stays on.
                    WeatherNewsSettings.setWeatherNewsEnabled(getContext(), false);
                    dailyNewsToggle.setChecked(false);
                })
                .negativeText(R.string.txt_keep)
                .build().show();
    }

    public void updateFullVersionVisibility() {
        // Hides the full version container only when FeatureFlags.FLAG_ONE is true. Otherwise its
        // layout visibility is left as it is.
        if (FeatureFlags.FLAG_ONE)
            fullVersionLayout.setVisibility(View.GONE);
    }

    private void startLockScreenService() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(intent);
        // Starts the lock screen service first, then asks for phone state permission only if it is
        // not yet granted.
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    private void showTurnOffLockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getContext().getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Confirming stops the service, stores false and notifies the lock listener. The
                // toggle was already unchecked by the user.
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                lockListener.onLockChanged(false, "LOCK_SETTINGS");
            }
        });

        builder.setNegativeButton(getContext().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Arms the one-shot flag so re-checking the toggle does not re-enter the enable
                // path or restart the service.
                ignoreToggleEvents = true;
                lockScreenToggle.setChecked(true);
            }
        });

        // Not cancelable, so one of the two buttons always runs and the toggle is never left
        // unchecked while the lock stays on.
        builder.setCancelable(false);
        builder.show();
    }

    private void showUnitSettingsDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any fragment already tagged "dialog" is removed in the same transaction, so at most one
        // such dialog is shown.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // The Handler posts to the calling (main) thread's looper. After 500 ms,
        // DialogFragment.show commits the prepared transaction.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UnitSettingsDialog.newInstance().show(ft, "dialog");
            }
        }, 500);
    }

    private void closeNavigationDrawer() {
        // drawerLayout and drawerView stay null until setup runs.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llHome:
                // selectItem already closes the drawer when drawerLayout is set, so this close
                // call repeats that.
                selectItem(1, true);
                closeNavigationDrawer();
                break;
            case R.id.llShare:
                closeNavigationDrawer();
                AppLinks.shareApp(getActivity());
                break;
            case R.id.llfeedback:
                closeNavigationDrawer();
                // The subject is the localized feedback title, a space,
                // WeatherAdHolder.mailSubjectPrefix and "45".
                String emailTitleFeedback = getString(R.string.feedback_mail_sub_str) + " " + WeatherAdHolder.mailSubjectPrefix + "45";
                String emailContentFeedback = getString(R.string.feedback_hint_str);
                EmailHelper.sendEmail(getContext(), WeatherAdHolder.feedbackEmail, emailTitleFeedback, emailContentFeedback);
                break;
            case R.id.ll_report_problem:
                closeNavigationDrawer();
                String emailTitleReport = getString(R.string.report_incorrect_st) + " " + WeatherAdHolder.mailSubjectPrefix + "45";
                String emailContentReport = getString(R.string.report_hint_str);
                EmailHelper.sendEmail(getContext(), WeatherAdHolder.feedbackEmail, emailTitleReport, emailContentReport);
                break;
            case R.id.llMoreApp:
                closeNavigationDrawer();
                AppLinks.openMoreApps(getContext());
                break;
            case R.id.llRate:
                closeNavigationDrawer();
                AppLinks.openAppPage(getContext());
                break;
            case R.id.llLocation:
                closeNavigationDrawer();
                // Locks the drawer closed before switching to position 0. Nothing in this class
                // unlocks it again.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.ll_get_full_version:
                closeNavigationDrawer();
                AppLinks.openFullVersion(getContext());
                break;
            case R.id.llWeatherRadar:
                closeNavigationDrawer();
                // The radar is opened only when the context is a MainActivity. Otherwise the click
                // just closes the drawer.
                if (getContext() instanceof MainActivity)
                    ((MainActivity) getContext()).openRadar();
                break;
            case R.id.ll_weather_widgets:
                closeNavigationDrawer();
                Intent intent = new Intent(getContext(), AppWidgetsGuideActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_unit_settings:
                closeNavigationDrawer();
                showUnitSettingsDialog();
                break;

        }
    }

    /**
     * Called by MainActivity's lock receiver when the lock screen has changed the lock or the
     * daily notification setting, which it has already applied.
     */
    public void refreshLockState() {
        // Tells the lock listener to ignore the change below, and resets the flag in case the
        // state was unchanged and the listener never ran.
        ignoreToggleEvents = true;
        lockScreenToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", getActivity())));
        ignoreToggleEvents = false;
        // Stops the notification listener from rescheduling alarms or rewriting the preference
        // while it shows the stored value.
        syncingToggles = true;
        notificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        syncingToggles = false;
    }

    public void setup(int fragmentId, DrawerLayout layout, final Toolbar toolbar) {
        // Looks the drawer view up in the activity by id and stores it in a static field that
        // closeNavigationDrawer and selectItem use.
        drawerView = getActivity().findViewById(fragmentId);
        drawerLayout = layout;

        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment has left its activity, when
                // getActivity could be null, so they stop early.
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Records the first open once, both in the field and in preferences, so later
                // opens skip the write.
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putBoolean("navigation_drawer_learned", true).apply();
                }
                getActivity().invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        // Deferred until the layout has run. It hides the toolbar's drawer indicator and syncs the
        // toggle with the current open or closed state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails early with a clear message when the host does not implement the callback
            // interface.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem skips the callback once the fragment is detached.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle consume the item first. This needs setup to have assigned the
        // static drawerToggle.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the position for onSaveInstanceState, closes the drawer only when instant is true
     * and a layout exists, then notifies the host if still attached.
     */
    public void selectItem(int position, boolean instant) {
        selectedPosition = position;
        if (drawerLayout != null && instant) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }

    }

    @Override
    public void onLockChanged(boolean status, String source) {
        // Arms the flag so the lock listener ignores this change. It is cleared right after in
        // case the state was unchanged and the listener never ran.
        ignoreToggleEvents = true;
        lockScreenToggle.setChecked(status);
        ignoreToggleEvents = false;
        // Keeps the source string given by the caller, for example "LOCK_SETTINGS".
        lockSource = source;
    }

    @Override
    public void onUnitChanged() {
        super.onUnitChanged();
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // If the stored value differs from the toggle, the listener runs. When remembering is on,
        // it writes the same value back and refreshes the widgets and the notification.
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Same as for temperature: re-reads KEY_FORMAT_TIME_12H and, on a change, lets the
        // listener re-store it and refresh.
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    /**
     * Implemented by the host activity and told which drawer position was chosen, 0 for location
     * and 1 for home in onClick.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
