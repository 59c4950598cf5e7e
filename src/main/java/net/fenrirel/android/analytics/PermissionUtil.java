/*
 * Checks and requests Android runtime permissions for location, notifications and phone state.
 * arePermissionsGranted stops at the first denied permission. requestPermissions opens the system
 * dialog only when that check fails, and it returns true when nothing needs asking.
 * requestAllRuntimePermissions picks the set by API level, and the outcome of a request arrives
 * later through the activity's permission callback under requestId, not through the return value.
 */
package net.fenrirel.android.analytics;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static android.Manifest.permission.READ_PHONE_STATE;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {
    public static final String[] FOREGROUND_RUNTIME_PERMISSIONS = new String[]{
            ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, POST_NOTIFICATIONS, READ_PHONE_STATE, READ_PHONE_NUMBERS};
    public static final String[] BACKGROUND_RUNTIME_PERMISSIONS = new String[]{ACCESS_BACKGROUND_LOCATION};

    public static boolean isPermissionGranted(Context context, String permission) {
        return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * An empty array gives true, since the loop never runs.
     */
    public static boolean arePermissionsGranted(Context context, String[] permissions) {
        boolean allPermissionsGranted = true;
        for (String permission : permissions) {
            if (!(isPermissionGranted(context, permission))) {
                allPermissionsGranted = false;
                break;
            }
        }
        return allPermissionsGranted;
    }

    /**
     * False until something stores true under that key.
     */
    public static boolean prominentInAppDisclosureScreenShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(GlobalDefinitions.SP_PROMINENT_IN_APP_DISCLOSURE_SCREEN_SHOWN, false);
    }

    public static boolean requestPermissions(Activity activity, Context context, int requestId,
                                             String[] permissions) {
        if (arePermissionsGranted(context, permissions)) {
            return true;
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestId);
            return false;
        }
    }

    public static boolean requestAllRuntimePermissions(Activity activity, Context context, int requestId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Joins the foreground set and then the background set, e.g. five plus one gives a
            // six-entry array.
            String[] allRuntimePermissions = new String[FOREGROUND_RUNTIME_PERMISSIONS.length + BACKGROUND_RUNTIME_PERMISSIONS.length];
            System.arraycopy(FOREGROUND_RUNTIME_PERMISSIONS, 0, allRuntimePermissions, 0, FOREGROUND_RUNTIME_PERMISSIONS.length);
            System.arraycopy(BACKGROUND_RUNTIME_PERMISSIONS, 0, allRuntimePermissions, FOREGROUND_RUNTIME_PERMISSIONS.length, BACKGROUND_RUNTIME_PERMISSIONS.length);
            return requestPermissions(activity, context, requestId, allRuntimePermissions);
        } else {
            // From R on, the platform ignores a request that combines background and foreground
            // location, so only the foreground set is asked for here.
            return requestPermissions(activity, context, requestId, FOREGROUND_RUNTIME_PERMISSIONS);
        }
    }
}
