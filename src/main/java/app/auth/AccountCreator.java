/*
 * Rebuilds a GoogleSignInAccount from a Parcel. createFromParcel gets an end position from the
 * object header, then reads fields until that position. Each field starts with an int header whose
 * low 16 bits pick the field. Unknown ids are skipped, and any field that never appears keeps its
 * default of 0 or null. After the loop, all values go to the GoogleSignInAccount constructor, and
 * newArray supplies the typed array that Parcelable.Creator needs.
 */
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
    int end = ParcelReader.validateObjectHeader(parcel);
    int versionCode = 0;
    String id = null;
    String idToken = null;
    String email = null;
    String displayName = null;
    Uri photoUrl = null;
    String serverAuthCode = null;
    String obfuscatedIdentifier = null;
    ArrayList grantedScopes = null;
    String givenName = null;
    String familyName = null;
    long expirationTimeSecs = 0;
    while (parcel.dataPosition() < end)
    {
      int header = parcel.readInt();
      // Masking with 65535 keeps only the low 16 bits as the field id, so a header of 0x00200005
      // gives 5 and fills displayName.
      switch (65535 & header)
      {
      default: 
        ParcelReader.skipUnknownField(header, parcel);
        break;
      case 1: 
        versionCode = ParcelReader.readInt(header, parcel);
        break;
      case 2: 
        id = ParcelReader.createString(header, parcel);
        break;
      case 3: 
        idToken = ParcelReader.createString(header, parcel);
        break;
      case 4: 
        email = ParcelReader.createString(header, parcel);
        break;
      case 5: 
        displayName = ParcelReader.createString(header, parcel);
        break;
      case 6: 
        photoUrl = ParcelReader.createParcelable(parcel, header, Uri.CREATOR);
        break;
      case 7: 
        serverAuthCode = ParcelReader.createString(header, parcel);
        break;
      case 8: 
        // The long is read straight from the parcel, so the 8-byte width of a long is passed to
        // ensureSize first.
        ParcelReader.ensureSize(parcel, header, 8);
        expirationTimeSecs = parcel.readLong();
        break;
      case 9: 
        obfuscatedIdentifier = ParcelReader.createString(header, parcel);
        break;
      case 10: 
      {
        // typed list of scopes, preceded by its size
        int size = ParcelReader.readSize(header, parcel);
        int position = parcel.dataPosition();
        // A declared size of 0 leaves grantedScopes null, not an empty list.
        if (size == 0) {
          grantedScopes = null;
          break;
        }
        grantedScopes = parcel.createTypedArrayList(Scope.CREATOR);
        // Jumping to position + size resumes right after the declared field length, whatever the
        // list read consumed.
        parcel.setDataPosition(position + size);
        break;
      }
      case 11: 
        givenName = ParcelReader.createString(header, parcel);
        break;
      case 12: 
        familyName = ParcelReader.createString(header, parcel);
      }
    }
    ParcelReader.ensureAtEnd(end, parcel);
    return new GoogleSignInAccount(versionCode, id, idToken, email, displayName, photoUrl, serverAuthCode, expirationTimeSecs, obfuscatedIdentifier, grantedScopes, givenName, familyName);
  }
  
  @Override
  public final Object[] newArray(int size)
  {
    return new GoogleSignInAccount[size];
  }
}
