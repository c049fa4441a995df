// Stand-in for the Google Mobile Ads SDK (play-services-ads), which cannot be had here: only the
// members the app calls. Initialising completes at once; every ad load reports that no ad is
// available.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Empty status; the SDK's lists each adapter's state through getAdapterStatusMap.
        InitializationStatus status = new InitializationStatus() {
        };
        if (listener != null) {
            listener.onInitializationComplete(status);
        }
    }
}
