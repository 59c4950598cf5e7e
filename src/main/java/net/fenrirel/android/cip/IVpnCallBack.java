/*
 * Defines a binder interface with one call that hands an Intent from one process to another. Stub
 * is the receiving side: onTransact unpacks incoming transactions and forwards them to
 * receiveIntent, and asInterface gives callers either the local object or a Proxy. Proxy is the
 * sending side: it writes the interface token and the Intent into a Parcel, transacts, and
 * rethrows any exception the receiver reported. _Parcel holds the nullable-object encoding both
 * sides share, which is an int flag followed by the object's contents when the flag is 1.
 */
package net.fenrirel.android.cip;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IVpnCallBack extends IInterface {
    /**
     * Proxy writes this as the first token and Stub.onTransact checks it, so both processes must
     * use the same string.
     */
    public static String DESCRIPTOR = "net.fenrirel.android.cip.IVpnCallBack";

    public void receiveIntent(final Intent intent) throws RemoteException;

    public static class Default implements IVpnCallBack {

        @Override public void receiveIntent(final Intent intent) throws RemoteException {}
        @Override public IBinder asBinder() { return null; }
    }

    public static abstract class Stub extends Binder implements IVpnCallBack {

        static final int TRANSACTION_receiveIntent = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() { this.attachInterface(this, IVpnCallBack.DESCRIPTOR); }

        /**
         * Within the same process, queryLocalInterface returns the Stub itself and calls skip
         * parceling; otherwise the binder is wrapped in a Proxy.
         */
        public static IVpnCallBack asInterface(final IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(IVpnCallBack.DESCRIPTOR);
            if (iin != null && iin instanceof IVpnCallBack)
                return (IVpnCallBack)iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes carry the token; enforceInterface throws a
            // SecurityException if the token differs.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
                data.enforceInterface(IVpnCallBack.DESCRIPTOR);
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(IVpnCallBack.DESCRIPTOR);
                    return true;
                case TRANSACTION_receiveIntent:
                    // Reads the flag written by writeTypedObject, so a null Intent sent by Proxy
                    // arrives here as null.
                    this.receiveIntent(_Parcel.readTypedObject(data, Intent.CREATOR));
                    reply.writeNoException();
                    return true;
                default:
                    break;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVpnCallBack {

            private IBinder mRemote;

            Proxy(final IBinder remote) { this.mRemote = remote; }

            @Override public IBinder asBinder() { return this.mRemote; }
            public String getInterfaceDescriptor() { return IVpnCallBack.DESCRIPTOR; }

            @Override public void receiveIntent(final Intent intent) throws RemoteException {
                final Parcel _data = Parcel.obtain(), _reply = Parcel.obtain();
                try {
                    // Token and Intent are written in the order Stub reads them; readException
                    // rethrows an exception written by the receiver.
                    _data.writeInterfaceToken(IVpnCallBack.DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, intent, 0);
                    this.mRemote.transact(Stub.TRANSACTION_receiveIntent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public static class _Parcel {

        private static <T> T readTypedObject(final Parcel parcel, final Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0)
                return c.createFromParcel(parcel);
            else
                return null;
        }

        private static <T extends Parcelable> void writeTypedObject(final Parcel parcel, final T t, final int parcelableFlags) {
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, parcelableFlags);
            } else
                parcel.writeInt(0);
        }
    }
}
