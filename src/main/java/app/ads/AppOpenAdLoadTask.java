/*
 * Packages an app-open ad load as a Runnable. The constructor captures the context, ad unit id,
 * request factory, orientation and callback. run builds a fresh request from the factory, passes
 * it with the other values to a new Ed, and calls that object's a method.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.Ed;
import com.google.android.gms.internal.ads.So;

import adrequest.AdRequestFactory;

public final class AppOpenAdLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdRequestFactory requestFactory;
    public final AppOpenAd.LoadCallback loadCallback;
    public final int orientation;

    public AppOpenAdLoadTask(Context context, String adUnitId, AdRequestFactory requestFactory,
                      int orientation, AppOpenAd.LoadCallback loadCallback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.requestFactory = requestFactory;
        this.orientation = orientation;
        this.loadCallback = loadCallback;
    }

    @Override
    public final void run() {
        // The request is built inside the try, so an IllegalStateException thrown while building
        // it is caught as well. Either way the exception goes to So.c(context).b with the
        // "AppOpenAd.load" label instead of leaving run.
        try {
            new Ed(
                this.context,
                this.adUnitId,
                this.requestFactory.build(),
                this.orientation,
                this.loadCallback
            ).a();
        } catch (IllegalStateException e) {
            So.c(this.context).b(e, "AppOpenAd.load");
        }
    }
}
