package signin.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads the optional objects of a binder call: a 0 int for null, else a 1 and the object.
 */
public final class ParcelHelper {
  public static <T> T create(Parcel parcel, Parcelable.Creator<T> creator) {
    // Any non-zero marker, not only 1, is read as an object being present.
    if (parcel.readInt() == 0) {
      return null;
    }
    return creator.createFromParcel(parcel);
  }
}
