package net.fenrirel.android.cip;

import android.content.Intent;
import android.os.RemoteException;

/**
 * Stand-in for the companion VPN app's VPN API service (class
 * net.fenrirel.android.cip.VpnApiService, bound with the action
 * safemove.intent.action.bindToVpnApi). It is not the companion app: it keeps the callback that the
 * client hands over and passes it each VPN status intent given to it.
 */
public class VpnApiService extends IVpnApiService.Stub {

    private IVpnCallBack mCallBack = null;

    @Override public void getVpnInfo(IVpnCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * The status extras are safemove.EXTRA_CIP_IKE, _IPSEC, _FLOWS, _MBPS, _IKE_FAIL_COUNT and
     * _IPSEC_FAIL_COUNT. Returns false while no client has registered.
     */
    public boolean sendStatus(Intent status) throws RemoteException {
        IVpnCallBack callBack = mCallBack;
        if (callBack == null)
            return false;
        callBack.receiveIntent(status);
        return true;
    }
}
