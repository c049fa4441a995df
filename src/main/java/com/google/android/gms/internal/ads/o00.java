/*
 * b builds a chain on the held future. vl0.n applies k00.a on the executor. vl0.o is added, with
 * the qg.fc flag value in milliseconds and the scheduled executor, only when that flag is
 * positive. vl0.f then attaches l00.a for Throwable. a returns the constant 6.
 */
package com.google.android.gms.internal.ads;

import adsconfig.AdsConfig;

import futures.FutureResult;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class o00 implements U30 {
    private final FutureResult a;

    private final Executor b;
    private final ScheduledExecutorService c;

    public o00(FutureResult future, Executor executor, ScheduledExecutorService scheduledExecutorService) {
        this.a = future;
        this.b = executor;
        this.c = scheduledExecutorService;
    }

    @Override
    public final int a() {
        return 6;
    }

    @Override
    public final FutureResult b() {
        FutureResult futureWithFallback = this.a;
        FutureResult n = vl0.n(futureWithFallback, k00.a, this.b);
        // A flag value of 0 or less leaves out the vl0.o step entirely.
        if (((Integer) AdsConfig.flags().a(qg.fc)).intValue() > 0) {
            n = vl0.o(n, ((Integer) AdsConfig.flags().a(qg.fc)).intValue(), TimeUnit.MILLISECONDS, this.c);
        }
        return vl0.f(n, Throwable.class, l00.a, this.b);
    }
}
