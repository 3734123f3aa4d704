package signin;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * The answer to a request to revoke access. It is read as one object whose fields nothing uses, so they are skipped.
 */
public final class DisconnectResponse {
  public static final Parcelable.Creator<DisconnectResponse> CREATOR =
      new Parcelable.Creator<DisconnectResponse>() {
        @Override
        public DisconnectResponse createFromParcel(Parcel parcel) {
          // Jumps to the end the header gives, skipping every field, so the caller continues after
          // this object.
          parcel.setDataPosition(ParcelReader.validateObjectHeader(parcel));
          return new DisconnectResponse();
        }

        @Override
        public DisconnectResponse[] newArray(int size) {
          return new DisconnectResponse[size];
        }
      };
}
