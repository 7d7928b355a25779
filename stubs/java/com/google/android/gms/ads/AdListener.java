// Stand-in for the AdMob SDK's com.google.android.gms.ads.AdListener (Google Mobile Ads, not served).
// Only the callbacks the app overrides; every one does nothing by default.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void rE() {
    }

    public void rF() {
    }

    public void rG() {
    }

    public void rH() {
    }
}
