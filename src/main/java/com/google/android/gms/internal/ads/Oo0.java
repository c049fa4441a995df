/*
 * Declares nothing beyond one shared instance and a private constructor that blocks other
 * instances.
 */
package com.google.android.gms.internal.ads;

public final class Oo0 implements lq0 {
    public static final Oo0 a = new Oo0();

    private Oo0() {
    }
}
