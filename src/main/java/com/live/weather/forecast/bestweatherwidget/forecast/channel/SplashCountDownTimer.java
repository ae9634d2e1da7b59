package com.live.weather.forecast.bestweatherwidget.forecast.channel;

import android.os.CountDownTimer;
import android.view.View;

/**
 * Ends the splash at once when there is no interstitial, or when interstitialAd.isLoaded() holds
 * while the app is active. Otherwise it hides the view after hideAfterMillis.
 */
class SplashCountDownTimer extends CountDownTimer {
  final MainActivity activity;
  final long totalMillis, hideAfterMillis;

  SplashCountDownTimer(MainActivity activity, long millisInFuture,
      long countDownInterval, long totalMillis, long hideAfterMillis) {
    super(millisInFuture, countDownInterval);

    this.activity = activity;
    this.totalMillis = totalMillis;
    this.hideAfterMillis = hideAfterMillis;
  }

  @Override
  public void onTick(long millisUntilFinished) {
    if (activity.interstitialAd == null
        || (activity.interstitialAd != null
        && activity.interstitialAd.isLoaded()
        && BaseApplication.isActive())) {
      // Cancelling prevents onFinish from running onSplashFinished a second time.
      activity.countDownTimer.cancel();
      activity.onSplashFinished();
    } else {
      // Elapsed time is the total minus what remains. Example: 7000 total with 4900 left is 2100
      // ms, which is at least 2000, so the view hides.
      if (totalMillis - millisUntilFinished >= hideAfterMillis) {
        activity.splashView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onFinish() {
    activity.onSplashFinished();
  }
}
