package parcel;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads objects written as fields: each field starts with a header int whose low 16 bits are the
 * field id and high 16 bits the payload size in bytes; a size of 0xFFFF means the size follows as
 * an int. An object starts with a field of id 0x4F45 whose payload is all its fields.
 */
public final class ParcelReader {

  /** The field id of an object header. */
  public static final int OBJECT_HEADER = 0x4F45;

  /** Returns the payload size of the field the header starts, reading it when it follows. */
  public static int readSize(int header, Parcel parcel) {
    // When the high 16 bits are all set, the size follows as an int. So 0x00044F45 is a 4-byte
    // object header, and 0xFFFF4F45 takes its size from the next int.
    if ((header & 0xFFFF0000) != 0xFFFF0000) {
      return header >>> 16;
    }
    return parcel.readInt();
  }

  /** Reads the object header and returns the position where the object's fields end. */
  public static int validateObjectHeader(Parcel parcel) {
    // The size is read before the id check because it may follow the header; start then lies past
    // both.
    int header = parcel.readInt();
    int size = readSize(header, parcel);
    int start = parcel.dataPosition();
    if ((header & 0xFFFF) != OBJECT_HEADER) {
      throw new BadParcelableException("Expected object header, got 0x" + Integer.toHexString(header));
    }
    int end = start + size;
    // end < start catches int overflow from a huge size; end past dataSize means the parcel is too
    // short.
    if (end < start || end > parcel.dataSize()) {
      throw new BadParcelableException("Size read is invalid start=" + start + " end=" + end);
    }
    return end;
  }

  /**
   * Jumps over the payload without reading it, for ids this reader does not know.
   */
  public static void skipUnknownField(int header, Parcel parcel) {
    int size = readSize(header, parcel);
    parcel.setDataPosition(parcel.dataPosition() + size);
  }

  /** Reads the field's size and fails unless it is the expected one. */
  public static void ensureSize(Parcel parcel, int header, int expected) {
    int size = readSize(header, parcel);
    if (size != expected) {
      throw new BadParcelableException("Expected size " + expected + " got " + size);
    }
  }

  public static int readInt(int header, Parcel parcel) {
    ensureSize(parcel, header, 4);
    return parcel.readInt();
  }

  /** Returns the string of the field, or null for an empty field. */
  public static String createString(int header, Parcel parcel) {
    int size = readSize(header, parcel);
    // This is the position after the size; the final jump lands exactly where the size says,
    // whatever the string read consumed.
    int position = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    String value = parcel.readString();
    parcel.setDataPosition(position + size);
    return value;
  }

  /** Returns the object of the field made by the creator, or null for an empty field. */
  public static <T extends Parcelable> T createParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
    int size = readSize(header, parcel);
    int position = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    T value = creator.createFromParcel(parcel);
    parcel.setDataPosition(position + size);
    return value;
  }

  /** Fails unless reading stopped exactly at the object's end. */
  public static void ensureAtEnd(int end, Parcel parcel) {
    if (parcel.dataPosition() != end) {
      throw new BadParcelableException("Overread allowed size end=" + end);
    }
  }
}
