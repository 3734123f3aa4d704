/*
 * Builds a parcel by hand in the field layout that ParcelReader reads, then checks that
 * GoogleSignInAccount.CREATOR rebuilds the account from it. The object header and most fields use
 * the long form, where the size follows as an int and end() patches it in afterwards. Two fields
 * use the short form with the size in the header. An unknown field placed among known ones must be
 * skipped, and a field that is never written must come back null.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parcel.ParcelReader;

@RunWith(RobolectricTestRunner.class)
public class AccountCreatorTest {

    /** Writes a field header whose size follows as an int, to be filled in by end(). */
    private static int begin(Parcel parcel, int id) {
        // 0xFFFF in the high half marks that the size follows; the 0 after it is a placeholder.
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static void end(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        // Steps back over the placeholder int and writes the payload length, the bytes written
        // since start. The position is then restored so writing can continue.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    private static void string(Parcel parcel, int id, String value) {
        int start = begin(parcel, id);
        parcel.writeString(value);
        end(parcel, start);
    }

    @Test
    public void rebuildsAccountFromFieldsAndSkipsUnknownOne() {
        Parcel parcel = Parcel.obtain();
        int object = begin(parcel, ParcelReader.OBJECT_HEADER);
        // Short form: field id 1 with a 4-byte payload, the int 3 that becomes versionCode.
        parcel.writeInt((4 << 16) | 1);
        parcel.writeInt(3);
        string(parcel, 2, "id-1");
        string(parcel, 4, "a@example.com");
        int start = begin(parcel, 6);
        Uri.writeToParcel(parcel, Uri.parse("content://photo/1"));
        end(parcel, start);
        // Field id 8 with an 8-byte payload, holding the long expiration time.
        parcel.writeInt((8 << 16) | 8);
        parcel.writeLong(1234L);
        start = begin(parcel, 10);
        // This payload carries the single granted scope whose scopeUri is "email".
        parcel.writeInt(1);
        parcel.writeInt(1);
        parcel.writeString("email");
        end(parcel, start);
        // Field 99 is unknown to the reader and sits between known fields, so field 12 is only
        // read correctly if its size is used to skip it.
        string(parcel, 99, "from a newer writer");
        string(parcel, 12, "Family");
        end(parcel, object);

        // Rewinds so reading starts at the object header.
        parcel.setDataPosition(0);
        GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(parcel);

        assertEquals(3, account.versionCode);
        assertEquals("id-1", account.id);
        // No field is written for the id token, so it must stay null.
        assertNull(account.idToken);
        assertEquals("a@example.com", account.email);
        assertEquals(Uri.parse("content://photo/1"), account.photoUrl);
        assertEquals(1234L, account.expirationTimeSecs);
        assertEquals("email", account.grantedScopes.get(0).scopeUri);
        assertEquals("Family", account.familyName);
        parcel.recycle();
    }
}
