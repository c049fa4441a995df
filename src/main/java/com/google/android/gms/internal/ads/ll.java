/*
 * When a runs, appends the time elapsed since the wl's start time to the wl's latency list, logs
 * the list's first entry, and posts a delayed call to the wl's Ol with the request, engine, list
 * and start time.
 */
package com.google.android.gms.internal.ads;

import adsconfig.AdsConfig;

import adsservices.AdsServices;

import adsutil.AdsLogger;
import adsutil.AdsUtil;

import android.os.Handler;

import java.util.ArrayList;

public final class ll implements nv {
    public final wl a;

    public ll(wl state) {
        this.a = state;
    }

    @Override
    public final void a() {
        long currentTimeMillis = AdsServices.clock().currentTimeMillis();
        final wl state = this.a;
        long startTime = state.c;
        final ArrayList latencies = state.b;
        latencies.add(Long.valueOf(currentTimeMillis - startTime));
        AdsLogger.log("LoadNewJavascriptEngine(onEngLoaded) latency is " + latencies.get(0) + " ms.");
        Handler handler = AdsUtil.handler;
        final Ol target = state.a;
        final Nl request = state.d;
        final hl engine = state.e;
        // The delay is the qg.c flag value in milliseconds. Example: start 1000 and now 1250
        // append 250.
        handler.postDelayed(() -> target.i(request, engine, latencies, startTime),
                ((Integer) AdsConfig.flags().a(qg.c)).intValue());
    }
}
