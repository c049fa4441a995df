/*
 * Carries three strings across a Parcel; writeToParcel writes them as fields 1, 2 and 3, the IDs
 * TripleStringCreator reads back through CREATOR.
 */
package parcel;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

import android.os.Parcel;
import android.os.Parcelable;

public final class TripleStringParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<TripleStringParcelable> CREATOR = new TripleStringCreator();
    public final String first;
    public final String second;
    public final String third;

    public TripleStringParcelable(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The flags parameter is reused to hold the header position that finishObjectHeader needs,
        // so the incoming flags value is ignored.
        flags = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.first, false);
        SafeParcelWriter.writeString(parcel, 2, this.second, false);
        SafeParcelWriter.writeString(parcel, 3, this.third, false);
        SafeParcelWriter.finishObjectHeader(parcel, flags);
    }
}
