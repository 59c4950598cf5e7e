/*
 * Records boot and shutdown events in the default shared preferences and reads them back for
 * reporting. intent acts on the "ACTION_BOOTRECEIVER" service intents that BootReceiver sends,
 * which carry the original broadcast action in an extra. Shutdown and reboot store a reason and a
 * shutdown time. Boot completed stores the boot time and copies the saved uptime into the latest
 * uptime slot. update saves the current elapsed realtime, so the last value saved before power-off
 * serves as the previous session's uptime.
 */
package net.fenrirel.android.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.TimeUnit;

class BootData {
    private static final String TAG = "BootData";

    private static final String SP_UPTIME = "current_uptime";
    private static final String SP_LATEST_UPTIME = "latest_uptime";
    private static final String SP_LATEST_BOOT_REASON = "latest_boot_reason";
    private static final String SP_LATEST_BOOT_TIME = "latest_boot_time";
    private static final String SP_LATEST_SHUTDOWN_TIME = "latest_shutdown_time";

    private static final String BOOT_REASON_SHUTDOWN = "Shutdown";
    private static final String BOOT_REASON_REBOOT = "Reboot";
    private static final String BOOT_REASON_LOW_BATTERY = "Battery low";
    private static final String BOOT_REASON_UNKNOWN = "Unknown";

    /**
     * The stored value is in nanoseconds: 3,600,000,000,000 ns gives 3600 s. Returns 0 when
     * nothing has been stored.
     */
    public static long latestUptime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return TimeUnit.NANOSECONDS.toSeconds(sp.getLong(SP_LATEST_UPTIME, 0));
    }

    /**
     * Null until a shutdown, reboot or unknown reason has been recorded.
     */
    public static String latestBootReason(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(SP_LATEST_BOOT_REASON, null);
    }

    public static void update(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();

        // elapsedRealtimeNanos counts from boot and includes deep sleep.
        spe.putLong(SP_UPTIME, SystemClock.elapsedRealtimeNanos());
        spe.apply();
    }

    public static String latestBootTime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long bootTime = sp.getLong(SP_LATEST_BOOT_TIME, 0);

        // 0 means never recorded and is returned as null instead of a formatted epoch time.
        return bootTime > 0 ? DateUtil.getTimeString(bootTime) : null;
    }

    public static String latestShutdownTime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long shutdownTime = sp.getLong(SP_LATEST_SHUTDOWN_TIME, 0);

        return shutdownTime > 0 ? DateUtil.getTimeString(shutdownTime) : null;
    }

    public static void intent(Context context, Intent intent) {
        // Any other action returns without touching preferences.
        if (!intent.getAction().contentEquals("ACTION_BOOTRECEIVER"))
            return;

        String receivedIntent = intent.getStringExtra("BOOT_RECEIVER_ACTION");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();

        if (receivedIntent != null) {
            Log.i(TAG, "intent:" + receivedIntent);

            switch (receivedIntent) {
                case Intent.ACTION_BOOT_COMPLETED:
                    // Example: a stored boot time of 100 and shutdown time of 50 means nothing was
                    // recorded since the previous boot, so the reason becomes Unknown.
                    if (sp.getLong(SP_LATEST_BOOT_TIME, 0) > sp.getLong(SP_LATEST_SHUTDOWN_TIME, 0)) {
                        // if there's a discrepancy, something went wrong during the last shutdown
                        spe.putString(SP_LATEST_BOOT_REASON, BOOT_REASON_UNKNOWN);
                    }
                    // Copies whatever SP_UPTIME holds at this moment into the latest uptime slot.
                    long uptime = sp.getLong(SP_UPTIME, 0);
                    spe.putLong(SP_LATEST_UPTIME, uptime);
                    spe.putLong(SP_LATEST_BOOT_TIME, System.currentTimeMillis());
                    spe.apply();
                    break;
                case Intent.ACTION_SHUTDOWN:
                    // A level below 2 counts as a low battery shutdown, including the -1 left when
                    // no battery broadcast was seen.
                    if (BatteryMonitor.sBatteryLevel < 2) {
                        spe.putString(SP_LATEST_BOOT_REASON, BOOT_REASON_LOW_BATTERY);
                    } else {
                        spe.putString(SP_LATEST_BOOT_REASON, BOOT_REASON_SHUTDOWN);
                    }
                    spe.putLong(SP_LATEST_SHUTDOWN_TIME, System.currentTimeMillis());
                    spe.apply();
                    break;
                case Intent.ACTION_REBOOT:
                // Stamping a shutdown time here keeps the next boot-completed check from marking
                // the reason Unknown.
                case "android.intent.action.QUICKBOOT_POWERON":
                    spe.putString(SP_LATEST_BOOT_REASON, BOOT_REASON_REBOOT);
                    spe.putLong(SP_LATEST_SHUTDOWN_TIME, System.currentTimeMillis());
                    spe.apply();
                    break;
            }
        }
    }
}
