/*
 * OK handler for the permission explanation dialog: it asks the system for the listed permissions
 * under request code 1000000, and the answer arrives in the activity's onRequestPermissionsResult.
 */
package app.tasks;

import android.content.DialogInterface;

public final class PermissionRequestListener implements DialogInterface.OnClickListener {
    public final PermissionActivity activity;
    public final String[] permissions;
    public final int requestCode;

    public PermissionRequestListener(PermissionActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = 1000000;
    }

    @Override
    public final void onClick (DialogInterface dialog, int which) {
        activity.requestPermissions(permissions, requestCode);
    }
}
