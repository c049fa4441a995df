/*
 * Immutable name and count pair that writes itself as a SafeParcel object, with the name as field
 * 1 and the count as field 2. These ids match the ones NamedCountCreator reads back.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class NamedCountParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<NamedCountParcel> CREATOR = new NamedCountCreator();

    private final String name;
    private final int count;

    public NamedCountParcel(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public final int getCount() {
        return count;
    }

    public final String getName() {
        return name;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The start position returned here has to be passed to finishObjectHeader to close the
        // object.
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeString(dest, 1, name, false);
        SafeParcelWriter.writeInt(dest, 2, count);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
