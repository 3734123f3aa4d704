/*
 * Receives sign-in callbacks over Binder under the ISignInCallbacks descriptor and turns the one
 * it handles into work on a handler. onTransact checks the interface token for user codes and
 * reads the arguments of each known code from the parcel. For code 8 it posts a CallbackRunnable
 * carrying the SignInResponse to the handler of this object viewed as SignInClientCallbacks. Known
 * codes reply with an empty no-exception header; unknown ones return false.
 */
package signin.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import common.ConnectionStatus;

import core.SignInClientCallbacks;

import dispatch.CallbackRunnable;

import signin.DisconnectResponse;
import signin.ResolveResponse;
import signin.SignInCallbacks;
import signin.SignInResponse;

/**
 * Sign-in google callbacks.
 */
public class SignInCallbacksStub extends Binder implements IInterface {
  public SignInCallbacksStub() {
    attachInterface(
        this,
        "com.google.android.gms.signin.internal.ISignInCallbacks");
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    // Codes above LAST_CALL_TRANSACTION are outside the user range and go to Binder first; user
    // codes must carry the matching interface token.
    if (code > IBinder.LAST_CALL_TRANSACTION) {
      // System codes such as INTERFACE_TRANSACTION are answered here; any that Binder does not
      // handle fall to the switch and return false through default.
      if (super.onTransact(code, data, reply, flags)) {
        return true;
      }
    } else {
      data.enforceInterface(getInterfaceDescriptor());
    }
    // The casts here and in case 8 assume the concrete object is a subclass that is also
    // SignInCallbacks and SignInClientCallbacks; otherwise they throw ClassCastException.
    SignInCallbacks callbacks = (SignInCallbacks) this;
    // Only the sign-in response is handled; the other callbacks are read and ignored
    switch (code) {
      case 3: {
        ConnectionStatus resolveStatus =
            ParcelHelper.create(data, ConnectionStatus.CREATOR);
        ResolveResponse resolveResponse =
            ParcelHelper.create(data, ResolveResponse.CREATOR);
        break;
      }
      case 4: {
        Status remoteDisconnectStatus =
            ParcelHelper.create(data, Status.CREATOR);
        break;
      }
      case 6: {
        Status logInStatus =
            ParcelHelper.create(data, Status.CREATOR);
        break;
      }
      case 7: {
        Status signOutStatus =
            ParcelHelper.create(data, Status.CREATOR);
        GoogleSignInAccount account =
            ParcelHelper.create(data, GoogleSignInAccount.CREATOR);
        break;
      }
      case 8: {
        SignInResponse signInResponse =
            ParcelHelper.create(data, SignInResponse.CREATOR);
        SignInClientCallbacks clientCallbacks = (SignInClientCallbacks) callbacks;
        // The delivery runs on the handler's thread rather than on the binder thread that called
        // in.
        CallbackRunnable task = new CallbackRunnable(clientCallbacks, signInResponse, 1);
        clientCallbacks.handler.post(task);
        break;
      }
      case 9: {
        DisconnectResponse revokeAccessDisconnectResponse =
            ParcelHelper.create(data, DisconnectResponse.CREATOR);
        break;
      }
      default:
        return false;
    }
    reply.writeNoException();
    return true;
  }
}
