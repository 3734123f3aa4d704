package core;

import android.os.Handler;

import signin.SignInCallbacks;
import signin.ipc.SignInCallbacksStub;

/**
 * A sign-in client's callbacks; results arriving on a binder thread are posted to its handler.
 */
public abstract class SignInClientCallbacks extends SignInCallbacksStub implements SignInCallbacks {
  /**
   * Results are posted here, so callbacks run on its looper, not on the binder thread.
   */
  public final Handler handler;

  public SignInClientCallbacks(Handler handler) {
    this.handler = handler;
  }
}
