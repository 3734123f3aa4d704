/*
 * Stores VersionedParcel data in an Android Parcel as a sequence of fields, each framed by a size
 * int and a field id int. Writing goes through setOutputField, which closes the previous field by
 * back-filling its size and then writes the raw values. The last field's size stays 0 until
 * closeField is called. Reading uses readField to hop from field header to field header until the
 * wanted id is found. This leaves the parcel positioned at that field's payload for the read
 * methods.
 */
package support.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;
import androidx.versionedparcelable.VersionedParcel;

import java.lang.reflect.Method;

public final class ParcelVersionedParcel extends VersionedParcel {

	/**
	 * Maps each written field id to the parcel position of its reserved size slot.
	 */
	public final SparseIntArray mOffsets = new SparseIntArray();
	public final Parcel mParcel;
	public final int mStart;
	public final int mEnd;
	public final String mPrefix;
	/**
	 * Position of the next field header to read; starts at mStart and advances by each field's
	 * stored size.
	 */
	public int mNextRead;
	public int mCurrentField = -1;
	/**
	 * Id of the header most recently read; -1 before any header has been read.
	 */
	public int mCurrentReadField = -1;

	public ParcelVersionedParcel(Parcel p) {
		// Reads and writes start at the parcel's current position and are bounded by its current
		// data size.
		this(p, p.dataPosition(), p.dataSize(), "", new ArrayMap<String, Method>(),
				new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
	}

	public ParcelVersionedParcel(Parcel p, int start, int end, String prefix,
	                             ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache,
	                             ArrayMap<String, Class> parcelizerCache) {
		super(readCache, writeCache, parcelizerCache);
		mParcel = p;
		mStart = start;
		mEnd = end;
		mNextRead = mStart;
		mPrefix = prefix;
	}

	@Override
	public final ParcelVersionedParcel createSubParcel() {
		// If no header has been read yet, the sub-parcel keeps this parcel's end; otherwise it
		// ends where the next field header begins.
		final int newEnd = mNextRead == mStart ? mEnd : mNextRead;
		return new ParcelVersionedParcel(mParcel, mParcel.dataPosition(), newEnd, mPrefix + "  ", mReadCache, mWriteCache, mParcelizerCache);
	}

	@Override
	public final boolean readField(int fieldId) {
		while (mNextRead < mEnd) {
			if (mCurrentReadField == fieldId) {
				return true;
			}
			// Ids are compared as decimal strings, so a current id of 5 stops a search for 3,
			// since "5" sorts after "3".
			if (String.valueOf(mCurrentReadField).compareTo(String.valueOf(fieldId)) > 0) {
				// We've already passed it
				return false;
			}

			mParcel.setDataPosition(mNextRead);
			int size = mParcel.readInt();
			mCurrentReadField = mParcel.readInt();
			// The stored size counts the 8-byte header too, so this lands on the next header: a
			// field at 100 with a 4-byte payload has size 12, and the next read starts at 112.
			mNextRead += size;
		}

		return mCurrentReadField == fieldId;
	}

	public final void closeField() {
		// Nothing to close until a field has been started
		if (mCurrentField >= 0) {
			int fieldStart = mOffsets.get(mCurrentField);
			int position = mParcel.dataPosition();

			// Write the field's size into the slot reserved at its start
			mParcel.setDataPosition(fieldStart);
			// The size runs from the size slot to the current position, header included.
			mParcel.writeInt(position - fieldStart);
			mParcel.setDataPosition(position);
		}
	}

	@Override
	public final boolean readBoolean() {
		return mParcel.readInt() != 0;
	}

	@Override
	public final byte[] readByteArray() {
		int len = mParcel.readInt();
		// A length of -1 marks a null array, matching writeByteArray.
		if (len < 0) {
			return null;
		}
		byte[] bytes = new byte[len];
		mParcel.readByteArray(bytes);
		return bytes;
	}

	@Override
	public final CharSequence readCharSequence() {
		return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(mParcel);
	}

	@Override
	public final int readInt() {
		return mParcel.readInt();
	}

	@Override
	public final long readLong() {
		return mParcel.readLong();
	}

	@Override
	public final float readFloat() {
		return mParcel.readFloat();
	}

	@Override
	public final double readDouble() {
		return mParcel.readDouble();
	}

	@Override
	public final IBinder readStrongBinder() {
		return mParcel.readStrongBinder();
	}

	@Override
	public final Bundle readBundle() {
		return mParcel.readBundle(ParcelVersionedParcel.class.getClassLoader());
	}

	@Override
	public final <T extends Parcelable> T readParcelable() {
		return mParcel.readParcelable(ParcelVersionedParcel.class.getClassLoader());
	}

	@Override
	public final String readString() {
		return mParcel.readString();
	}

	@Override
	public final void setOutputField(int fieldId) {
		closeField();
		mCurrentField = fieldId;
		mOffsets.put(fieldId, mParcel.dataPosition());
		writeInt(0); // We don't know the size yet, reserve the space for it
		writeInt(fieldId);
	}

	@Override
	public final void writeBoolean(boolean val) {
		mParcel.writeInt(val ? 1 : 0);
	}

	@Override
	public final void writeByteArray(byte[] b) {
		if (b != null) {
			mParcel.writeInt(b.length);
			mParcel.writeByteArray(b);
		} else {
			mParcel.writeInt(-1);
		}
	}

	@Override
	public final void writeByteArray(byte[] b, int offset, int len) {
		if (b != null) {
			mParcel.writeInt(len);
			mParcel.writeByteArray(b, offset, len);
		} else {
			mParcel.writeInt(-1);
		}
	}

	@Override
	public final void writeCharSequence(CharSequence s) {
		TextUtils.writeToParcel(s, mParcel, 0);
	}

	@Override
	public final void writeInt(int val) {
		mParcel.writeInt(val);
	}

	@Override
	public final void writeLong(long val) {
		mParcel.writeLong(val);
	}

	@Override
	public final void writeFloat(float val) {
		mParcel.writeFloat(val);
	}

	@Override
	public final void writeDouble(double val) {
		mParcel.writeDouble(val);
	}

	@Override
	public final void writeStrongBinder(IBinder val) {
		mParcel.writeStrongBinder(val);
	}

	@Override
	public final void writeStrongInterface(IInterface val) {
		mParcel.writeStrongInterface(val);
	}

	@Override
	public final void writeBundle(Bundle val) {
		mParcel.writeBundle(val);
	}

	@Override
	public final void writeParcelable(Parcelable p) {
		mParcel.writeParcelable(p, 0);
	}

	@Override
	public final void writeString(String s) {
		mParcel.writeString(s);
	}
}
