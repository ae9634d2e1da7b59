/*
 * Builds and loads AdMob banners and interstitials, and places a banner into a layout container.
 * Each factory takes a unit id from string resources and swaps in a test id when
 * FeatureFlags.TEST_ADS is set. It then sets the size and listener and starts loading at once with
 * a request from createAdRequest. Banners come back GONE, so showing them is up to the caller.
 * attachAdView only moves a banner into a container and shows or hides that container according to
 * FeatureFlags.SHOW_ADS. md5HexAndroidId supplies the test-device id used when test ads are on.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.utils;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.FeatureFlags;
import com.utility.DebugLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdHelper {

    /**
     * With TEST_ADS set, the builder also receives the uppercase MD5 hex of this device's
     * Android ID.
     */
    public static AdRequest createAdRequest(Context context) {
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        if (FeatureFlags.TEST_ADS) {
            // The id is the hash from md5HexAndroidId; it is "" only when MD5 is unavailable.
            requestBuilder.addTestDevice(md5HexAndroidId(context));
        }
        return requestBuilder.build();
    }

    /**
     * Hides the container when SHOW_ADS is off or adView is null. Any exception is logged and not
     * rethrown.
     */
    public static void attachAdView(ViewGroup adContainer, AdView adView) {
        try {
            if (FeatureFlags.SHOW_ADS && adView != null) {
                // A view can have only one parent, so an ad view held elsewhere is detached before
                // addView, which would otherwise throw IllegalStateException.
                if (adView.getParent() != null) {
                    // Already in this container: returns without touching the container's
                    // visibility or its other children.
                    if (adView.getParent() == adContainer)
                        return;
                    ((ViewGroup) adView.getParent()).removeAllViews();
                }
                adContainer.setVisibility(View.VISIBLE);
                // Clears anything else in the container so it holds only this banner. The
                // container is shown, but the banner keeps its own visibility, and banners made
                // here start GONE.
                adContainer.removeAllViews();
                adContainer.addView(adView);
            } else {
                adContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Also covers the cast above failing when the old parent is not a ViewGroup.
            DebugLog.loge(e);
        }
    }


    /**
     * Builds the banner with the application context. With TEST_ADS set, the test unit id
     * replaces the dialog unit id.
     */
    public static AdView createDialogBanner(Context context, AdListener adListener) {
        String unitId = context.getString(R.string.banner_medium_ad_dialog);
        if (FeatureFlags.TEST_ADS)
            unitId = context.getString(R.string.banner_test_id);
        return createBannerWithId(context.getApplicationContext(), unitId, adListener);
    }

    /**
     * Same steps as the dialog banner but with the page unit id: MEDIUM_RECTANGLE size, built on
     * the application context.
     */
    public static AdView createPageBanner(Context context, AdListener listener) {
        String unitId = context.getString(R.string.banner_medium_ad_page);
        if (FeatureFlags.TEST_ADS)
            unitId = context.getString(R.string.banner_test_id);
        return createBannerWithId(context.getApplicationContext(), unitId, listener);
    }

    /**
     * Gets LARGE_BANNER size through createMediumBanner and, unlike the dialog and page banners,
     * uses the passed context itself.
     */
    public static AdView createWeatherNewsBanner(Context context, AdListener listener) {
        String unitId = context.getString(R.string.banner_medium_ad_weather_news);
        if (FeatureFlags.TEST_ADS)
            unitId = context.getString(R.string.banner_test_id);
        return createMediumBanner(context, unitId, listener);
    }


    /**
     * BANNER size with the main unit id. The listener is set even when null, unlike the id-based
     * factories.
     */
    public static AdView createMainBanner(Context context, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        if (FeatureFlags.TEST_ADS) {
            adView.setAdUnitId(context.getResources().getString(R.string.banner_test_id));
        } else {
            adView.setAdUnitId(context.getResources().getString(R.string.banner_id));
        }
        adView.setAdListener(listener);
        adView.setVisibility(View.GONE);
        adView.loadAd(createAdRequest(context));
        return adView;
    }

    /**
     * MEDIUM_RECTANGLE banner for any unit id, and the listener is optional. The load is requested
     * before the view is returned.
     */
    public static AdView createBannerWithId(Context context, String unitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(unitId);
        if (listener != null)
            adView.setAdListener(listener);
        adView.setVisibility(View.GONE);
        adView.loadAd(createAdRequest(context));
        return adView;
    }

    /**
     * Sets LARGE_BANNER size; the other steps match createBannerWithId.
     */
    public static AdView createMediumBanner(Context context, String unitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.LARGE_BANNER);
        adView.setAdUnitId(unitId);
        if (listener != null)
            adView.setAdListener(listener);
        adView.setVisibility(View.GONE);
        adView.loadAd(createAdRequest(context));
        return adView;
    }

    /**
     * Uses the open-app interstitial unit id, or the interstitial test id when TEST_ADS is set.
     */
    public static InterstitialAd createOpenAppInterstitial(Context context, AdListener listener) {
        String unitId = context.getString(R.string.interstitial_open_app);
        if (FeatureFlags.TEST_ADS)
            unitId = context.getString(R.string.interstitial_test_id);
        return createInterstitialWithId(context, unitId, listener);
    }


    /**
     * Starts the load only; this method does not show the ad.
     */
    public static InterstitialAd createInterstitialWithId(Context context, String unitId, AdListener listener) {
        InterstitialAd mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(unitId);
        if (listener != null)
            mInterstitialAd.setAdListener(listener);
        mInterstitialAd.loadAd(createAdRequest(context));
        return mInterstitialAd;
    }


    /**
     * Hashes this device's ANDROID_ID with MD5 and returns 32 uppercase hex digits, or "" if MD5
     * is unavailable.
     */
    public static String md5HexAndroidId(Context context) {
        String mAndroidId = "";

        try {
            mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(mAndroidId.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // 0xFF & widens the signed byte without sign extension: byte -1 gives "ff", not
                // "ffffffff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single digits: byte 10 gives "a", padded to "0a", so each byte yields two
                // characters and the 16 digest bytes give 32.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
