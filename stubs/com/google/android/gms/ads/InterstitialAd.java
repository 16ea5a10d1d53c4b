// Stand-in for Google Play services' full-screen ad (no registry here serves it): loading reports
// loaded at once; show opens AdActivity, a plain full-screen placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;

public class InterstitialAd {
    static InterstitialAd showing;

    private final Context context;
    private String adUnitId;
    AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Reports loaded before returning; the real ad loads asynchronously over the network.
     */
    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void show() {
        showing = this;
        context.startActivity(new Intent(context, AdActivity.class));
    }
}
