/*
 * Gives activities a helper that checks a set of runtime permissions and requests the missing
 * ones. When the system says a rationale should be shown, it first explains them in a dialog. The
 * dialog's OK button triggers the system request through PermissionRequestListener. Its Cancel
 * button feeds an all-denied result to onRequestPermissionsResult through PermissionDenyListener,
 * so a subclass handles both outcomes in that one callback under request code 1000000.
 */
package app.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.belnebex.android.tabletmeasure.R;

import java.util.ArrayList;

public class PermissionActivity extends Activity {
    /**
     * Tests if the app already has all the required permissions and requests the missing ones.
     *
     * @param permissions the permissions to obtain
     * @param permissionsDescriptionResIds string resource ids describing the permissions to the user
     * @return true if the permissions are already granted, false if not
     */
    public final boolean ensurePermissions(final String[] permissions, final int[] permissionsDescriptionResIds) {
        ArrayList<String> deniedPermissions = new ArrayList<String>();
        ArrayList<String> cancelDueRationale = new ArrayList<String>();
        ArrayList<Integer> deniedDescriptions = new ArrayList<Integer>();
        ArrayList<Integer> rationaleDescriptions = new ArrayList<Integer>();
        // permissionsDescriptionResIds is read at the same index, so it needs at least as many
        // entries as permissions.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                // Denied permissions are split by whether the system wants a rationale shown
                // before asking again.
                if (shouldShowRequestPermissionRationale(permission)) {
                    cancelDueRationale.add(permission);
                    rationaleDescriptions.add(permissionsDescriptionResIds[i]);
                } else {
                    deniedPermissions.add(permission);
                    deniedDescriptions.add(permissionsDescriptionResIds[i]);
                }
            }
        }

        // When no rationale is needed, the system request opens directly; the method returns true
        // only when nothing was denied.
        if (cancelDueRationale.size() == 0) {
            if (deniedPermissions.size() > 0) {
                String[] permissionsToRequest = new String[deniedPermissions.size()];
                deniedPermissions.toArray(permissionsToRequest);
                requestPermissions(permissionsToRequest, 1000000);
                return false;
            }
            return true;
        }

        // Once any rationale is needed, all denied permissions go into the dialog: those without a
        // rationale first, then those with one, with descriptions appended in the same order.
        deniedPermissions.addAll(cancelDueRationale);
        deniedDescriptions.addAll(rationaleDescriptions);
        String[] requestedPermissions = new String[deniedPermissions.size()];
        deniedPermissions.toArray(requestedPermissions);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.pr_t));
        final SpannableStringBuilder body = new SpannableStringBuilder();
        body.append(getString(R.string.pr_s));
        for (int i = 0, count = deniedPermissions.size(); i < count; i++) {
            final String permission = deniedPermissions.get(i);
            // Each permission keeps the description given beside it in the input arrays.
            final int res = deniedDescriptions.get(i);
            // Shows the part after the last dot in bold, e.g. android.permission.CAMERA becomes
            // CAMERA; a name without a dot is shown whole.
            final String shortNameText = permission.substring(permission.lastIndexOf('.') + 1);
            final SpannableString shortName = new SpannableString(shortNameText);
            shortName.setSpan(new StyleSpan(Typeface.BOLD), 0, shortNameText.length(), 0);
            body.append("\n\n").append(' ').append('\u2022').append(' ');
            body.append(shortName).append('\n').append(getString(res));
        }
        builder.setMessage(body);
        builder.setPositiveButton(android.R.string.ok,
                new PermissionRequestListener(this, requestedPermissions));
        builder.setNegativeButton(android.R.string.cancel,
                new PermissionDenyListener(this, requestedPermissions));
        builder.create().show();
        // Returns false either way, because the outcome arrives later through
        // onRequestPermissionsResult.
        return false;
    }
}
