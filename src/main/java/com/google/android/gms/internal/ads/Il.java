/*
 * Takes an hl, logs, gets a new Ql from the hl's j method and passes that Ql to the held Hl's e
 * method.
 */
package com.google.android.gms.internal.ads;

import adsutil.AdsLogger;

final class Il implements fs {
    final Hl a;

    @Override
    public final void a(Object obj) {
        hl engine = (hl) obj;
        AdsLogger.log("Getting a new session for JS Engine.");
        Ql session = engine.j();
        this.a.e(session);
    }

    Il(Nl loader, Hl target) {
        this.a = target;
    }
}
