/*
 * Carries two parameterless calls, pushConnected and pushDisconnected, across Binder to an object
 * that extends Stub. A client passes its Stub along with a topic to IApiService.registerPush, and
 * the service side gets it back through Stub.asInterface. The two calls differ only in their
 * transaction code, so Proxy sends both through one helper that writes the token, waits for the
 * reply and rethrows any exception it holds.
 */
package net.fenrirel.android.cip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback contract that tells the client when its push channel connects and disconnects.
 */
public interface IPushCallBack extends IInterface {
    /**
     * Proxy writes this token and Stub checks it; the Stub also registers itself under it for
     * in-process lookup.
     */
    public static String DESCRIPTOR = "net.fenrirel.android.cip.IPushCallBack";

    public void pushConnected() throws RemoteException;
    public void pushDisconnected() throws RemoteException;

    public static class Default implements IPushCallBack {

        @Override public void pushConnected() throws RemoteException {}
        @Override public void pushDisconnected() throws RemoteException {}
        @Override public IBinder asBinder() { return null; }
    }

    public static abstract class Stub extends Binder implements IPushCallBack {

        /**
         * The codes follow declaration order from FIRST_CALL_TRANSACTION, so pushDisconnected is +
         * 1; Proxy and Stub must share them, since swapping them would swap the two events.
         */
        static final int TRANSACTION_pushConnected = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_pushDisconnected = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Attaching under DESCRIPTOR lets asInterface return this object directly in-process.
         */
        public Stub() { this.attachInterface(this, IPushCallBack.DESCRIPTOR); }

        /**
         * A null binder gives null, a local one the object itself, and a remote one a new Proxy.
         */
        public static IPushCallBack asInterface(final IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(IPushCallBack.DESCRIPTOR);
            if (iin != null && iin instanceof IPushCallBack)
                return (IPushCallBack)iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry the token; a mismatch makes enforceInterface throw
            // SecurityException.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
                data.enforceInterface(IPushCallBack.DESCRIPTOR);
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(IPushCallBack.DESCRIPTOR);
                    return true;
                case TRANSACTION_pushConnected:
                    this.pushConnected();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_pushDisconnected:
                    this.pushDisconnected();
                    reply.writeNoException();
                    return true;
                default:
                    break;
            }
            // Other codes fall to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPushCallBack {

            private IBinder mRemote;

            Proxy(final IBinder remote) { this.mRemote = remote; }

            @Override public IBinder asBinder() { return this.mRemote; }
            public String getInterfaceDescriptor() { return IPushCallBack.DESCRIPTOR; }

            @Override public void pushConnected() throws RemoteException {
                call(Stub.TRANSACTION_pushConnected);
            }

            @Override public void pushDisconnected() throws RemoteException {
                call(Stub.TRANSACTION_pushDisconnected);
            }

            /**
             * Neither call has arguments or a result, so the code is the only thing that differs.
             * Flags 0 make the call wait, and finally releases both parcels even when
             * readException rethrows.
             */
            private void call(final int code) throws RemoteException {
                final Parcel _data = Parcel.obtain(), _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IPushCallBack.DESCRIPTOR);
                    this.mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
