package signin;

/**
 * What a sign-in client hears from the sign-in service.
 */
public interface SignInCallbacks {
  /**
   * May arrive on a binder thread; SignInClientCallbacks posts it to its handler.
   */
  void onSignInComplete(SignInResponse response);
}
