/*
 * Carries one parameterless call, callingBack, across Binder. The receiving object extends Stub,
 * and the other process reaches it through a Proxy that Stub.asInterface builds around its binder.
 * A client can hand its Stub to IApiService.callBack, which sends it as a binder. Each call sends
 * only the interface token and waits for a reply that holds nothing but the exception marker.
 */
package net.fenrirel.android.cip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback contract with a single call that the other side of a Binder connection makes to reach
 * back to its client.
 */
public interface ICallBack extends IInterface {
    /**
     * Proxy writes this token and Stub checks it; the Stub also registers itself under it for
     * in-process lookup.
     */
    public static String DESCRIPTOR = "net.fenrirel.android.cip.ICallBack";

    /**
     * Through a Proxy this blocks until the receiver's implementation returns.
     */
    public void callingBack() throws RemoteException;

    public static class Default implements ICallBack {

        @Override public void callingBack() throws RemoteException {}
        @Override public IBinder asBinder() { return null; }
    }

    public static abstract class Stub extends Binder implements ICallBack {

        static final int TRANSACTION_callingBack = IBinder.FIRST_CALL_TRANSACTION + 0;

        /**
         * Registering under DESCRIPTOR lets asInterface return this object directly when caller
         * and receiver share a process.
         */
        public Stub() { this.attachInterface(this, ICallBack.DESCRIPTOR); }

        /**
         * A null binder gives null, a local binder gives the object itself, and a remote one gets
         * a new Proxy.
         */
        public static ICallBack asInterface(final IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(ICallBack.DESCRIPTOR);
            if (iin != null && iin instanceof ICallBack)
                return (ICallBack)iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry the token; a mismatch makes enforceInterface throw
            // SecurityException.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
                data.enforceInterface(ICallBack.DESCRIPTOR);
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(ICallBack.DESCRIPTOR);
                    return true;
                case TRANSACTION_callingBack:
                    this.callingBack();
                    reply.writeNoException();
                    return true;
                default:
                    break;
            }
            // Other codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICallBack {

            private IBinder mRemote;

            Proxy(final IBinder remote) { this.mRemote = remote; }

            @Override public IBinder asBinder() { return this.mRemote; }
            public String getInterfaceDescriptor() { return ICallBack.DESCRIPTOR; }

            @Override public void callingBack() throws RemoteException {
                final Parcel _data = Parcel.obtain(), _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICallBack.DESCRIPTOR);
                    // Flags 0 make the call wait for the receiver. readException then rethrows an
                    // exception written into the reply, and finally releases both parcels either
                    // way.
                    this.mRemote.transact(Stub.TRANSACTION_callingBack, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
