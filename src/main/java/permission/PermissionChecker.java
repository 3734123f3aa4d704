package permission;

import android.Manifest;
import android.content.Context;

/**
 * The state of the Bluetooth connect permission.
 */
public final class PermissionChecker {

	/** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED. */
	public static int checkSelfPermission(Context context) {
		// Checks only this app's own grant, not whether Bluetooth is on.
		return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
	}
}
