package signin.ipc;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Determines which (if any) PendingIntent mutability flag to use.
 */
public final class PlatformFlags {
  /**
   * PendingIntent#FLAG_MUTABLE on Android 12 and later (including S-Z preview builds),
   * 0 otherwise.
   */
  public static final int mutabilityFlag;

  static {
    int sdk = Build.VERSION.SDK_INT;
    int flag = PendingIntent.FLAG_MUTABLE;
    // Before S the flag is 0, except R-level preview builds whose codename is a single letter from
    // S to Z.
    if (sdk < Build.VERSION_CODES.S) {
      if (sdk >= Build.VERSION_CODES.R) {
        String codename = Build.VERSION.CODENAME;
        // A codename such as "S" or "T" counts as Android 12 or later.
        if (codename.length() != 1 || codename.charAt(0) < 'S' || codename.charAt(0) > 'Z') {
          flag = 0;
        }
      } else {
        flag = 0;
      }
    }
    mutabilityFlag = flag;
  }
}
