/*
 * Builds a Tink key template with the KmsAeadKey type URL. The key format, built from the
 * parameters' c value, is serialized into the template, and the output prefix is set to RAW.
 */
package com.google.android.gms.internal.ads;

public final class oo0 implements Bq0 {
    public static final oo0 a = new oo0();

    private oo0() {
    }

    @Override
    public final Zq0 a(Bm0 params) {
        no0 parameters = (no0) params;
        int i = so0.f;
        au0 templateBuilder = bu0.d0();
        templateBuilder.z("type.googleapis.com/google.crypto.tink.KmsAeadKey");
        uu0 formatBuilder = vu0.d0();
        formatBuilder.y(parameters.c());
        templateBuilder.A(((vu0) formatBuilder.r()).g());
        templateBuilder.y(Du0.RAW);
        return Vq0.b((bu0) templateBuilder.r());
    }
}
