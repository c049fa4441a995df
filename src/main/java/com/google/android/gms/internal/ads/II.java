/*
 * Each b call fetches an hJ from field b and returns a new PH built from that hJ and Vr.e.
 */
package com.google.android.gms.internal.ads;

public final class II implements aB0 {
    private final AI a;
    private final rB0 b;

    public II(AI factory, rB0 supplier) {
        this.a = factory;
        this.b = supplier;
    }

    @Override
    public final Object b() {
        hJ source = (hJ) this.b.b();
        return new PH(source, Vr.e);
    }
}
