/*
 * Holds an EventData and passes it to the a method of each jI it is applied to.
 */
package com.google.android.gms.internal.ads;

import events.EventData;

public final class lI implements LG {
    public final EventData a;

    public lI(EventData data) {
        this.a = data;
    }

    @Override
    public final void a(Object obj) {
        ((jI) obj).a(this.a);
    }
}
