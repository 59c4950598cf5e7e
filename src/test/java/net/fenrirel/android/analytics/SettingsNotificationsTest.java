/*
 * Starts the service with the battery validation action and checks two notifications. The battery
 * optimisation notification stays until the app is exempt, and the permission notification stays
 * until the foreground permissions are all granted. Each check repeats the same action after
 * changing the condition in the Robolectric shadows.
 */
package net.fenrirel.android.analytics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The notifications that lead to the battery optimisation and the permission settings.
 */
public class SettingsNotificationsTest extends AppTestBase {

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void batteryNotificationStaysUntilTheAppIsExempt() {
        connect();
        // The app is not exempt from battery optimisation at this point, so the notification is
        // posted.
        startService(GlobalDefinitions.ACTION_VALIDATE_BATTERY_SETTINGS);
        assertNotNull(notifications().getNotification(GlobalDefinitions.NOTIFICATION_ID_BATTERY_SETTINGS));

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        startService(GlobalDefinitions.ACTION_VALIDATE_BATTERY_SETTINGS);
        // Once the power manager reports the app as exempt, the same action cancels it.
        assertNull(notifications().getNotification(GlobalDefinitions.NOTIFICATION_ID_BATTERY_SETTINGS));
    }

    @Test
    public void permissionsNotificationStaysUntilTheForegroundPermissionsAreGranted() {
        shadowOf(app).grantPermissions(PermissionUtil.FOREGROUND_RUNTIME_PERMISSIONS);
        // One foreground permission still missing is enough to post the permission notification.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        connect();
        startService(GlobalDefinitions.ACTION_VALIDATE_BATTERY_SETTINGS);
        assertNotNull(notifications().getNotification(GlobalDefinitions.NOTIFICATION_ID_PERMISSION_SETTINGS));

        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        startService(GlobalDefinitions.ACTION_VALIDATE_BATTERY_SETTINGS);
        // Granting the last missing permission and repeating the action removes it.
        assertNull(notifications().getNotification(GlobalDefinitions.NOTIFICATION_ID_PERMISSION_SETTINGS));
    }
}
