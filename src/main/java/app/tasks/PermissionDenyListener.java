/*
 * Cancel handler for the permission explanation dialog. It reports every listed permission as
 * denied to the activity's onRequestPermissionsResult, using the same request code as a real
 * request, so a refusal in the dialog follows the same path as a refusal by the system.
 */
package app.tasks;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.util.Arrays;

public final class PermissionDenyListener implements DialogInterface.OnClickListener {
    public final PermissionActivity activity;
    public final String[] permissions;
    public final int requestCode;

    public PermissionDenyListener(PermissionActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = 1000000;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int[] grantResults = new int[permissions.length];
        Arrays.fill(grantResults, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
