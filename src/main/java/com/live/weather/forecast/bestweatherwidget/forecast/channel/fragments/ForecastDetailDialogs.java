/*
 * Builds and shows three weather popups: current conditions, a detail card for the current
 * reading, and one daily or hourly forecast entry. Each show method inflates its layout only on
 * its first call and keeps the root view and its child views in fields. Later calls fill those
 * same views again, detach the root from any earlier parent and put it into a new Dialog.
 * Temperatures are shown as stored when isFahrenheit is true and otherwise go through
 * AppUtils.fahrenheitToCelsius. Wind, pressure and precipitation units come from SharedPreference
 * keys, and the clock style comes from is12HourFormat.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.DateFormatter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Precipitation;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Pressure;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.WindSpeed;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.Currently;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataDay;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.DataHour;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.DecimalFormat;

/**
 * Holds UI state. Each instance keeps one inflated view tree per dialog kind, so it must be used
 * from the UI thread that owns those views, and later calls reuse views inflated with the first
 * call's context.
 */
public class ForecastDetailDialogs {

    /**
     * Child views of the weather detail card. They are looked up once, when detailView is first
     * inflated in showWeatherDetailDialog.
     */
    private TextView tvSunset;
    private TextView tvPressure;
    private TextView tvCloudCover;
    private TextView tvDewPoint;
    private TextView tvSunrise;
    private TextView apparentTemperatureTextView;
    private TextView precipitationTextView;
    private TextView chanceOfRainTextView;
    private TextView tvMoonPhases;
    private TextView humidityTextView;
    private TextView tvUvIndex;
    private ImageView weatherIcon;
    private ImageView ivMoonPhases;
    private ImageView ivClose;
    /**
     * Null until showWeatherDetailDialog first runs; after that the same tree is reused by every
     * later call on this instance.
     */
    private View detailView;

    /**
     * Child views of the current conditions popup, bound once in showCurrentlyDialog.
     */
    private TextView tvDate;
    private TextView tvHour;
    private TextView tvTypeTemperature;
    private TextView tvTemperature;
    private TextView tvSummary;
    private ImageView ivItem;
    private TextView tvMaxTemperature;
    private TextView tvMinTemperature;
    private TextView tvWind;
    private TextView tvRainProbability;
    private ImageView ivCloseCurrently;
    private View rlDialogContainer;
    /**
     * Root of the current conditions layout, cached after the first inflate so later calls only
     * refill and re-attach it.
     */
    private View currentlyView;

    /**
     * Fills the cached current conditions view from currently, takes the day's min and max from
     * dataDay, and shows it in a new full-width Dialog. Every step after the inflate runs inside
     * one try, so a null summary, a null dataDay or any other runtime failure prints a stack trace
     * and no dialog appears. tzOffset is passed straight to DateFormatter for each date and time
     * string.
     */
    public void showCurrentlyDialog(final Context context, Currently currently, int tzOffset, DataDay dataDay) {
        if (currentlyView == null) {
            // The root is passed null because a Dialog becomes the parent later, in
            // setContentView.
            currentlyView = LayoutInflater.from(context).inflate(R.layout.dialog_detail_currently, null);
            tvDate = currentlyView.findViewById(R.id.tvDate);
            tvHour = currentlyView.findViewById(R.id.tvHour);
            tvTemperature = currentlyView.findViewById(R.id.tvTemperature);
            tvTypeTemperature = currentlyView.findViewById(R.id.tvTypeTemperature);
            tvMaxTemperature = currentlyView.findViewById(R.id.tvMaxTemperature);
            tvMinTemperature = currentlyView.findViewById(R.id.tvMinTemperature);
            tvRainProbability = currentlyView.findViewById(R.id.tv_rain_probability);
            tvWind = currentlyView.findViewById(R.id.tvWind);
            tvSummary = currentlyView.findViewById(R.id.tvSummary);
            ivItem = currentlyView.findViewById(R.id.iv_summary);
            ivCloseCurrently = currentlyView.findViewById(R.id.iv_close_dialog);
            rlDialogContainer = currentlyView.findViewById(R.id.rl_dialog_container);
        }

        try {
            // A View can only have one parent, and setContentView would throw if the cached view
            // were still inside the previous dialog's content frame. Removing all views from that
            // parent frees it for reuse.
            if (currentlyView.getParent() != null)
                ((ViewGroup) currentlyView.getParent()).removeAllViews();

            // The icon comes from the reading's icon code, but a summary containing "Humid"
            // overrides it with the humidity drawable. The match is case-sensitive, so "humid" in
            // lower case keeps the mapped icon.
            int icon = AppUtils.getWeatherIconRes(currently.getIcon());
            if (currently.getSummary().contains("Humid"))
                icon = R.drawable.humidity;
            ivItem.setImageResource(icon);

            // getTime holds seconds. Multiplying by 1000L turns it into milliseconds in long
            // arithmetic before formatting with the offset. The date pattern gives an abbreviated
            // weekday, a dot, then month/day/year.
            String date = DateFormatter.formatPattern(currently.getTime() * 1000L, tzOffset, "EEE.MM/dd/yyyy");
            tvDate.setText(date);
            String hour = DateFormatter.formatPattern(currently.getTime() * 1000L, tzOffset, "HH:mm");
            tvHour.setText(hour);
            tvSummary.setText(AppUtils.formatSummary(currently.getSummary(), context));

            // The stored temperature is shown as is in Fahrenheit mode and converted in Celsius
            // mode. Both branches round with Math.round, so 71.5 shows as 72. The unit letter view
            // is set to match.
            if (isFahrenheit(context)) {
                tvTemperature.setText(Math.round(currently.getTemperature()) + "");
                tvMinTemperature.setText(Math.round(dataDay.getTemperatureMin()) + "");
                tvMaxTemperature.setText(Math.round(dataDay.getTemperatureMax()) + "");
                tvTypeTemperature.setText("F");
            } else {
                if (Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    tvTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                } else {
                    tvTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                }
                tvMinTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                tvMaxTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
                tvTypeTemperature.setText("C");

            }
            // The result has the form "(label) NN%". When isPrecipTypeNone says there is no type,
            // the builder starts with a space, and the final trim removes it. For example,
            // probability "0.25" with no type gives " 25%" and shows "25%".
            StringBuilder builder = new StringBuilder();
            if (!AppUtils.isPrecipTypeNone(context, currently.getPrecipType()))
                builder.append("(").append(AppUtils.getPrecipTypeLabel(context, currently.getPrecipType())).append(")");
            try {
                // The probability arrives as text. A null value is treated as "0", and text that
                // Float.parseFloat rejects is caught below and shown as 0. The cast to int
                // truncates rather than rounds the percentage.
                String probability = currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability();
                int chance = (int) (Float.parseFloat(probability) * 100);
                builder.append(" ").append(chance);
            } catch (NumberFormatException e) {
                builder.append(" ").append("0");
            }
            builder.append("%");
            tvRainProbability.setText(builder.toString().trim());

            StringBuilder windSpeed = new StringBuilder();
            // The wind unit preference defaults to Kmh when unset. Each branch compares the stored
            // text with a WindSpeed constant's toString. Any value matching none of the four named
            // units falls to the last branch, which shows the raw speed with the distance_mi
            // label.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                windSpeed.append(String.valueOf(Math.round(AppUtils.toKmh(currently.getWindSpeed()))));
                windSpeed.append(" ").append(context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                windSpeed.append(String.valueOf(Math.round(AppUtils.toMs(currently.getWindSpeed()))));
                windSpeed.append(" ").append(context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                windSpeed.append(String.valueOf(Math.round(AppUtils.toKnots(currently.getWindSpeed()))));
                windSpeed.append(" ").append(context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                windSpeed.append(String.valueOf(Math.round(AppUtils.toFts(currently.getWindSpeed()))));
                windSpeed.append(" ").append(context.getString(R.string.distance_fts));
            } else {
                windSpeed.append(String.valueOf(Math.round(currently.getWindSpeed())));
                windSpeed.append(" ").append(context.getString(R.string.distance_mi));
            }
            // tvWind shows the speed built above followed by the bearing text.
            windSpeed.append(", ").append(AppUtils.getWindDirection(currently.getWindBearing(), context));
            tvWind.setText(windSpeed.toString());

            // A fresh Dialog is built on every call, while the content view is the cached one.
            // requestWindowFeature has to run before setContentView, because Android rejects
            // feature requests once content has been added.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(currentlyView);
            dialog.show();
            // The current window attributes are copied first, so only width, height and gravity
            // change. The dialog then spans the screen width, is as tall as its content, and sits
            // centred.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);
            // The listener is replaced on every call, so the cached close button always dismisses
            // the dialog created by this call rather than an earlier one.
            ivCloseCurrently.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the cached detail card from currentEntity, takes sunrise, sunset and moon phase from
     * the first daily entry of result, and shows the card in a new full-width Dialog. Any
     * exception inside the try, for example an empty daily list or a moon phase that does not
     * parse, is logged through DebugLog and no dialog is shown.
     */
    public void showWeatherDetailDialog(Context context, WeatherEntity result, Currently currentEntity, int tzOffset) {
        if (detailView == null) {
            detailView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail, null);
            humidityTextView = (TextView) detailView.findViewById(R.id.tvHumidity);
            chanceOfRainTextView = (TextView) detailView.findViewById(R.id.tv_chance_of_rain);
            precipitationTextView = (TextView) detailView.findViewById(R.id.tvPrecipitation);
            apparentTemperatureTextView = (TextView) detailView.findViewById(R.id.tvWillHome);

            tvSunrise = (TextView) detailView.findViewById(R.id.tvSunrise);
            tvDewPoint = (TextView) detailView.findViewById(R.id.tvDewPoint);
            tvCloudCover = (TextView) detailView.findViewById(R.id.tvCloudCover);
            tvUvIndex = (TextView) detailView.findViewById(R.id.tv_uv_index);
            tvPressure = (TextView) detailView.findViewById(R.id.tvPressure);
            tvSunset = (TextView) detailView.findViewById(R.id.tvSunset);
            tvMoonPhases = (TextView) detailView.findViewById(R.id.tv_moon_phases);
            weatherIcon = (ImageView) detailView.findViewById(R.id.ivWeatherHome);
            ivMoonPhases = (ImageView) detailView.findViewById(R.id.iv_moon_phases);
            ivClose = (ImageView) detailView.findViewById(R.id.iv_close_dialog);
        }


        try {
            // Detaches the cached card from the previous dialog's content frame so that
            // setContentView below can adopt it.
            if (detailView.getParent() != null)
                ((ViewGroup) detailView.getParent()).removeAllViews();

            int icon = AppUtils.getWeatherIconRes(currentEntity.getIcon());
            if (currentEntity.getSummary().contains("Humid"))
                icon = R.drawable.humidity;

            // Cloud cover and humidity are scaled by 100 and rounded for a percentage, so 0.374
            // shows as "37%".
            tvCloudCover.setText(String.valueOf(Math.round(currentEntity.getCloudCover() * 100)) + "%");
            weatherIcon.setImageResource(icon);
            humidityTextView.setText(String.valueOf(Math.round(currentEntity.getHumidity() * 100)) + "%");
            // Dew point and feels-like temperature follow the same Fahrenheit-or-convert rule as
            // the main temperature, and no unit letter is written here.
            if (isFahrenheit(context)) {
                tvDewPoint.setText(String.valueOf(Math.round(currentEntity.getDewPoint())));
                apparentTemperatureTextView.setText(String.valueOf(Math.round(currentEntity.getApparentTemperature())));
            } else {
                tvDewPoint.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(currentEntity.getDewPoint()))));
                apparentTemperatureTextView.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(currentEntity.getApparentTemperature()))));
            }

            // The pattern always prints at least one integer digit and up to six fraction digits,
            // dropping trailing zeros. So 0.0123 prints "0.0123" and 2.0 prints "2".
            DecimalFormat decimalFormat = new DecimalFormat("#0.######");
            // The precipitation unit defaults to mm. Only the mm setting converts with
            // toMillimetres; any other stored value shows the raw intensity with the inch label.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                precipitationTextView.setText(decimalFormat.format(AppUtils.toMillimetres(currentEntity.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
            } else {
                precipitationTextView.setText(decimalFormat.format(currentEntity.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // The pressure unit defaults to mbar. mmHg and inHg are converted from the stored
            // value and then rounded. hPa and the final branch, which covers mbar and any unknown
            // value, show the same rounded raw number and differ only in the label.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                tvPressure.setText(String.valueOf(Math.round(AppUtils.hpaToMmHg(currentEntity.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                tvPressure.setText(String.valueOf(Math.round(AppUtils.hpaToInHg(currentEntity.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                tvPressure.setText(String.valueOf(Math.round(currentEntity.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                tvPressure.setText(String.valueOf(Math.round(currentEntity.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            StringBuilder uvIndexBuilder = new StringBuilder();
            // The number shown is truncated by the int cast, while the label is looked up from the
            // full value. For example, 5.7 displays as "5 (" plus whatever getUvIndexLabel returns
            // for 5.7, then ")".
            uvIndexBuilder.append((int) currentEntity.getUvIndex()).append(" ");
            uvIndexBuilder.append("(").append(AppUtils.getUvIndexLabel(context, currentEntity.getUvIndex())).append(")");
            tvUvIndex.setText(uvIndexBuilder.toString());

            // Builds the precipitation chance the same way as in showCurrentlyDialog: an optional
            // bracketed type, then the truncated percentage, then a trim.
            StringBuilder builder = new StringBuilder();
            if (!AppUtils.isPrecipTypeNone(context, currentEntity.getPrecipType())) {
                builder.append("(").append(AppUtils.getPrecipTypeLabel(context, currentEntity.getPrecipType())).append(")");
            }
            try {
                String probability = currentEntity.getPrecipProbability() == null ? "0" : currentEntity.getPrecipProbability();
                int chance = (int) (Float.parseFloat(probability) * 100);
                builder.append(" ").append(chance);
            } catch (NumberFormatException e) {
                builder.append(" ").append("0");
            }
            builder.append("%");
            chanceOfRainTextView.setText(builder.toString().trim());
            // 24-hour mode prints 13:05 as "13:05", while 12-hour mode prints it as "01:05"
            // followed by the locale's AM/PM marker. Only index 0 of the daily list is read, so
            // that list must hold at least one entry.
            if (!is12HourFormat(context)) {
                tvSunrise.setText(DateFormatter.formatPattern(result.getDaily().getData().get(0).getSunriseTime() * 1000L, tzOffset, "HH:mm"));
                tvSunset.setText(DateFormatter.formatPattern(result.getDaily().getData().get(0).getSunsetTime() * 1000L, tzOffset, "HH:mm"));
            } else {
                tvSunrise.setText(DateFormatter.formatPattern(result.getDaily().getData().get(0).getSunriseTime() * 1000L, tzOffset, "hh:mm a"));
                tvSunset.setText(DateFormatter.formatPattern(result.getDaily().getData().get(0).getSunsetTime() * 1000L, tzOffset, "hh:mm a"));
            }

            // The moon phase is stored as text and parsed to a double for both the name and the
            // icon. A null or non-numeric value throws here, the outer catch logs it, and the
            // dialog is never created.
            tvMoonPhases.setText(AppUtils.getMoonPhaseName(Double.parseDouble(result.getDaily().getData().get(0).getMoonPhase()), context));
            ivMoonPhases.setImageResource(AppUtils.getMoonPhaseIcon(Double.parseDouble(result.getDaily().getData().get(0).getMoonPhase())));

            // Same dialog setup as in showCurrentlyDialog: a new untitled Dialog around the cached
            // view, then full width, wrapped height and centred gravity applied after show.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(detailView);
            dialog.show();
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);
            // Rebinds the close button to this call's dialog, since the button belongs to the
            // reused view tree.
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Views of the forecast item dialog. They have package-private access and are bound once, on
     * the first inflate in showDetailItemDialog.
     */
    TextView tvSummaryItem;
    TextView tvTimeHour;
    TextView tvDateHourly;
    TextView tvDailyHumidity;
    TextView tvDailyRainChance;
    TextView tvDailyPrecipitation;
    TextView tvDailyWidSpeed;
    TextView tvDailyWillChill;
    TextView tvDailyDewPoint;
    TextView tvDailyCloudCover;
    TextView tvDailyPressure;
    TextView tvWeatherTypeDialog;
    TextView tvItemTemperature;
    TextView tvItemMinTemperature;
    TextView tvItemMaxTemperature;
    TextView tvWindDrect;
    TextView tvOzone;
    TextView tvDay;
    TextView tvItemUvIndex;
    TextView tvItemSunrise;
    TextView tvItemSunset;
    TextView tvItemMoonPhases;
    ImageView ivItemWeatherType;
    LinearLayout llTemperature;
    LinearLayout llMinMaxTemperature;
    View ivItemClose;
    /**
     * Cached root of the forecast item layout. It is shared by daily and hourly calls, so each
     * branch resets the visibility of every view it toggles.
     */
    View dialogItemView;

    /**
     * Shows one forecast entry. dailyData takes precedence, and hourlyDataEntity is used only when
     * dailyData is null. With both null, no branch runs: the dialog shows the default cloudy icon
     * and whatever text the cached views last held. Unlike the other two methods, this one has no
     * surrounding try, so a parse failure or null value here propagates to the caller. timeZone is
     * used only by the daily branch and moonPhase only by the hourly one.
     */
    public void showDetailItemDialog(Context context, DataDay dailyData, DataHour hourlyDataEntity,
                                     int tzOffset, String timeZone, String moonPhase) {
        if (dialogItemView == null) {
            dialogItemView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail_item, null);
            tvSummaryItem = (TextView) dialogItemView.findViewById(R.id.tv_summary_item);
            tvTimeHour = (TextView) dialogItemView.findViewById(R.id.tvTimeHour);
            tvDateHourly = (TextView) dialogItemView.findViewById(R.id.tvDateHourly);
            tvDailyHumidity = (TextView) dialogItemView.findViewById(R.id.tvHumidity);
            tvDailyRainChance = (TextView) dialogItemView.findViewById(R.id.tv_chance_of_rain);
            tvDailyPrecipitation = (TextView) dialogItemView.findViewById(R.id.tvPrecipitation);
            tvDailyWidSpeed = (TextView) dialogItemView.findViewById(R.id.tvWidSpeed);
            tvDailyWillChill = (TextView) dialogItemView.findViewById(R.id.tvWillChill);
            tvDailyDewPoint = (TextView) dialogItemView.findViewById(R.id.tvDewPoint);
            tvDailyCloudCover = (TextView) dialogItemView.findViewById(R.id.tvCloudCover);
            tvDailyPressure = (TextView) dialogItemView.findViewById(R.id.tvPressure);
            ivItemWeatherType = (ImageView) dialogItemView.findViewById(R.id.ivWeather);
            tvItemTemperature = (TextView) dialogItemView.findViewById(R.id.tvTemperature);
            tvItemMinTemperature = (TextView) dialogItemView.findViewById(R.id.tvMinTemperature);
            tvItemMaxTemperature = (TextView) dialogItemView.findViewById(R.id.tvMaxTemperature);
            tvWindDrect = (TextView) dialogItemView.findViewById(R.id.tvWindDrect);
            tvDay = (TextView) dialogItemView.findViewById(R.id.tvDay);
            tvWeatherTypeDialog = (TextView) dialogItemView.findViewById(R.id.tvTypeTemperature);
            llTemperature = (LinearLayout) dialogItemView.findViewById(R.id.llTemperature);
            llMinMaxTemperature = (LinearLayout) dialogItemView.findViewById(R.id.llMinMaxTemperature);
            tvOzone = (TextView) dialogItemView.findViewById(R.id.tv_ozone);
            tvItemUvIndex = (TextView) dialogItemView.findViewById(R.id.tv_uv_index);
            tvItemSunrise = (TextView) dialogItemView.findViewById(R.id.tv_sunrise);
            tvItemSunset = (TextView) dialogItemView.findViewById(R.id.tv_sunset);
            tvItemMoonPhases = (TextView) dialogItemView.findViewById(R.id.tv_moon_phases);
            ivItemClose = dialogItemView.findViewById(R.id.iv_close_dialog);
        }
        // Uses up to five fraction digits for precipitation in this dialog, one fewer than the
        // detail card.
        DecimalFormat format = new DecimalFormat("#0.#####");
        // Stays as the shown icon only when neither dailyData nor hourlyDataEntity is given.
        int icon = R.drawable.ic_cloudy_max;
        if (dailyData != null) {
            // Daily mode shows sunrise, sunset, the day line and the min/max block, and hides the
            // single-temperature block. The hourly branch reverses each of these so no layout
            // state carries over from the previous call.
            dialogItemView.findViewById(R.id.ll_sunrise).setVisibility(View.VISIBLE);
            dialogItemView.findViewById(R.id.ll_sunset).setVisibility(View.VISIBLE);
            tvDay.setVisibility(View.VISIBLE);
            llTemperature.setVisibility(View.GONE);
            llMinMaxTemperature.setVisibility(View.VISIBLE);
            if (isFahrenheit(context)) {
                // In daily mode the feels-like view shows the day's maximum apparent temperature.
                // Each value is converted together with min and max when Celsius is selected.
                tvDailyWillChill.setText(String.valueOf(Math.round(dailyData.getApparentTemperatureMax())));
                tvDailyDewPoint.setText(String.valueOf(Math.round(dailyData.getDewPoint())));
                tvItemMaxTemperature.setText(String.valueOf(Math.round(dailyData.getTemperatureMax())));
                tvItemMinTemperature.setText(String.valueOf(Math.round(dailyData.getTemperatureMin())));
            } else {
                tvDailyWillChill.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(dailyData.getApparentTemperatureMax()))));
                tvDailyDewPoint.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(dailyData.getDewPoint()))));
                tvItemMaxTemperature.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(dailyData.getTemperatureMax()))));
                tvItemMinTemperature.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(dailyData.getTemperatureMin()))));
            }

            // Unit selection for precipitation, pressure and wind uses the same defaults and
            // fall-through branches as the other two methods.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                tvDailyPrecipitation.setText(format.format(AppUtils.toMillimetres(dailyData.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
            } else {
                tvDailyPrecipitation.setText(format.format(dailyData.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                tvDailyPressure.setText(String.valueOf(Math.round(AppUtils.hpaToMmHg(dailyData.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                tvDailyPressure.setText(String.valueOf(Math.round(AppUtils.hpaToInHg(dailyData.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                tvDailyPressure.setText(String.valueOf(Math.round(dailyData.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                tvDailyPressure.setText(String.valueOf(Math.round(dailyData.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                tvDailyWidSpeed.setText(Math.round(AppUtils.toKmh(dailyData.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                tvDailyWidSpeed.setText(Math.round(AppUtils.toMs(dailyData.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                tvDailyWidSpeed.setText(Math.round(AppUtils.toKnots(dailyData.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                tvDailyWidSpeed.setText(Math.round(AppUtils.toFts(dailyData.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                tvDailyWidSpeed.setText(Math.round(dailyData.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            StringBuilder uvIndexBuilder = new StringBuilder();
            uvIndexBuilder.append((int) dailyData.getUvIndex()).append(" ");
            uvIndexBuilder.append("(").append(AppUtils.getUvIndexLabel(context, dailyData.getUvIndex())).append(")");
            tvItemUvIndex.setText(uvIndexBuilder.toString());

            // Daily cloud cover and humidity put a space before "%", so 0.4 shows "40 %".
            tvDailyCloudCover.setText(Math.round(dailyData.getCloudCover() * 100) + " %");
            // This call gets the time in seconds plus the timeZone name. The other formatting
            // calls get milliseconds plus tzOffset.
            String datetime = AppUtils.formatDayName(dailyData.getTime(), timeZone, context);
            tvSummaryItem.setText(AppUtils.formatSummary(dailyData.getSummary(), context));
            // The day view stays visible in daily mode, but its text is cleared; the date text
            // goes into tvDateHourly instead.
            tvDay.setText("");
            tvDateHourly.setText(datetime);
            // The time line here takes its pattern from AppUtils.getTimePattern rather than from
            // is12HourFormat, which the sunrise and sunset views below use.
            String hour = DateFormatter.formatPattern(dailyData.getTime() * 1000L, tzOffset, AppUtils.getTimePattern(context));
            tvTimeHour.setText(hour);
            tvDailyHumidity.setText(String.valueOf(Math.round(dailyData.getHumidity() * 100)) + " %");

            // Hidden here with its enclosing llTemperature. The hourly branch shows both again.
            tvItemTemperature.setVisibility(View.GONE);

            if (!is12HourFormat(context)) {
                // Sunrise and sunset come from the daily entry itself, formatted in the same two
                // clock styles as in the detail card.
                tvItemSunrise.setText(DateFormatter.formatPattern(dailyData.getSunriseTime() * 1000L, tzOffset, "HH:mm"));
                tvItemSunset.setText(DateFormatter.formatPattern(dailyData.getSunsetTime() * 1000L, tzOffset, "HH:mm"));
            } else {
                tvItemSunrise.setText(DateFormatter.formatPattern(dailyData.getSunriseTime() * 1000L, tzOffset, "hh:mm a"));
                tvItemSunset.setText(DateFormatter.formatPattern(dailyData.getSunsetTime() * 1000L, tzOffset, "hh:mm a"));
            }

            tvWindDrect.setText(AppUtils.getWindDirection(dailyData.getWindBearing(), context));

            // Parses the daily entry's moon phase text. A null or non-numeric value throws out of
            // the method before any dialog is built.
            tvItemMoonPhases.setText(AppUtils.getMoonPhaseName(Double.parseDouble(dailyData.getMoonPhase()), context));

            // The chance text is built as in the other dialogs: an optional bracketed type, a
            // truncated percentage, and a trim of the leading space.
            StringBuilder builder = new StringBuilder();
            if (!AppUtils.isPrecipTypeNone(context, dailyData.getPrecipType())) {
                builder.append("(").append(AppUtils.getPrecipTypeLabel(context, dailyData.getPrecipType())).append(")");
            }
            try {
                String probability = dailyData.getPrecipProbability() == null ? "0" : dailyData.getPrecipProbability();
                int chance = (int) (Float.parseFloat(probability) * 100);
                builder.append(" ").append(chance);
            } catch (NumberFormatException e) {
                builder.append(" ").append("0");
            }
            builder.append("%");
            tvDailyRainChance.setText(builder.toString().trim());
            // Ozone is appended as the entry returns it, followed by the Dobson unit label, with
            // no rounding.
            tvOzone.setText(dailyData.getOzone() + " " + context.getString(R.string.unit_dobson));
            // The icon is resolved last in each branch and is applied after the if/else, so both
            // branches share one setImageResource call.
            icon = AppUtils.getWeatherIconRes(dailyData.getIcon());
            if (dailyData.getSummary().contains("Humid"))
                icon = R.drawable.humidity;
        } else if (hourlyDataEntity != null) {
            // Hourly mode hides sunrise, sunset and the day line, and shows the single temperature
            // with its own unit letter instead of the min/max block.
            dialogItemView.findViewById(R.id.ll_sunrise).setVisibility(View.GONE);
            dialogItemView.findViewById(R.id.ll_sunset).setVisibility(View.GONE);
            tvDay.setVisibility(View.GONE);
            llTemperature.setVisibility(View.VISIBLE);
            tvItemTemperature.setVisibility(View.VISIBLE);
            llMinMaxTemperature.setVisibility(View.GONE);

            // The hourly dew point, feels-like and temperature are all converted together when
            // Celsius is selected, and the unit letter view is set to F or C to match.
            if (isFahrenheit(context)) {
                tvDailyDewPoint.setText(String.valueOf(Math.round(hourlyDataEntity.getDewPoint())));
                tvDailyWillChill.setText(String.valueOf(Math.round(hourlyDataEntity.getApparentTemperature())));
                tvItemTemperature.setText(String.valueOf(Math.round(hourlyDataEntity.getTemperature())));
                tvWeatherTypeDialog.setText("F");
            } else {
                tvDailyDewPoint.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(hourlyDataEntity.getDewPoint()))));
                tvDailyWillChill.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(hourlyDataEntity.getApparentTemperature()))));
                tvItemTemperature.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(hourlyDataEntity.getTemperature()))));
                tvWeatherTypeDialog.setText("C");
            }

            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                tvDailyPressure.setText(String.valueOf(Math.round(AppUtils.hpaToMmHg(hourlyDataEntity.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                tvDailyPressure.setText(String.valueOf(Math.round(AppUtils.hpaToInHg(hourlyDataEntity.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                tvDailyPressure.setText(String.valueOf(Math.round(hourlyDataEntity.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                tvDailyPressure.setText(String.valueOf(Math.round(hourlyDataEntity.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                tvDailyPrecipitation.setText(format.format(AppUtils.toMillimetres(hourlyDataEntity.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
            } else {
                tvDailyPrecipitation.setText(format.format(hourlyDataEntity.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                tvDailyWidSpeed.setText(Math.round(AppUtils.toKmh(hourlyDataEntity.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                tvDailyWidSpeed.setText(Math.round(AppUtils.toMs(hourlyDataEntity.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                tvDailyWidSpeed.setText(Math.round(AppUtils.toKnots(hourlyDataEntity.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                tvDailyWidSpeed.setText(Math.round(AppUtils.toFts(hourlyDataEntity.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                tvDailyWidSpeed.setText(Math.round(hourlyDataEntity.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            StringBuilder uvIndexBuilder = new StringBuilder();
            uvIndexBuilder.append((int) hourlyDataEntity.getUvIndex()).append(" ");
            uvIndexBuilder.append("(").append(AppUtils.getUvIndexLabel(context, hourlyDataEntity.getUvIndex())).append(")");
            tvItemUvIndex.setText(uvIndexBuilder.toString());

            // The hourly time uses is12HourFormat directly, unlike the daily branch above.
            if (!is12HourFormat(context)) {
                tvTimeHour.setText(DateFormatter.formatPattern(hourlyDataEntity.getTime() * 1000L, tzOffset, "HH:mm"));
            } else {
                tvTimeHour.setText(DateFormatter.formatPattern(hourlyDataEntity.getTime() * 1000L, tzOffset, "hh:mm a"));
            }
            tvSummaryItem.setText(AppUtils.formatSummary(hourlyDataEntity.getSummary(), context));
            // The hourly date line comes from formatDateWithOffset with milliseconds and tzOffset,
            // not from formatDayName as in the daily branch.
            String datetime = DateFormatter.formatDateWithOffset(context, hourlyDataEntity.getTime() * 1000L, tzOffset);
            tvDateHourly.setText(datetime);
            tvDailyCloudCover.setText(String.valueOf(Math.round(hourlyDataEntity.getCloudCover() * 100)) + " %");
            tvDailyHumidity.setText(String.valueOf(Math.round(hourlyDataEntity.getHumidity() * 100)) + " %");
            tvWindDrect.setText(AppUtils.getWindDirection(hourlyDataEntity.getWindBearing(), context));
            // The hourly branch takes the moon phase from the moonPhase argument, not from the
            // hourly entry, so that argument must be numeric text whenever hourlyDataEntity is
            // used.
            tvItemMoonPhases.setText(AppUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));

            StringBuilder builder = new StringBuilder();
            // In this branch the bracketed type label is always added, with no isPrecipTypeNone
            // check, so the text always starts with "(". The trim only matters in the daily
            // branch.
            builder.append("(").append(AppUtils.getPrecipTypeLabel(context, hourlyDataEntity.getPrecipType())).append(")");
            try {
                String probability = hourlyDataEntity.getPrecipProbability() == null ? "0" : hourlyDataEntity.getPrecipProbability();
                int chance = (int) (Float.parseFloat(probability) * 100);
                builder.append(" ").append(chance);
            } catch (NumberFormatException e) {
                builder.append(" ").append("0");
            }
            builder.append("%");
            tvDailyRainChance.setText(builder.toString().trim());
            // Ozone for the hour is shown unrounded with the Dobson label, as in the daily branch.
            tvOzone.setText(hourlyDataEntity.getOzone() + " " + context.getString(R.string.unit_dobson));
            icon = AppUtils.getWeatherIconRes(hourlyDataEntity.getIcon());
            if (hourlyDataEntity.getSummary().contains("Humid"))
                icon = R.drawable.humidity;
        }
        ivItemWeatherType.setImageResource(icon);
        // Detaching happens after the views are filled, which is still before setContentView needs
        // the root to be parentless.
        if (dialogItemView.getParent() != null)
            ((ViewGroup) dialogItemView.getParent()).removeAllViews();

        // The new dialog uses the same untitled, full-width, wrap-height, centred setup as the
        // other two dialogs.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogItemView);
        dialog.show();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);
        // Rebinds close to the newest dialog. Failures during dismiss are logged rather than
        // thrown.
        ivItemClose.setOnClickListener(view -> {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        });
    }

    /**
     * Boolean.parseBoolean is true only for "true", in any case. A missing key, or any other text,
     * reads as false, so Celsius is used unless the preference is explicitly set.
     */
    public boolean isFahrenheit(Context context) {
        String fahrenheit = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context);
        return Boolean.parseBoolean(fahrenheit);
    }

    /**
     * Follows the same parsing rule as isFahrenheit, so 24-hour "HH:mm" is the default whenever
     * the key is missing or holds anything other than "true".
     */
    public boolean is12HourFormat(Context context) {
        String is12HourFormat = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);
        return Boolean.parseBoolean(is12HourFormat);
    }
}
