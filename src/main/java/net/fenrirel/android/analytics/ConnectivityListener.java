/*
 * Receives system connectivity-change broadcasts and passes them on to UpdaterService as service
 * starts. Each CONNECTIVITY_ACTION is first forwarded unchanged with its extras, and then the
 * active network picks the follow-up. With no network it sends ACTION_NO_CONNECTION; otherwise it
 * sends ACTION_NETWORK_CONNECTED, plus ACTION_WIFI_CONNECTED for a connected Wi-Fi network. The
 * time of the last connected event is kept in an instance field, so a burst within one second gets
 * only the raw forward.
 */
package net.fenrirel.android.analytics;

import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeUnit;

@SuppressWarnings({"deprecation", "RedundantSuppression"})
public class ConnectivityListener extends BroadcastReceiver {
    // Boot-clock milliseconds of the last connected event that was forwarded, 0 until the first
    // one.
    long mPreviousConnectedEvent = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(CONNECTIVITY_ACTION)) {
            if (ESLog.on) Log.i(GlobalDefinitions.TAG, "ConnectivityListener CONNECTIVITY_ACTION");

            Intent intentNet = new Intent(context, UpdaterService.class);
            intentNet.setAction(CONNECTIVITY_ACTION);
            intentNet.putExtras(intent.getExtras());
            Utils.startService(context, intentNet);

            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) { // connected to the internet
                // Uses the boot clock, so wall-clock changes do not affect the throttle; e.g.
                // previous 5000 ms and now 5800 ms gives 800, not over 1000, so the connected
                // intents are skipped.
                long newConnectedTimeStamp = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos());
                if (newConnectedTimeStamp - mPreviousConnectedEvent > 1 * 1000) { // ignore repeated events of less than a second
                    mPreviousConnectedEvent = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos());

                    Intent updaterNetIntent = new Intent(context, UpdaterService.class);
                    updaterNetIntent.setAction(GlobalDefinitions.ACTION_NETWORK_CONNECTED);
                    Utils.startService(context, updaterNetIntent);

                        // Wi-Fi is reported in addition to ACTION_NETWORK_CONNECTED, and only when
                        // the network is connected, not merely present.
                        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected()) {
                            if (ESLog.on) Log.i(GlobalDefinitions.TAG, " wifi " + "connected" + " event");

                            Intent wifiIntent = new Intent(context, UpdaterService.class);
                            wifiIntent.setAction(GlobalDefinitions.ACTION_WIFI_CONNECTED);
                            Utils.startService(context, wifiIntent);

                        }
                } else {
                    if (ESLog.on) Log.i(GlobalDefinitions.TAG, "ConnectivityListener CONNECTIVITY_ACTION already sent less than second");
                }

            } else {
                if (ESLog.on) Log.i(GlobalDefinitions.TAG, "CONNECTIVITY_ACTION no connection!");
                // no connection
                Intent updaterNetIntent = new Intent(context, UpdaterService.class);
                updaterNetIntent.setAction(GlobalDefinitions.ACTION_NO_CONNECTION);
                Utils.startService(context, updaterNetIntent);

            }
        }
    }
}
