package common;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * The status of a connection attempt that a sign-in callback reports. It is read as one object whose fields nothing uses, so they are skipped.
 */
public final class ConnectionStatus {
  public static final Parcelable.Creator<ConnectionStatus> CREATOR =
      new Parcelable.Creator<ConnectionStatus>() {
        @Override
        public ConnectionStatus createFromParcel(Parcel parcel) {
          // Moves to the end the header gives, skipping every field, so the caller's reads
          // continue after this object.
          parcel.setDataPosition(ParcelReader.validateObjectHeader(parcel));
          return new ConnectionStatus();
        }

        @Override
        public ConnectionStatus[] newArray(int size) {
          return new ConnectionStatus[size];
        }
      };
}
