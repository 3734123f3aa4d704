/*
 * Writes an int, a string and, under field 3, a sub-parcel into one Parcel by field id. It then
 * rewinds and reads everything back with a fresh reader. Field 4 was never written, so its read
 * must return the default that was passed in.
 */
package support.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelVersionedParcelTest {

    @Test
    public void readsBackFieldsAndSubParcelAndDefaultsForMissingField() {
        Parcel parcel = Parcel.obtain();
        ParcelVersionedParcel out = new ParcelVersionedParcel(parcel);
        out.writeInt(42, 1);
        out.writeString("name", 2);
        // Opens field 3. The sub-parcel written next lies inside it, and the two closeField calls
        // close the inner field first, then the outer one.
        out.setOutputField(3);
        ParcelVersionedParcel subOut = out.createSubParcel();
        subOut.writeBoolean(true, 1);
        subOut.writeByteArray(new byte[] {1, 2, 3}, 2);
        subOut.closeField();
        out.closeField();

        // Rewinding to 0 makes the reader start at the first field written.
        parcel.setDataPosition(0);
        ParcelVersionedParcel in = new ParcelVersionedParcel(parcel);
        assertEquals(42, in.readInt(0, 1));
        assertEquals("name", in.readString(null, 2));
        assertTrue(in.readField(3));
        ParcelVersionedParcel subIn = in.createSubParcel();
        assertTrue(subIn.readBoolean(false, 1));
        assertArrayEquals(new byte[] {1, 2, 3}, subIn.readByteArray(null, 2));
        // No field 4 was written, so the default -1 comes back.
        assertEquals(-1, in.readInt(-1, 4));
        parcel.recycle();
    }
}
