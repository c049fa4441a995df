/*
 * Rebuilds a TripleStringParcelable from a parcel in safe-parcel form. The object header gives the
 * end position, fields 1 to 3 are read as strings in whatever order they appear, and any other
 * field is skipped. The reader then checks its position against that end.
 */
package parcel;

import safeparcel.SafeParcelReader;

import android.os.Parcel;
import android.os.Parcelable;

public final class TripleStringCreator implements Parcelable.Creator<TripleStringParcelable> {
    @Override
    public final TripleStringParcelable createFromParcel(Parcel parcel) {
        int i = SafeParcelReader.validateObjectHeader(parcel);
        // Fields absent from the parcel stay null, so a parcel holding only field 2 yields null,
        // its value, null.
        String first = null;
        String second = null;
        String third = null;
        while (parcel.dataPosition() < i) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    first = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    second = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    third = SafeParcelReader.createString(parcel, header);
                    break;
                // Skipping lets a parcel that carries extra field IDs still be read.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, i);
        return new TripleStringParcelable(first, second, third);
    }

    @Override
    public final TripleStringParcelable[] newArray(int i) {
        return new TripleStringParcelable[i];
    }
}
