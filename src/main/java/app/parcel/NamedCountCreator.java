/*
 * Rebuilds a NamedCountParcel from a SafeParcel-encoded parcel by reading fields by id until the
 * end position taken from the object header. Id 1 is the name string and id 2 the count; unknown
 * ids are skipped. Fields may arrive in any order, and absent ones stay null or 0.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelReader;

public final class NamedCountCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String name = null;
        int count = 0;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                name = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                count = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Checks that reading stopped exactly at the end position from the header before the
        // result is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new NamedCountParcel(name, count);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NamedCountParcel[size];
    }
}
