/*
 * Reacts to Wi-Fi broadcasts and forwards some of them to UpdaterService through
 * Utils.startService. A network state change is only logged, with the reason when the network is
 * neither connected nor connecting. A Wi-Fi state change sends a custom enabled or disabled action
 * only for the enabling, disabling and unknown states, and each scan-results broadcast is
 * forwarded under its own platform action.
 */
package net.fenrirel.android.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiEvents extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if( ESLog.on ) { Log.i("SafeMoveAnalytics", "WifiEvents.onReceive()"); }
        if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        {
            //WIFI network state changed
            if( ESLog.on ) { Log.i("SafeMoveAnalytics", "WifiEvents network state changed"); }


            // A broadcast without a NetworkInfo extra ends here; nothing else is done for this
            // action.
            NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            if (netInfo == null)
            {
                return;
            }

            if (netInfo.isConnectedOrConnecting() == false) {
                if (ESLog.on) { Log.i("SafeMoveAnalytics", "WifiEvents network state changed reason: " + netInfo.getReason()); }
            }

        }
        else if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
        {
            //WIFI Enabled/Disabled

            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

            if ( ESLog.on ) { Log.i("SafeMoveAnalytics", "WifiEvents wifi state changed wifiState: " + wifiState); }

            // -1 is the default from getIntExtra when the extra is absent, so such broadcasts are
            // dropped.
            if (wifiState == -1)
            {
                // not known
                return;
            }

            if ( ESLog.on ) { Log.i("SafeMoveAnalytics", "WifiEvents wifi state changed wifiState: " + wifiState); }

            // Only transitional states reach the service: DISABLING and UNKNOWN both report
            // disabled and ENABLING reports enabled, while the settled ENABLED and DISABLED states
            // send nothing.
            switch(wifiState) {
                case WifiManager.WIFI_STATE_DISABLING:
                case WifiManager.WIFI_STATE_UNKNOWN:
                {
                    Intent sbintent = new Intent(context, UpdaterService.class);
                    sbintent.setAction("net.fenrirel.cip.ACTION_WIFI_DISABLED");
                    Utils.startService(context, sbintent);
                }
                break;
                case WifiManager.WIFI_STATE_ENABLING:
                {
                    Intent sbintent = new Intent(context, UpdaterService.class);
                    sbintent.setAction("net.fenrirel.cip.ACTION_WIFI_ENABLED");
                    Utils.startService(context, sbintent);
                }
                break;
                default:
                    break;
            }

        }
        else
        if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        {
            // WIFI scan result available
            if( ESLog.on ) { Log.i("SafeMoveAnalytics", "WifiEvents scan result availabled"); }


            // The service receives the platform scan-results action string unchanged.
            Intent sbintent = new Intent(context, UpdaterService.class);
            sbintent.setAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

            Utils.startService(context, sbintent);
        }
    }
}
