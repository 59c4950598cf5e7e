/*
 * Carries one parameterless call, configChange, across Binder to an object that extends Stub. A
 * client passes its Stub to IApiService.getConfigChangeInfo; the service side gets it back through
 * Stub.asInterface, as a Proxy when the two are in different processes. From then on the service
 * can call configChange, which sends only the interface token and waits for a reply holding the
 * exception marker.
 */
package net.fenrirel.android.cip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback contract with a single call that tells the client that the remote configuration has
 * changed.
 */
public interface IConfigCallBack extends IInterface {
    /**
     * Proxy writes this token and Stub checks it; the Stub also registers itself under it, so
     * in-process lookups find it.
     */
    public static String DESCRIPTOR = "net.fenrirel.android.cip.IConfigCallBack";

    /**
     * Through a Proxy this blocks until the client's implementation returns.
     */
    public void configChange() throws RemoteException;

    public static class Default implements IConfigCallBack {

        @Override public void configChange() throws RemoteException {}
        @Override public IBinder asBinder() { return null; }
    }

    public static abstract class Stub extends Binder implements IConfigCallBack {

        static final int TRANSACTION_configChange = IBinder.FIRST_CALL_TRANSACTION + 0;

        /**
         * Attaching under DESCRIPTOR lets asInterface hand back this object itself in-process,
         * without a Proxy.
         */
        public Stub() { this.attachInterface(this, IConfigCallBack.DESCRIPTOR); }

        /**
         * A null binder gives null, a local one the object itself, and a remote one a new Proxy.
         */
        public static IConfigCallBack asInterface(final IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(IConfigCallBack.DESCRIPTOR);
            if (iin != null && iin instanceof IConfigCallBack)
                return (IConfigCallBack)iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes are checked for the token; a mismatch makes enforceInterface
            // throw SecurityException.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
                data.enforceInterface(IConfigCallBack.DESCRIPTOR);
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(IConfigCallBack.DESCRIPTOR);
                    return true;
                case TRANSACTION_configChange:
                    this.configChange();
                    reply.writeNoException();
                    return true;
                default:
                    break;
            }
            // Codes other than the two handled above fall to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IConfigCallBack {

            private IBinder mRemote;

            Proxy(final IBinder remote) { this.mRemote = remote; }

            @Override public IBinder asBinder() { return this.mRemote; }
            public String getInterfaceDescriptor() { return IConfigCallBack.DESCRIPTOR; }

            @Override public void configChange() throws RemoteException {
                final Parcel _data = Parcel.obtain(), _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IConfigCallBack.DESCRIPTOR);
                    // Flags 0 make this wait for the client. readException rethrows an exception
                    // written into the reply, and finally releases both parcels whether or not it
                    // throws.
                    this.mRemote.transact(Stub.TRANSACTION_configChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
