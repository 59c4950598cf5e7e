/*
 * Carries one call, getVpnInfo, whose only argument is an IVpnCallBack handed over as a binder. A
 * client obtains the service through Stub.asInterface, as a Proxy when the service lives in
 * another process. The Proxy writes the token and the callback's binder and then waits for the
 * reply. On the service side, Stub checks the token and rewraps the binder with
 * IVpnCallBack.Stub.asInterface before calling the implementation.
 */
package net.fenrirel.android.cip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The VPN API of the companion app: the client hands over a callback that then receives each VPN
 * status intent.
 */
public interface IVpnApiService extends IInterface {
    /**
     * Proxy writes this token and Stub checks it; the Stub also registers itself under it for
     * in-process lookup.
     */
    public static String DESCRIPTOR = "net.fenrirel.android.cip.IVpnApiService";

    public void getVpnInfo(final IVpnCallBack callBack) throws RemoteException;

    public static class Default implements IVpnApiService {

        @Override public void getVpnInfo(final IVpnCallBack callBack) throws RemoteException {}
        @Override public IBinder asBinder() { return null; }
    }

    public static abstract class Stub extends Binder implements IVpnApiService {

        static final int TRANSACTION_getVpnInfo = IBinder.FIRST_CALL_TRANSACTION + 0;

        /**
         * Attaching under DESCRIPTOR lets asInterface return this object directly in-process.
         */
        public Stub() { this.attachInterface(this, IVpnApiService.DESCRIPTOR); }

        /**
         * A null binder gives null, a local one the object itself, and a remote one a new Proxy.
         */
        public static IVpnApiService asInterface(final IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(IVpnApiService.DESCRIPTOR);
            if (iin != null && iin instanceof IVpnApiService)
                return (IVpnApiService)iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry the token; a mismatch makes enforceInterface throw
            // SecurityException.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
                data.enforceInterface(IVpnApiService.DESCRIPTOR);
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(IVpnApiService.DESCRIPTOR);
                    return true;
                case TRANSACTION_getVpnInfo:
                    // A null callback is sent as a null binder and arrives here as null.
                    this.getVpnInfo(IVpnCallBack.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    break;
            }
            // Other codes fall to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVpnApiService {

            private IBinder mRemote;

            Proxy(final IBinder remote) { this.mRemote = remote; }

            @Override public IBinder asBinder() { return this.mRemote; }
            public String getInterfaceDescriptor() { return IVpnApiService.DESCRIPTOR; }

            @Override public void getVpnInfo(final IVpnCallBack callBack) throws RemoteException {
                final Parcel _data = Parcel.obtain(), _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IVpnApiService.DESCRIPTOR);
                    // Only the callback's binder crosses, so the service calls back into this
                    // client's object for as long as it holds it.
                    _data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
                    // Flags 0 make this wait until getVpnInfo has returned on the service side.
                    // The reply holds only the exception marker, and finally releases both
                    // parcels.
                    this.mRemote.transact(Stub.TRANSACTION_getVpnInfo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
