package signin;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * The answer to a request to resolve an account, sent with a connection status. It is read as one object whose fields nothing uses, so they are skipped.
 */
public final class ResolveResponse {
  public static final Parcelable.Creator<ResolveResponse> CREATOR =
      new Parcelable.Creator<ResolveResponse>() {
        @Override
        public ResolveResponse createFromParcel(Parcel parcel) {
          // Jumps to the end the header gives, skipping every field, so the caller's reads
          // continue after this object.
          parcel.setDataPosition(ParcelReader.validateObjectHeader(parcel));
          return new ResolveResponse();
        }

        @Override
        public ResolveResponse[] newArray(int size) {
          return new ResolveResponse[size];
        }
      };
}
