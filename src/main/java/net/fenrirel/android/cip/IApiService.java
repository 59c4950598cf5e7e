/*
 * Binds a client to the companion service over a Binder connection. A caller passes the service's
 * IBinder to Stub.asInterface. That returns the service object itself when it lives in the same
 * process, and otherwise a Proxy that writes each call's arguments into a Parcel and sends them
 * under a numbered transaction code. On the service side, Stub.onTransact checks the interface
 * token, reads the arguments back in the order the Proxy wrote them, calls the subclass's method
 * and writes a no-exception marker followed by any result. Callback objects travel as binders and
 * are rewrapped by their own Stub.asInterface on arrival.
 */
package net.fenrirel.android.cip;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The API of the companion app: configuration items, config change and push callbacks, push
 * messages, audit events and a call back to the client.
 */
public interface IApiService extends IInterface {
    /**
     * Proxy writes this token at the head of every call, and Stub checks it before reading any
     * argument. It is also the key under which a Stub registers itself for in-process lookup, so
     * both sides must use the same string.
     */
    public static String DESCRIPTOR = "net.fenrirel.android.cip.IApiService";

    /**
     * Through a Proxy each method blocks until the service's method has run, and an exception the
     * service side writes into the reply is thrown here.
     */
    public void getConfigChangeInfo(final IConfigCallBack callBack) throws RemoteException;
    public void cancelConfigChange() throws RemoteException;
    public void registerPush(final String topic, final IPushCallBack callBack) throws RemoteException;
    public void unRegisterPush() throws RemoteException;
    public void sendPush(final String topic, final String message) throws RemoteException;
    /**
     * Each item getter sends the fallback along with the item name, so the service decides what
     * comes back; Default returns the fallback unchanged.
     */
    public String itemString(final String item, final String fallback) throws RemoteException;
    public boolean itemBoolean(final String item, final boolean fallback) throws RemoteException;
    public double itemDouble(final String item, final double fallback) throws RemoteException;
    public int itemInt(final String item, final int fallback) throws RemoteException;
    /**
     * This may return null, because a null list crosses the connection as length -1 and is read
     * back as null.
     */
    public List<String> itemListString(final String item) throws RemoteException;
    public boolean auditEvent(final String type, final String subType, final String message) throws RemoteException;
    public void callBack(final ICallBack callBack) throws RemoteException;

    /**
     * This no-op implementation answers each item with its fallback and has no Binder behind it.
     */
    public static class Default implements IApiService {

        @Override public void getConfigChangeInfo(final IConfigCallBack callBack) throws RemoteException {}
        @Override public void cancelConfigChange() throws RemoteException {}
        @Override public void registerPush(final String topic, final IPushCallBack callBack) throws RemoteException {}
        @Override public void unRegisterPush() throws RemoteException {}
        @Override public void sendPush(final String topic, final String message) throws RemoteException {}
        @Override public String itemString(final String item, final String fallback) throws RemoteException { return fallback; }
        @Override public boolean itemBoolean(final String item, final boolean fallback) throws RemoteException { return fallback; }
        @Override public double itemDouble(final String item, final double fallback) throws RemoteException { return fallback; }
        @Override public int itemInt(final String item, final int fallback) throws RemoteException { return fallback; }
        /**
         * With no fallback parameter to return, the no-op answer for a list is null rather than an
         * empty list.
         */
        @Override public List<String> itemListString(final String item) throws RemoteException { return null; }
        @Override public boolean auditEvent(final String type, final String subType, final String message) throws RemoteException { return false; }
        @Override public void callBack(final ICallBack callBack) throws RemoteException {}
        @Override public IBinder asBinder() { return null; }
    }

    /**
     * The service implementation extends this class and supplies the twelve methods, and Stub
     * turns each incoming transaction into a call on one of them.
     */
    public static abstract class Stub extends Binder implements IApiService {

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order, so itemString is
         * FIRST_CALL_TRANSACTION + 5. Proxy and Stub share these constants, and client and service
         * must agree on them, since inserting an entry shifts every later code.
         */
        static final int TRANSACTION_getConfigChangeInfo = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_cancelConfigChange = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerPush = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unRegisterPush = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_sendPush = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_itemString = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_itemBoolean = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_itemDouble = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_itemInt = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_itemListString = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_auditEvent = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_callBack = IBinder.FIRST_CALL_TRANSACTION + 11;

        /**
         * This registers the object under DESCRIPTOR, so queryLocalInterface on it returns the
         * object itself; that is what lets asInterface skip the Proxy in-process.
         */
        public Stub() { this.attachInterface(this, IApiService.DESCRIPTOR); }

        /**
         * A null binder gives null. In-process, the local object is returned and calls run
         * directly on the caller's thread with no parceling. For a binder from another process,
         * queryLocalInterface finds nothing and the binder is wrapped in a new Proxy.
         */
        public static IApiService asInterface(final IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(IApiService.DESCRIPTOR);
            if (iin != null && iin instanceof IApiService)
                return (IApiService)iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user call range carry the token written by Proxy, so only they are
            // checked; enforceInterface throws SecurityException when the token is not DESCRIPTOR.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
                data.enforceInterface(IApiService.DESCRIPTOR);
            switch (code) {
                // A descriptor query is answered with the interface name and needs no token.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(IApiService.DESCRIPTOR);
                    return true;
                case TRANSACTION_getConfigChangeInfo:
                    // A null callback arrives as a null binder, and asInterface turns that into
                    // null, so the implementation receives null.
                    this.getConfigChangeInfo(IConfigCallBack.Stub.asInterface(data.readStrongBinder()));
                    // Every reply starts with this marker, which Proxy's readException consumes
                    // before it reads any result.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancelConfigChange:
                    this.cancelConfigChange();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerPush: {
                    // The arguments are read in the exact order Proxy wrote them: the topic string
                    // first, then the callback binder.
                    final String topic = data.readString();
                    this.registerPush(topic, IPushCallBack.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unRegisterPush:
                    this.unRegisterPush();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendPush: {
                    final String topic = data.readString();
                    this.sendPush(topic, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_itemString: {
                    final String item = data.readString();
                    // The fallback is the second string in the parcel, so a null fallback sent by
                    // the client arrives here as null.
                    final String result = this.itemString(item, data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_itemBoolean: {
                    final String item = data.readString();
                    // Booleans cross as ints: Proxy writes 1 or 0, and any nonzero value reads as
                    // true.
                    final boolean result = this.itemBoolean(item, data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_itemDouble: {
                    final String item = data.readString();
                    final double result = this.itemDouble(item, data.readDouble());
                    reply.writeNoException();
                    reply.writeDouble(result);
                    return true;
                }
                case TRANSACTION_itemInt: {
                    final String item = data.readString();
                    final int result = this.itemInt(item, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_itemListString: {
                    final List<String> result = this.itemListString(data.readString());
                    reply.writeNoException();
                    // A null result is written as length -1, which Proxy's createStringArrayList
                    // turns back into null.
                    reply.writeStringList(result);
                    return true;
                }
                case TRANSACTION_auditEvent: {
                    // The three strings must be read as type, subType and message, the order in
                    // which Proxy wrote them.
                    final String type = data.readString();
                    final String subType = data.readString();
                    final boolean result = this.auditEvent(type, subType, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_callBack:
                    this.callBack(ICallBack.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    break;
            }
            // Codes not handled above fall through to Binder's own handling, which covers its
            // remaining system transactions and returns false for anything else.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * This is the client-side view of a service in another process; each method marshals its
         * arguments and waits on mRemote.transact.
         */
        private static class Proxy implements IApiService {

            private IBinder mRemote;

            Proxy(final IBinder remote) { this.mRemote = remote; }

            /**
             * Returning the remote binder lets the proxy be passed on or compared by its binder.
             */
            @Override public IBinder asBinder() { return this.mRemote; }
            public String getInterfaceDescriptor() { return IApiService.DESCRIPTOR; }

            @Override public void getConfigChangeInfo(final IConfigCallBack callBack) throws RemoteException {
                final Parcel _data = data();
                // A null callback is sent as a null binder.
                _data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
                // There is no result to read, so the reply is recycled at once; any remote
                // exception has already been thrown inside transact.
                transact(Stub.TRANSACTION_getConfigChangeInfo, _data).recycle();
            }

            @Override public void cancelConfigChange() throws RemoteException {
                transact(Stub.TRANSACTION_cancelConfigChange, data()).recycle();
            }

            @Override public void registerPush(final String topic, final IPushCallBack callBack) throws RemoteException {
                final Parcel _data = data();
                _data.writeString(topic);
                _data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
                transact(Stub.TRANSACTION_registerPush, _data).recycle();
            }

            @Override public void unRegisterPush() throws RemoteException {
                transact(Stub.TRANSACTION_unRegisterPush, data()).recycle();
            }

            @Override public void sendPush(final String topic, final String message) throws RemoteException {
                final Parcel _data = data();
                _data.writeString(topic);
                _data.writeString(message);
                transact(Stub.TRANSACTION_sendPush, _data).recycle();
            }

            @Override public String itemString(final String item, final String fallback) throws RemoteException {
                final Parcel _data = data();
                _data.writeString(item);
                _data.writeString(fallback);
                final Parcel _reply = transact(Stub.TRANSACTION_itemString, _data);
                // The result is copied out before finally recycles the reply, and the reply is
                // released even if reading throws.
                try {
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                }
            }

            @Override public boolean itemBoolean(final String item, final boolean fallback) throws RemoteException {
                final Parcel _data = data();
                _data.writeString(item);
                _data.writeInt(fallback ? 1 : 0);
                final Parcel _reply = transact(Stub.TRANSACTION_itemBoolean, _data);
                try {
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                }
            }

            @Override public double itemDouble(final String item, final double fallback) throws RemoteException {
                final Parcel _data = data();
                _data.writeString(item);
                _data.writeDouble(fallback);
                final Parcel _reply = transact(Stub.TRANSACTION_itemDouble, _data);
                try {
                    return _reply.readDouble();
                } finally {
                    _reply.recycle();
                }
            }

            @Override public int itemInt(final String item, final int fallback) throws RemoteException {
                final Parcel _data = data();
                _data.writeString(item);
                _data.writeInt(fallback);
                final Parcel _reply = transact(Stub.TRANSACTION_itemInt, _data);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            @Override public List<String> itemListString(final String item) throws RemoteException {
                final Parcel _data = data();
                _data.writeString(item);
                final Parcel _reply = transact(Stub.TRANSACTION_itemListString, _data);
                try {
                    // This gives null when the service returned a null list.
                    return _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                }
            }

            @Override public boolean auditEvent(final String type, final String subType, final String message) throws RemoteException {
                final Parcel _data = data();
                _data.writeString(type);
                _data.writeString(subType);
                _data.writeString(message);
                final Parcel _reply = transact(Stub.TRANSACTION_auditEvent, _data);
                try {
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                }
            }

            @Override public void callBack(final ICallBack callBack) throws RemoteException {
                final Parcel _data = data();
                _data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
                transact(Stub.TRANSACTION_callBack, _data).recycle();
            }

            /**
             * Builds a fresh Parcel with the token already in place; arguments must follow it,
             * because Stub checks the token before it reads anything else.
             */
            private static Parcel data() {
                final Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(IApiService.DESCRIPTOR);
                return _data;
            }

            /**
             * Sends and recycles the data. The reply comes back with the remote exception already
             * read, and the caller recycles it; on a failure it is recycled here.
             */
            private Parcel transact(final int code, final Parcel _data) throws RemoteException {
                final Parcel _reply = Parcel.obtain();
                try {
                    // Flags 0 make this a two-way call that waits for the reply.
                    this.mRemote.transact(code, _data, _reply, 0);
                    // This rethrows an exception the service side wrote into the reply. On success
                    // it only skips the no-exception marker, which leaves the reply positioned at
                    // the result.
                    _reply.readException();
                    return _reply;
                } catch (RemoteException | RuntimeException e) {
                    _reply.recycle();
                    throw e;
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
