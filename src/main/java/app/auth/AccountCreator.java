package app.auth;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

import parcel.ParcelReader;

public final class AccountCreator implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    // Returns the end offset of this object; each loop below reads one field header then its value
    // until that end.
    int end = ParcelReader.validateObjectHeader(parcel);
    int field1 = 0;
    String field2 = null;
    String field3 = null;
    String field4 = null;
    String field5 = null;
    Uri field6 = null;
    String field7 = null;
    String field9 = null;
    ArrayList field10 = null;
    String field11 = null;
    String field12 = null;
    long field8 = 0;
    while (parcel.dataPosition() < end)
    {
      int header = parcel.readInt();
      // The low 16 bits of the header hold the field id; the rest encode the length used by the
      // reader calls.
      switch (65535 & header)
      {
      default: 
        // Unknown ids are skipped by their length, so newer writers with extra fields still parse.
        ParcelReader.skipUnknownField(header, parcel);
        break;
      case 1: 
        field1 = ParcelReader.readInt(header, parcel);
        break;
      case 2: 
        field2 = ParcelReader.createString(header, parcel);
        break;
      case 3: 
        field3 = ParcelReader.createString(header, parcel);
        break;
      case 4: 
        field4 = ParcelReader.createString(header, parcel);
        break;
      case 5: 
        field5 = ParcelReader.createString(header, parcel);
        break;
      case 6: 
        field6 = ParcelReader.createParcelable(parcel, header, Uri.CREATOR);
        break;
      case 7: 
        field7 = ParcelReader.createString(header, parcel);
        break;
      case 8: 
        // Checks the declared length is 8 bytes before reading the long directly.
        ParcelReader.ensureSize(parcel, header, 8);
        field8 = parcel.readLong();
        break;
      case 9: 
        field9 = ParcelReader.createString(header, parcel);
        break;
      case 10: 
      {
        // typed list of scopes, preceded by its size
        int size = ParcelReader.readSize(header, parcel);
        // Position after the size header, so the reader can jump past the list by its byte length.
        int position = parcel.dataPosition();
        // An empty field leaves the list null rather than empty.
        if (size == 0) {
          field10 = null;
          break;
        }
        field10 = parcel.createTypedArrayList(Scope.CREATOR);
        // Moves to the field's end regardless of how much the list read.
        parcel.setDataPosition(position + size);
        break;
      }
      case 11: 
        field11 = ParcelReader.createString(header, parcel);
        break;
      case 12: 
        field12 = ParcelReader.createString(header, parcel);
      }
    }
    // Fails if reading stopped short of or beyond the object's end.
    ParcelReader.ensureAtEnd(end, parcel);
    return new GoogleSignInAccount(field1, field2, field3, field4, field5, field6, field7, field8, field9, field10, field11, field12);
  }
  
  @Override
  public final Object[] newArray(int size)
  {
    // Typed as GoogleSignInAccount so callers can cast the array.
    return new GoogleSignInAccount[size];
  }
}
