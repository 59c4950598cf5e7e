/*
 * Receives boot-related broadcasts, notes the elapsed realtime in sBootTime and hands the
 * broadcast action to UpdaterService. It sends it as an "ACTION_BOOTRECEIVER" intent whose
 * "BOOT_RECEIVER_ACTION" extra carries the original action, which BootData.intent switches on.
 */
package net.fenrirel.android.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    public static long sBootTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String receivedIntent = intent.getAction();
        if (null != receivedIntent) {
            if (ESLog.on) Log.i("SafeMoveAnalytics", "BootReceiver action: " + receivedIntent);
        }

        sBootTime = SystemClock.elapsedRealtimeNanos();

        Intent uIntent = new Intent(context, UpdaterService.class);
        uIntent.setAction("ACTION_BOOTRECEIVER");
        uIntent.putExtra("BOOT_RECEIVER_ACTION", receivedIntent);
        Utils.startService(context, uIntent);
    }
}
