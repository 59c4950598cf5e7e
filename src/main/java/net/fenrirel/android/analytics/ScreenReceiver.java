package net.fenrirel.android.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Receives the screen on/off and user present broadcasts. Screen time is kept in static fields so it is not
 * tied to a single receiver instance; the static functions are called from within the app, either UI or
 * background service.
 */

public class ScreenReceiver extends BroadcastReceiver {

    /**
     * Starts true when the screen is already interactive at construction, since no USER_PRESENT
     * broadcast arrives for a session that began earlier.
     */
    private boolean mUserPresent = false;
    Context mContext;
    IFileReport mSafeMoveReport;

    public ScreenReceiver(Context context, IFileReport safeMoveReport) {
        mContext = context;
        mSafeMoveReport = safeMoveReport;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm.isInteractive())
            mUserPresent = true;

    }

    public boolean isUserPresent() {
        return mUserPresent;
    }

    /**
     * Both values are whole seconds of elapsedRealtime, which keeps counting in deep sleep; 0
     * means no screen-on period is open.
     */
    private static long sScreenStart = 0;
    private static long sScreenTime = 0;

    /**
     * Returns seconds of screen-on time since the last call. Example: screen on at 100 s, call at
     * 160 s returns 60 and moves the start to 160, so the next call counts only from there.
     */
    public static long readAndResetScreenTime() {
        // If the screen is still on, add the time so far and restart the measurement from now

        if (sScreenStart != 0) {
            sScreenTime += TimeUnit.NANOSECONDS.toSeconds(SystemClock.elapsedRealtimeNanos()) - sScreenStart;
            sScreenStart = TimeUnit.NANOSECONDS.toSeconds(SystemClock.elapsedRealtimeNanos()); // Reset sScreenTime start time

        }

        long timeToReturn = sScreenTime;
        sScreenTime = 0;
        return timeToReturn;

    }

    /**
     * Resets the accumulated total, so anything measured before this call is discarded.
     */
    public static void start(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm.isInteractive()) {
            sScreenStart = TimeUnit.NANOSECONDS.toSeconds(SystemClock.elapsedRealtimeNanos()); // Get start time when the app starts, but only assume screen on if it actually is
        }

        sScreenTime = 0;

    }

    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // the action name contains no personal info so ok to log
        if (ESLog.on) Log.i("SafeMoveAnalytics", "ScreenReceiver action: " + action);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean on = preferences.getBoolean("analytics_on", false);

        // Screen-on time is recorded only while analytics_on is set; if it is switched on
        // mid-session, the start stays 0 until the next SCREEN_ON or start().
        if (action.contentEquals(Intent.ACTION_SCREEN_ON)) {

            if (on) {
                sScreenStart = TimeUnit.NANOSECONDS.toSeconds(SystemClock.elapsedRealtimeNanos()); // Get start time when action received
            }
        } else if (action.contentEquals(Intent.ACTION_SCREEN_OFF)) {

            // Presence is cleared even with analytics off, so isUserPresent stays accurate
            // regardless of the setting.
            mUserPresent = false;
            if (on) {
                if (sScreenStart != 0) { // Note may get here without a recorded screen on, so must check
                    sScreenTime += TimeUnit.NANOSECONDS.toSeconds(SystemClock.elapsedRealtimeNanos()) - sScreenStart;
                    // Setting the start to 0 closes the period so a second SCREEN_OFF or a later
                    // read adds nothing twice.
                    sScreenStart = 0;
                }
            } else {
                // With analytics off the open period is closed uncounted, so it cannot span the
                // time that the screen is off.
                sScreenStart = 0;
            }
        } else if (action.contentEquals(Intent.ACTION_USER_PRESENT)) {

            mUserPresent = true;
            // Ask the service to validate the battery settings
            Intent serviceIntent = new Intent(context, UpdaterService.class);
            serviceIntent.setAction("net.fenrirel.cip.ACTION_VALIDATE_BATTERY_SETTINGS");
            Utils.startService(context, serviceIntent);

        }

        // Every received action is passed on, including ones not handled above, but only when
        // analytics_on is set.
        if (on) {
            mSafeMoveReport.report(intent);
        }
    }
}
