package signin;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * The result of a sign-in, which the client's handler receives. It is read as one object whose fields nothing uses, so they are skipped.
 */
public final class SignInResponse {
  public static final Parcelable.Creator<SignInResponse> CREATOR =
      new Parcelable.Creator<SignInResponse>() {
        @Override
        public SignInResponse createFromParcel(Parcel parcel) {
          // Jumps to the end the header gives, skipping every field, so the caller continues after
          // this object.
          parcel.setDataPosition(ParcelReader.validateObjectHeader(parcel));
          return new SignInResponse();
        }

        @Override
        public SignInResponse[] newArray(int size) {
          return new SignInResponse[size];
        }
      };
}
