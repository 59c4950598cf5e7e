/*
 * Binds to a VPN API service in another package over AIDL and relays its status reports into this
 * app. Once connected, it registers mVpnCallBack through getVpnInfo. When analytics is on, each
 * intent the service sends back is copied into an UpdaterService intent under this app's extra
 * names. The listener hears when the connection is made or lost. Call bindToService before
 * expecting reports, and unbindService to release the binding.
 */
package net.fenrirel.android.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import net.fenrirel.android.cip.IVpnApiService;
import net.fenrirel.android.cip.IVpnCallBack;

public class CipStatusApi {
    private Context mContext = null;
    private CipStatusApiListener mListener = null;
    private IVpnApiService mService;
    
    /**
     * Incoming AIDL calls run on a binder thread of this process, not on the main thread.
     */
    private IVpnCallBack mVpnCallBack = new IVpnCallBack.Stub() {
        
        @Override
        public void receiveIntent(Intent intent) throws RemoteException {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            
            // The preference is checked on every callback, so turning analytics off stops
            // forwarding without unbinding.
            if (sp.getBoolean("analytics_on", false) == false) {
                return;
            }
                        
            Bundle extras = intent.getExtras();
            if(extras != null) {
                // Missing keys become "" and 0, so UpdaterService always receives all six extras.
                String cipIke = extras.getString("safemove.EXTRA_CIP_IKE", "");
                String cipIpsec = extras.getString("safemove.EXTRA_CIP_IPSEC", "");
                String cipFlows = extras.getString("safemove.EXTRA_CIP_FLOWS", "");
                String cipMbps = extras.getString("safemove.EXTRA_CIP_MBPS", "");
                int ikeFailCount = extras.getInt("safemove.EXTRA_IKE_FAIL_COUNT", 0);
                int ipsecFailCount = extras.getInt("safemove.EXTRA_IPSEC_FAIL_COUNT", 0);
                
                Intent uIntent = new Intent(mContext, UpdaterService.class);
                uIntent.setAction("net.fenrirel.cip.ACTION_CIP_STATUS_UPDATE");
                uIntent.putExtra("net.fenrirel.android.analytics.CIP_IKE", cipIke);
                uIntent.putExtra("net.fenrirel.android.analytics.CIP_IPSEC", cipIpsec);
                uIntent.putExtra("net.fenrirel.android.analytics.CIP_FLOWS", cipFlows);
                uIntent.putExtra("net.fenrirel.android.analytics.CIP_MBPS", cipMbps);
                uIntent.putExtra("net.fenrirel.android.analytics.IKE_FAIL_COUNT", ikeFailCount);
                uIntent.putExtra("net.fenrirel.android.analytics.IPSEC_FAIL_COUNT", ipsecFailCount);
                
                Utils.startService(mContext, uIntent);
            }
        }
    };
        
    public CipStatusApi(Context context, CipStatusApiListener listener) {
        mContext = context;
        mListener = listener;
    }
    
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with our
            // service through an IDL interface, so get a client-side
            // representation of that from the raw service object.
            mService = IVpnApiService.Stub.asInterface(service);
            
            try {
                // The listener is told it is connected only after the callback registers; on
                // RemoteException it hears nothing.
                mService.getVpnInfo(mVpnCallBack);
                mListener.CipStatusApiConnected();
            } catch (RemoteException e) {
                Log.e("CipStatusApi", "ServiceConnection - RemoteException: " + e.getMessage());
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            mService = null;
            Log.w("CipStatusApi", "Unexpectedly unbound from service");
            mListener.CipStatusApiDisconnected();
        }
    };
    
    public void bindToService() {
        
        // When already connected, no second bind is made, and the listener is told it is connected
        // again at once.
        if (mService == null) {
            Intent apiServiceIntent = new Intent();
            // An explicit component, so the bind targets only that package's service.
            apiServiceIntent.setClassName("net.fenrirel.android.cip", "net.fenrirel.android.cip.VpnApiService");
            apiServiceIntent.setAction("safemove.intent.action.bindToVpnApi");

            try {
                // The boolean result is not checked; the listener learns of success only through
                // onServiceConnected.
                mContext.bindService(apiServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                Log.e("CipStatusApi", "no permission to bind to service");
                e.printStackTrace();
            }
        } else {
            mListener.CipStatusApiConnected();
        }
    }
    
    public void unbindService() {
        // A bind that has not connected, or has dropped, is unbound too.
        try {
            mContext.unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            // not bound; nothing to release
        }
        // Cleared so that a later bindToService binds again instead of reporting the old
        // connection.
        mService = null;
    }
}
