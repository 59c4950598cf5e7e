/*
 * Client wrapper that binds to a separate app's API service and exposes config lookups, push
 * topics, push sends, audit events and a callback request through it. The constructor starts a
 * dedicated HandlerThread and posts the bind. Binding, connection reports, queued sends, audit
 * events and disconnect all run as Runnables on that thread, while ServiceConnection callbacks
 * arrive on the main thread and the binder stubs on binder threads. mService, mBound and
 * mPushConnected are shared by all of these and decide whether a remote call is attempted, and
 * state changes reach the app through the SafeMoveApiCallBack set with setCallBack. unregister
 * tears down the thread and the binding, after which register returns false and sendPush and
 * auditEvent queue nothing.
 */
package net.fenrirel.android.safemoveapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fenrirel.android.cip.IApiService;
import net.fenrirel.android.cip.ICallBack;
import net.fenrirel.android.cip.IConfigCallBack;
import net.fenrirel.android.cip.IPushCallBack;

public class SafeMoveApi {

    private static final String TAG = "SafeMoveApi";

    private static final String PACKAGENAME = "net.fenrirel.android.cip";
    private static final String SERVICENAME = "net.fenrirel.android.cip.ApiService";

    /**
     * mService is non-null only while the service is connected; mBound is set as soon as
     * bindService succeeds, before onServiceConnected, so mBound can be true while mService is
     * still null.
     */
    private IApiService                     mService                = null;
    private boolean                         mBound                  = false;
    /**
     * Guards the bind and disconnect runnables against each other; the ServiceConnection callbacks
     * do not take it.
     */
    private final Object                    mBindLock               = new Object();
    private Context                         mContext                = null;
    /**
     * Set by the push stub callbacks and optimistically by sendPush; mSend sends only while it is
     * true.
     */
    private boolean                         mPushConnected          = false;
    /**
     * Topics registered through register, used to reject duplicates; cleared when the service
     * drops or on disconnect.
     */
    private ArrayList<String>               mPushTopics             = null;
    /**
     * Messages waiting for mSend; sendPush fills it on the caller's thread and mSend drains it on
     * the API thread.
     */
    private ConcurrentLinkedQueue<SendMessage> mSendBuffer             = null;
    private SafeMoveApiCallBack             mSafeMoveApiCallBack    = null;
    private HandlerThread                   mApiThread              = null;
    private Handler                         mApiHandler             = null;

    /**
     * Reports connected only when a service is bound and permissionToUseSafeMoveApi agrees, and
     * disconnected in every other case, including before the first connection.
     */
    private Runnable mReportApiConnection = new Runnable() {
        public void run() {

            Log.i(TAG, "mReportApiConnection");

            if (mSafeMoveApiCallBack != null) {
                if (mService != null && permissionToUseSafeMoveApi()) {
                    Log.i(TAG, "mReportApiConnection connected");
                    mSafeMoveApiCallBack.connected();
                } else {
                    Log.i(TAG, "mReportApiConnection disconnected");
                    mSafeMoveApiCallBack.disconnected();
                }
            }
        }
    };

    private Runnable mReportPushConnection = new Runnable() {
        public void run() {

            // Drops any copy still queued, so only one report is made for the current state.
            mApiHandler.removeCallbacks(mReportPushConnection);

            Log.i(TAG, "mReportPushConnection");

            if (mSafeMoveApiCallBack != null) {

                if (mPushConnected) {
                    Log.i(TAG, "mReportPushConnection pushConnected");
                    mSafeMoveApiCallBack.pushConnected();
                } else {
                    Log.i(TAG, "mReportPushConnection pushDisconnected");
                    mSafeMoveApiCallBack.pushDisconnected();
                }
            }
        }
    };

    /**
     * The stubs below are called by the service over binder and forward straight to the listener
     * without going through mApiHandler.
     */
    private IConfigCallBack mConfigCallback = new IConfigCallBack.Stub() {
        @Override
        public void configChange() throws RemoteException {
            if (mSafeMoveApiCallBack != null) mSafeMoveApiCallBack.configChange();
        }
    };

    private IPushCallBack mPushCallback = new IPushCallBack.Stub() {
        @Override
        public void pushConnected() throws RemoteException {
            // Kept in step with the service so mSend and sendPush know whether sending is
            // possible.
            mPushConnected = true;
            if (mSafeMoveApiCallBack != null) mSafeMoveApiCallBack.pushConnected();
        }

        @Override
        public void pushDisconnected() throws RemoteException {
            mPushConnected = false;
            if (mSafeMoveApiCallBack != null) mSafeMoveApiCallBack.pushDisconnected();
        }
    };

    private ICallBack mCallback = new ICallBack.Stub() {
        @Override
        public void callingBack() throws RemoteException {
            if (mSafeMoveApiCallBack != null) mSafeMoveApiCallBack.callback();
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The config callback is registered before the connection is reported; a
            // RemoteException here is only logged and the report is still posted.
            mService = IApiService.Stub.asInterface(service);
            mBound = true;

            try {
                mService.getConfigChangeInfo(mConfigCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "ServiceConnection - RemoteException: " + e.getMessage());
            }

            if (mApiHandler != null) {
                mApiHandler.removeCallbacks(mReportApiConnection);
                mApiHandler.post(mReportApiConnection);
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {

            mService = null;
            mBound = false;
            // Push registration belonged to the lost service connection, so the push state and
            // the registered topics are reset with it.
            mPushConnected = false;
            mPushTopics.clear();

            Log.w(TAG, "Unexpectedly unbound from service");

            if (mApiHandler != null) {
                mApiHandler.removeCallbacks(mReportApiConnection);
                mApiHandler.post(mReportApiConnection);
            }
        }
    };

    private Runnable mRunnableBindToService = new Runnable() {
        @Override
        public void run() {

            synchronized (mBindLock) {

                // If bindService returns false, mBound stays false, so a later register call with
                // no service posts this runnable again to retry.
                if (!mBound) {
                    Intent intent = new Intent();
                    intent.setClassName(PACKAGENAME, SERVICENAME);
                    intent.setAction("safemove.intent.action.bindToApi");

                    // Bind to the service.
                    Log.i(TAG, "mRunnableBindToService bindService");
                    if (mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
                        mBound = true;
                    }

                } else if (mService != null) {
                    // Already bound: the connection is re-reported only once it has completed;
                    // otherwise the report is left to onServiceConnected.
                    mApiHandler.post(mReportApiConnection);
                }
            }

        }
    };

    private Runnable mSend = new Runnable() {
        public void run() {

            // Sends at most one message per run and reposts itself after a success, so the queue
            // drains one message per handler turn while the service and push link stay up; if
            // either is down, messages stay queued until the next post of mSend.
            if (mService != null && mPushConnected) {
                if (!mSendBuffer.isEmpty()) {

                    SendMessage message = mSendBuffer.poll();

                    try {
                        mService.sendPush(message.getTopic(), message.getMessage());
                        mSendBuffer.remove(message);
                        mApiHandler.post(mSend);

                    } catch (RemoteException e) {
                        // The polled message is not put back; the listener gets its topic through
                        // sendFailed, and the rest of the queue waits for the next post of mSend.
                        Log.e(TAG, "mSend:" + e.getMessage());

                        if (mSafeMoveApiCallBack != null) {
                            mSafeMoveApiCallBack.sendFailed(message.getTopic());
                        }
                    }
                }
            }
        }
    };

    private Runnable runnableApiDisconnect = new Runnable() {
        public void run() {

            synchronized (mBindLock) {

                // Clearing mApiHandler makes register, sendPush, auditEvent and unregister stop
                // posting; quitSafely still lets messages already due run.
                if (mApiHandler != null && mApiThread != null) {
                    mApiHandler.removeCallbacks(mRunnableBindToService);
                    mApiHandler.removeCallbacks(mReportApiConnection);
                    mApiHandler.removeCallbacks(mReportPushConnection);
                    mApiHandler = null;
                    mApiThread.quitSafely();
                    mApiThread = null;
                }

                // Config and push registrations are cancelled remotely before unbinding, while
                // mService is still set.
                if (mService != null) {

                    try {
                        mService.cancelConfigChange();
                        mService.unRegisterPush();

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                if (mBound) {
                    mBound = false;
                    mContext.unbindService(mConnection);
                    mService = null;
                    Log.i(TAG, "SafeMove API disconnected");
                }

                mPushTopics.clear();
            }
        }
    };

    public SafeMoveApi(Context context) {

        this.mContext = context;

        mPushTopics = new ArrayList<>(2);

        mSendBuffer = new ConcurrentLinkedQueue<>();

        // All remote work is serialized on this thread; the bind is queued rather than done in the
        // constructor.
        mApiThread = new HandlerThread("ApiThread");
        mApiThread.start();
        mApiHandler = new Handler(mApiThread.getLooper());

        //bind to service.
        mApiHandler.post(mRunnableBindToService);
    }

    private boolean permissionToUseSafeMoveApi() {
        // Returns true when the service's value for this item is non-empty; with the fallback
        // "true", an unbound service or a failed call also yields true.
        String clearText = itemString("do_we_have_permission_to_use_api_2xgfdfd", "true");

        if (clearText.length() > 0) {
            return true;
        }

        return false;
    }

    public void setCallBack(SafeMoveApiCallBack safeMoveApiCallBack) {

        this.mSafeMoveApiCallBack = safeMoveApiCallBack;

        // Reposting the connection report lets a listener set after binding still learn the
        // current state.
        if (mApiHandler != null) {
            mApiHandler.removeCallbacks(mReportApiConnection);
            mApiHandler.post(mReportApiConnection);
        }
    }

    public boolean register(String topic) {

        if (mApiHandler == null) {
            return false;
        }

        boolean push = false;

        // A topic is registered only once per connection: for example, register("alerts") returns
        // true, and a second register("alerts") finds it in mPushTopics and returns false. Without
        // a service it requests a rebind and returns false; the push state is reported either way.
        if (newTopic(mPushTopics, topic) && permissionToUseSafeMoveApi() && mService != null) {
            try {
                mService.registerPush(topic, mPushCallback);
                push = true;
                // Added only after a successful remote call, so a failed registration can be
                // retried.
                mPushTopics.add(topic);
            } catch (RemoteException e) {
                Log.e(TAG, "register - RemoteException: " + e.getMessage());
            }
        } else {
            if (mService == null) {
                mApiHandler.removeCallbacks(mRunnableBindToService);
                mApiHandler.post(mRunnableBindToService);
            }
        }

        mApiHandler.removeCallbacks(mReportPushConnection);
        mApiHandler.post(mReportPushConnection);

        return push;
    }

    private static boolean newTopic(ArrayList<String> pushTopics, String topic) {

        boolean newTopic = true;

        for (Object listItem : pushTopics) {
            if (listItem.equals(topic)) {
                newTopic = false;
                break;
            }
        }

        return newTopic;
    }

    /**
     * Each item getter asks the service and returns the fallback when unbound or when the remote
     * call throws; itemListString returns null in those cases.
     */
    public String itemString(String item, String fallback) {

        if (mService != null) {
            try {
                return mService.itemString(item, fallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return fallback;
    }

    public boolean itemBoolean(String item, Boolean fallback) {

        if (mService != null) {
            try {
                return mService.itemBoolean(item, fallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return fallback;
    }

    public double itemDouble(String item, double fallback) {

        if (mService != null) {
            try {
                return mService.itemDouble(item, fallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return fallback;
    }

    public int itemInt(String item, int fallback) {

        if (mService != null) {
            try {
                return mService.itemInt(item, fallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return fallback;
    }

    public List<String> itemListString(String item) {

        if (mService != null) {
            try {
                return mService.itemListString(item);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void unregister() {

        // Disconnect runs on the API thread after work already queued; once that has run, further
        // calls find the handler cleared and do nothing.
        if (mApiHandler != null && mApiThread != null) {
            mApiHandler.post(runnableApiDisconnect);
        }
    }

    public void sendPush(String topic, String message) {

        Log.d(TAG, "topic: " + topic + ", send:[" + message + "]");

        // Registers push for this topic if not yet connected and marks the link up at once,
        // without waiting for pushConnected from the service; the topic is not added to
        // mPushTopics.
        if (!mPushConnected && mService != null && permissionToUseSafeMoveApi()) {
            try {
                mService.registerPush(topic, mPushCallback);
                mPushConnected = true;

            } catch (RemoteException e) {
                Log.e(TAG, "SendPush - RemoteException: " + e.getMessage());
                mPushConnected = false;
            }
        }

        // A message is queued only when bound and push-connected; otherwise it is not sent and the
        // listener is not told. The handler is read once, as a disconnect may clear it meanwhile.
        Handler apiHandler = mApiHandler;
        if (apiHandler != null && mService != null && mPushConnected) {
            mSendBuffer.add(new SendMessage(topic, message));
            apiHandler.post(mSend);
        }
    }

    private class SendMessage {
        private final String mTopic;
        private final String mMessage;

        public SendMessage(String topic, String message) {
            this.mTopic = topic;
            this.mMessage = message;
        }

        public String getTopic() {
            return this.mTopic;
        }

        public String getMessage() {
            return this.mMessage;
        }
    }

    public void auditEvent(String type, String subType, String message) {

        if (mApiHandler != null && mService != null) {
            // The event is posted only while bound, and AuditEvent checks again when it runs.
            mApiHandler.post(new AuditEvent(type, subType, message));
        }
    }

    private class AuditEvent implements Runnable {

        private String type, subType, message;

        public AuditEvent(String type, String subType, String message) {
            this.type = type;
            this.subType = subType;
            this.message = message;
        }

        @Override
        public void run() {

            // The service may have dropped since the event was queued; the event is dropped too.
            IApiService service = mService;
            if (service == null) {
                return;
            }
            try {
                // A false result from the service is logged as missing permission, and the event
                // details go to debug level only.
                if (service.auditEvent(this.type, this.subType, this.message)) {
                    Log.i(TAG, "auditEvent - [type: " + type + " | subType: " + subType + " | message: " + message + "]");

                } else {
                    Log.i(TAG, "No permission to use API");
                    Log.d(TAG, "Message (debug) - [type: " + type + " | subType: " + subType + " | message: " + message + "]");
                }
            } catch (RemoteException e) {
                Log.e(TAG, "auditEvent - RemoteException: " + e.getMessage());
            }
        }
    }

    public void callback() {

        try {
            // Asks the service to call back through mCallback, which forwards to the listener's
            // callback; nothing happens while unbound.
            if (mService != null) {
                mService.callBack(mCallback);
            }

        } catch (RemoteException e) {
            Log.e(TAG, "callback:" + e.getMessage());
        }
    }
}
