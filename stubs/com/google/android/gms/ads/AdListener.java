// Stand-in for Google Mobile Ads (play-services-ads) AdListener: the callbacks of a banner or an
// interstitial. With the stand-in ads only onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
