package dispatch;

import core.SignInClientCallbacks;

import signin.SignInResponse;

/**
 * Delivers a result to a client's callbacks on the thread that runs it; kind names the callback,
 * 1 being the sign-in result.
 */
public final class CallbackRunnable implements Runnable {
  public final SignInClientCallbacks callbacks;
  public final SignInResponse response;
  public final int kind;

  public CallbackRunnable(SignInClientCallbacks callbacks, SignInResponse response, int kind) {
    this.callbacks = callbacks;
    this.response = response;
    this.kind = kind;
  }

  @Override
  public void run() {
    // A kind other than 1 does nothing at all.
    switch (kind) {
      case 1:
        callbacks.onSignInComplete(response);
        break;
    }
  }
}
