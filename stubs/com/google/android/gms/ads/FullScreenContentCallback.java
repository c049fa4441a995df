// Stand-in for the Google Mobile Ads SDK (play-services-ads), which cannot be had here: only the
// members the app calls. Initialising completes at once; every ad load reports that no ad is
// available.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
