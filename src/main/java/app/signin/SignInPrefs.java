/*
 * Lazily builds one process-wide wrapper around a fixed private SharedPreferences file, with
 * instanceLock making concurrent callers receive the same object.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import app.util.Checks;

public final class SignInPrefs {

    public static final ReentrantLock instanceLock = new ReentrantLock();
    @GuardedBy("sLk")
    public static SignInPrefs instance;

    public final ReentrantLock lock = new ReentrantLock();
    @GuardedBy("mLk")
    public final SharedPreferences preferences;

    public SignInPrefs(Context context) {
        preferences = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static SignInPrefs getInstance(Context context) {
        Checks.checkNotNull(context);
        instanceLock.lock();

        SignInPrefs sharedPrefs;
        try {
            if (instance == null) {
                // Only the first caller's context is used, through its application context, and
                // later contexts are ignored.
                instance = new SignInPrefs(context.getApplicationContext());
            }

            sharedPrefs = instance;
        } finally {
            // Unlocking in finally releases the lock even when construction throws.
            instanceLock.unlock();
        }

        return sharedPrefs;
    }
}
