/*
 * Shows a settings dialog for temperature unit, 12- or 24-hour time, date format, and wind-speed,
 * pressure and precipitation units. onCreateView inflates the layout, binds the views and fills
 * them from stored preferences. Tapping a row opens a single-choice MaterialDialog that changes
 * only an in-memory field and its label. Nothing is stored until Done, when saveSettings writes
 * every value, refreshes widgets, fires the shared callbacks held in WeatherAdHolder and closes
 * through the activity. The two booleans are stored as strings through PreferenceHelper; the other
 * values go through SharedPreference.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.custom;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.FeatureFlags;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AlarmHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AdHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.DateFormats;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.WeatherAdHolder;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Precipitation;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Pressure;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.WindSpeed;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UnitSettingsDialog extends DialogFragment implements View.OnClickListener {

    /**
     * These fields hold the pending choices. The toggles and picker callbacks change them, and
     * they reach storage only when Done runs saveSettings.
     */
    boolean fahrenheit = false;
    boolean use12HourTime = false;
    String dateFormat = "";
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";
    private View rootView, distanceRow, pressureRow, precipitationRow, dateRow, doneButton;
    private ToggleButton timeFormatToggle, temperatureToggle;
    private TextView dateFormatText, distanceText, pressureText, precipitationText, precipitationTitle;
    private Context context;
    /**
     * Each label list is built the first time its picker opens and is reused on later openings.
     */
    private List<String> windSpeedLabels, pressureLabels, precipitationLabels;

    public UnitSettingsDialog() {
    }

    /**
     * The arguments bundle is empty, so this is the same as the no-argument constructor plus an
     * empty bundle.
     */
    public static UnitSettingsDialog newInstance() {
        Bundle bundle = new Bundle();
        UnitSettingsDialog fragment = new UnitSettingsDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The hosting activity is captured here because bindViews and loadSettings, which run
        // later from onCreateView, read this field.
        this.context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        // bindViews must run before loadSettings, because loadSettings writes into the toggles and
        // text views assigned there. The toggle listeners attached in bindViews also fire on
        // loadSettings' setChecked calls, which keeps the fields equal to what is shown.
        bindViews();
        loadSettings();
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    private void bindViews() {
        temperatureToggle = rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format);
        dateFormatText = rootView.findViewById(R.id.tv_date_format);
        pressureText = rootView.findViewById(R.id.tv_pressure_format);
        precipitationText = rootView.findViewById(R.id.tv_precipitation_format);
        precipitationTitle = rootView.findViewById(R.id.tv_precipitation);
        distanceText = rootView.findViewById(R.id.tv_distance_format);
        distanceRow = rootView.findViewById(R.id.rl_distance_format);
        pressureRow = rootView.findViewById(R.id.rl_pressure_format);
        precipitationRow = rootView.findViewById(R.id.rl_precipitation_format);
        dateRow = rootView.findViewById(R.id.rl_date_format);
        doneButton = rootView.findViewById(R.id.btn_done);

        dateRow.setOnClickListener(this);
        distanceRow.setOnClickListener(this);
        pressureRow.setOnClickListener(this);
        precipitationRow.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // A checked temperature toggle means Fahrenheit. The field changes at once but is saved
        // only on Done.
        temperatureToggle.setOnCheckedChangeListener((v, isChecked) -> {
            fahrenheit = isChecked;
        });
        timeFormatToggle.setOnCheckedChangeListener((view, isChecked) -> {
            use12HourTime = isChecked;
        });

        // Every colon is removed from the string resource, so a title ending in ":" shows without
        // it.
        precipitationTitle.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":", ""));

        // The banner is attached only when ads are enabled and a shared bottom banner already
        // exists; otherwise the container stays as inflated.
        if (FeatureFlags.SHOW_ADS) {
            if (WeatherAdHolder.bottomBanner != null)
                AdHelper.attachAdView(rootView.findViewById(R.id.ll_banner_dialog), WeatherAdHolder.bottomBanner);
        }
    }

    private void loadSettings() {
        // Boolean.parseBoolean gives true only for "true", ignoring case. A missing key or any
        // other text therefore reads as false, meaning 24-hour time and Celsius.
        use12HourTime = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        // An empty default and the "SYSTEM_DATE_FORMAT" marker both mean follow the system format.
        dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());

        timeFormatToggle.setChecked(use12HourTime);
        temperatureToggle.setChecked(fahrenheit);
        // For a stored pattern, the label shows today's date rendered in that pattern, not the
        // pattern text itself.
        dateFormatText.setText(dateFormat.isEmpty() ||
                dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")
                ? context.getString(R.string.lbl_system)
                : UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        distanceText.setText(AppUtils.getDisplayName(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureText.setText(AppUtils.getDisplayName(context, Pressure.valueOf(pressureUnit)));
        precipitationText.setText(AppUtils.getDisplayName(context, Precipitation.valueOf(precipitationUnit)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // copyFrom keeps the window's current attributes, so only these three change: full width,
        // height fitted to content, and centred.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getDialog().getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(layoutParams);
    }

    /**
     * Each value is written before its callback fires, so the callback reads the new value.
     */
    private void saveSettings() {

        PreferenceHelper.saveStringSPR(
                "KEY_FAHRENHEIT_TEMPERATURE",
                String.valueOf(fahrenheit), getActivity());

        // Widgets are refreshed after the temperature value and again after the time format, so
        // each change is redrawn.
        AppUtils.refreshWidgets(getContext());
        WeatherAdHolder.temperatureCallback.onSettingChanged();

        PreferenceHelper.saveStringSPR(
                "KEY_FORMAT_TIME_12H",
                String.valueOf(use12HourTime), getActivity());
        AppUtils.refreshWidgets(getContext());
        WeatherAdHolder.dateTimeCallback.onTimeFormatChanged();

        // The notification service is restarted only when the ongoing-notification flag, also
        // stored as a string, parses as true.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())))
            AlarmHelper.startNotificationService(getActivity());

        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        WeatherAdHolder.dateTimeCallback.onSettingChanged();

        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        WeatherAdHolder.windSpeedCallback.onSettingChanged();
        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        WeatherAdHolder.pressureCallback.onSettingChanged();

        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        WeatherAdHolder.precipitationCallback.onSettingChanged();

        // The dialog is closed through the host activity's back handling rather than by dismissing
        // the fragment directly.
        getActivity().onBackPressed();
    }

    private String getSystemDateFormat() {
        // The system setting can be empty or missing; TextUtils.isEmpty covers both cases and
        // falls back to the locale's medium date format.
        String pattern = Settings.System.getString(getContext().getContentResolver(), Settings.System.DATE_FORMAT);
        java.text.DateFormat dateFormatter;
        if (TextUtils.isEmpty(pattern)) {
            dateFormatter = DateFormat.getMediumDateFormat(getContext().getApplicationContext());  //Default date format, it depends on user's phone region
        } else {
            dateFormatter = new SimpleDateFormat(pattern);
        }
        // Returns today's date as text rendered in the system format, not the pattern itself.
        return dateFormatter.format(System.currentTimeMillis()).trim();
    }

    private void showDateFormatDialog() {
        List<String> list = new ArrayList<>();

        // Item 0 is the system entry. Items 1 to n follow PATTERNS in order, each shown as today's
        // date in that pattern followed by the pattern in parentheses.
        list.add(getSystemDateFormat() + " (" + getContext().getString(R.string.lbl_system) + ")");
        for (int i = 0; i < DateFormats.PATTERNS.length; i++)
            list.add(UtilsLib.getDateTime(System.currentTimeMillis(), DateFormats.PATTERNS[i])
                    + " (" + DateFormats.PATTERNS[i] + ")");

        int currentSortPosition = 0;
        // The list is shifted by one, so a stored value equal to PATTERNS[2] preselects item 3. An
        // empty value, "SYSTEM_DATE_FORMAT" or any value not in PATTERNS leaves item 0 selected.
        for (int i = 0; i < DateFormats.PATTERNS.length; i++)
            if (dateFormat.equals(DateFormats.PATTERNS[i])) currentSortPosition = i + 1;

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_date_format)
                .items(list)
                .itemsCallbackSingleChoice(currentSortPosition, (dialog, itemView, which, text) -> {
                    // which is the list index, so which - 1 maps back into PATTERNS. Choosing the
                    // system item stores the "SYSTEM_DATE_FORMAT" marker, which loadSettings
                    // treats the same as an empty value.
                    if (which == 0) {
                        dateFormat = "SYSTEM_DATE_FORMAT";
                        dateFormatText.setText(getContext().getString(R.string.lbl_system));
                    } else {
                        dateFormat = DateFormats.PATTERNS[which - 1];
                        dateFormatText.setText(
                                UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
                    }
                    // Returning true lets MaterialDialogs accept the chosen item.
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private void showWindSpeedDialog() {
        if (windSpeedLabels == null) windSpeedLabels = WindSpeed.getList(context);
        // The preselected row is the stored unit's position in WindSpeed.values(); it stays 0 if
        // nothing matches.
        int currentSortPosition = 0;
        for (int i = 0; i < WindSpeed.values().length; i++)
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString()))
                currentSortPosition = i;

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedLabels)
                .itemsCallbackSingleChoice(currentSortPosition, (dialog, itemView, which, text) -> {

                    // Row indexes map to units in this fixed order: 0 Mph, 1 Kmh, 2 Ms, 3 Knot, 4
                    // Fts. Any other index leaves the unit unchanged, and reordering the labels
                    // from WindSpeed.getList means changing these branches too.
                    if (which == 0) {
                        windSpeedUnit = WindSpeed.Mph.toString();
                        distanceText.setText(AppUtils.getDisplayName(context, WindSpeed.Mph));
                    } else if (which == 1) {
                        windSpeedUnit = WindSpeed.Kmh.toString();
                        distanceText.setText(AppUtils.getDisplayName(context, WindSpeed.Kmh));
                    } else if (which == 2) {
                        windSpeedUnit = WindSpeed.Ms.toString();
                        distanceText.setText(AppUtils.getDisplayName(context, WindSpeed.Ms));
                    } else if (which == 3) {
                        windSpeedUnit = WindSpeed.Knot.toString();
                        distanceText.setText(AppUtils.getDisplayName(context, WindSpeed.Knot));
                    } else if (which == 4) {
                        windSpeedUnit = WindSpeed.Fts.toString();
                        distanceText.setText(AppUtils.getDisplayName(context, WindSpeed.Fts));
                    }

                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private void showPressureDialog() {
        if (pressureLabels == null) pressureLabels = Pressure.getList(context);
        // The preselected row is the stored unit's index in Pressure.values(), defaulting to 0.
        int currentSortPosition = 0;
        for (int i = 0; i < Pressure.values().length; i++)
            if (pressureUnit.equals(Pressure.values()[i].toString()))
                currentSortPosition = i;

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_unit)
                .items(pressureLabels)
                .itemsCallbackSingleChoice(currentSortPosition, (dialog, itemView, which, text) -> {

                    // Row indexes map to pressure units as 0 mmHg, 1 inHg, 2 hPa, 3 mbar; any
                    // other index changes nothing.
                    if (which == 0) {
                        pressureUnit = Pressure.mmHg.toString();
                        pressureText.setText(AppUtils.getDisplayName(context, Pressure.mmHg));
                    } else if (which == 1) {
                        pressureUnit = Pressure.inHg.toString();
                        pressureText.setText(AppUtils.getDisplayName(context, Pressure.inHg));
                    } else if (which == 2) {
                        pressureUnit = Pressure.hPa.toString();
                        pressureText.setText(AppUtils.getDisplayName(context, Pressure.hPa));
                    } else if (which == 3) {
                        pressureUnit = Pressure.mbar.toString();
                        pressureText.setText(AppUtils.getDisplayName(context, Pressure.mbar));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private void showPrecipitationDialog() {
        if (precipitationLabels == null) precipitationLabels = Precipitation.getList(context);
        int currentSortPosition = 0;
        for (int i = 0; i < Precipitation.values().length; i++)
            if (precipitationUnit.equals(Precipitation.values()[i].toString()))
                currentSortPosition = i;

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_unit)
                .items(precipitationLabels)
                .itemsCallbackSingleChoice(currentSortPosition, (dialog, itemView, which, text) -> {
                    // Only two rows are handled, 0 for mm and 1 for in; any other index changes
                    // nothing.
                    if (which == 0) {
                        precipitationUnit = Precipitation.mm.toString();
                        precipitationText.setText(AppUtils.getDisplayName(context, Precipitation.mm));
                    } else if (which == 1) {
                        precipitationUnit = Precipitation.in.toString();
                        precipitationText.setText(AppUtils.getDisplayName(context, Precipitation.in));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    @Override
    public void onClick(View v) {
        // Done saves and closes the dialog, each row opens its own picker, and any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.btn_done:
                saveSettings();
                break;
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;
            case R.id.rl_pressure_format:
                showPressureDialog();
                break;
            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;
            default:
                break;
        }
    }
}
