/*
 * Static factory that builds a new ServiceSourceImpl for the given context on each call.
 */
package app.parcel;

import android.content.Context;

import client.ServiceSourceImpl;

public abstract class ComponentFactory {
    public static ServiceSource create(Context context) {
        return new ServiceSourceImpl(context);
    }
}
