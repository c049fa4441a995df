/*
 * A single shared, stateless instance that turns a ResultInfo into a FutureResult from vl0.h
 * carrying an R00 of the result's value and code.
 */
package com.google.android.gms.internal.ads;

import futures.FutureResult;

import result.ResultInfo;

public final class O00 implements bl0 {
    public static final O00 a = new O00();

    private O00() {
    }

    @Override
    public final FutureResult a(Object obj) {
        ResultInfo info = (ResultInfo) obj;
        // A null input yields R00(null, -1) instead of failing.
        if (info == null) {
            return vl0.h(new R00(null, -1));
        }
        return vl0.h(new R00(info.getValue(), info.getCode()));
    }
}
