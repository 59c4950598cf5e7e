/*
 * Shared constants for the analytics package: intent actions, intent extra keys, shared-preference
 * keys, notification IDs and the log tag. ConnectivityListener sends the connection actions to
 * UpdaterService and logs under TAG. PermissionUtil reads the disclosure-screen preference, and
 * PermissionsSettingsNotification posts under NOTIFICATION_ID_PERMISSION_SETTINGS. Changing a
 * string changes which stored preference or intent action it matches.
 */
package net.fenrirel.android.analytics;

class GlobalDefinitions {
    public static final String ACTION_ANALYTICS_UPLOAD = "net.fenrirel.analytics.UPLOAD";
    public static final String SP_DISABLE_LOCATION_ONOFF = "disableLocationOnOff";
    public static final String SP_USER_CHANGED_LOCATION_ONOFF = "userChangedLocationOnOff";

    public static final String TAG = "SafeMoveAnalytics";
    /**
     * Sent by ConnectivityListener when the system reports no active network.
     */
    public static final String ACTION_NO_CONNECTION = "net.fenrirel.cip.ACTION_NO_CONNECTION";
    /**
     * Sent for each connected event that passes the one-second throttle.
     */
    public static final String ACTION_NETWORK_CONNECTED = "net.fenrirel.cip.NETWORK_CONNECTED";
    /**
     * These five keys are non-final, so code can reassign them; the final ones are compile-time
     * constants that get inlined into the classes using them.
     */
    public static String SP_DISABLE_ANALYTICS_ONOFF = "diableAnalyticsOnOff";
    public static String SP_SAFEMOVE_CONNECTED = "SafeMoveConnected";
    public static String SP_USER_CHANGED_ONOFF = "userChangedOnOff";
    public static String SP_HIDE_ANALYTICS_ONOFF = "hideAnalyticsOnOff";
    /**
     * Read from the default preferences by PermissionUtil, where a missing value counts as false.
     */
    public static String SP_PROMINENT_IN_APP_DISCLOSURE_SCREEN_SHOWN = "prominentInAppDisclosureScreenShown";
    public static final String SP_DEVICE_IMEI = "device_imei";
    public static final String SP_DEVICE_ID = "PushFramework_device_id";
    public static final String SP_ANALYTICS_ON = "analytics_on";
    public static final String SP_LOCATION_ON = "location_on";
    public static final String SP_DEVICE_SERIAL = "device_serial";
    public static final String ACTION_ANALYTICS_COLLECT_DATA = "net.fenrirel.analytics.collectdata";
    /**
     * The device ID length check: UserId refuses IDs shorter than this, and Utils takes only IDs
     * longer than it.
     */
    public static final int MIN_DEVICE_ID_LENGTH = 10;
    public static final int MOCK_LOCATION_DISTANCE_CRITERION = 1000;
    public static final int NOTIFICATION_ID = 1313131;
    public static final String ACTION_BOOTRECEIVER = "ACTION_BOOTRECEIVER";
    public static final String ACTION_CIP_STATUS_UPDATE = "net.fenrirel.cip.ACTION_CIP_STATUS_UPDATE";

    public static final String ACTION_VALIDATE_BATTERY_SETTINGS = "net.fenrirel.cip.ACTION_VALIDATE_BATTERY_SETTINGS";
    /**
     * Sent only for a connected Wi-Fi network, right after ACTION_NETWORK_CONNECTED.
     */
    public static final String ACTION_WIFI_CONNECTED = "net.fenrirel.cip.ACTION_WIFI_CONNECTED";
    public static final String ACTION_WIFI_ENABLED = "net.fenrirel.cip.ACTION_WIFI_ENABLED";
    public static final String ACTION_WIFI_DISABLED = "net.fenrirel.cip.ACTION_WIFI_DISABLED";
    public static final String BOOT_RECEIVER_ACTION = "BOOT_RECEIVER_ACTION";
    public static final int NOTIFICATION_ID_BATTERY_SETTINGS = 2;
    /**
     * Used as both the notification ID and the PendingIntent request code in
     * PermissionsSettingsNotification.
     */
    public static final int NOTIFICATION_ID_PERMISSION_SETTINGS = 3;

    public static final String EXTRA_CIP_FLOWS = "net.fenrirel.android.analytics.CIP_FLOWS";
    public static final String EXTRA_CIP_MBPS = "net.fenrirel.android.analytics.CIP_MBPS";
    public static final String EXTRA_CIP_IKE= "net.fenrirel.android.analytics.CIP_IKE";
    public static final String EXTRA_CIP_IPSEC = "net.fenrirel.android.analytics.CIP_IPSEC";
    public static final String EXTRA_IKE_FAIL_COUNT = "net.fenrirel.android.analytics.IKE_FAIL_COUNT";
    public static final String EXTRA_IPSEC_FAIL_COUNT = "net.fenrirel.android.analytics.IPSEC_FAIL_COUNT";

}
