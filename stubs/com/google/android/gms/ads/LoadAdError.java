// Stand-in for the Google Mobile Ads SDK (play-services-ads), which cannot be had here: only the
// members the app calls. Initialising completes at once; every ad load reports that no ad is
// available.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
