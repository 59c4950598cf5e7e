package net.fenrirel.android.cip;

import android.os.RemoteException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the companion VPN app's API service (class net.fenrirel.android.cip.ApiService,
 * bound with the action safemove.intent.action.bindToApi). It is not the companion app: a plain
 * stand-in that lets the analytics app's code run. Config items come from a store that the start
 * fills from stubs/companion.properties and that a test can change; pushed messages are appended,
 * one line each, to a file.
 */
public class ApiService extends IApiService.Stub {

    private final Map<String, String> mItems = new ConcurrentHashMap<>();
    private final File mPushLog;
    private IConfigCallBack mConfigCallBack = null;
    private IPushCallBack mPushCallBack = null;
    private String mPushTopic = null;
    public final List<String> auditEvents = new CopyOnWriteArrayList<>();

    public ApiService(File pushLog) {
        mPushLog = pushLog;
    }

    /**
     * Changes an item, or removes it with a null value, and tells the registered client.
     */
    public void setItem(String item, String value) throws RemoteException {
        if (value == null)
            mItems.remove(item);
        else
            mItems.put(item, value);
        IConfigCallBack callBack = mConfigCallBack;
        if (callBack != null)
            callBack.configChange();
    }

    public void setItems(Map<?, ?> items) {
        for (Map.Entry<?, ?> entry : items.entrySet())
            mItems.put(entry.getKey().toString(), entry.getValue().toString());
    }

    /**
     * As when the companion's push channel goes down or comes back: the registered client is told,
     * and its registration is kept.
     */
    public void pushChannel(boolean connected) throws RemoteException {
        IPushCallBack callBack = mPushCallBack;
        if (callBack != null) {
            if (connected)
                callBack.pushConnected();
            else
                callBack.pushDisconnected();
        }
    }

    public String getPushTopic() {
        return mPushTopic;
    }

    @Override public void getConfigChangeInfo(IConfigCallBack callBack) {
        mConfigCallBack = callBack;
    }

    @Override public void cancelConfigChange() {
        mConfigCallBack = null;
    }

    @Override public void registerPush(String topic, IPushCallBack callBack) throws RemoteException {
        mPushTopic = topic;
        mPushCallBack = callBack;
        callBack.pushConnected();
    }

    @Override public void unRegisterPush() throws RemoteException {
        IPushCallBack callBack = mPushCallBack;
        mPushTopic = null;
        mPushCallBack = null;
        if (callBack != null)
            callBack.pushDisconnected();
    }

    @Override public synchronized void sendPush(String topic, String message) throws RemoteException {
        try (Writer writer = new FileWriter(mPushLog, true)) {
            writer.write(message + "\n");
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @Override public String itemString(String item, String fallback) {
        return mItems.getOrDefault(item, fallback);
    }

    @Override public boolean itemBoolean(String item, boolean fallback) {
        String value = mItems.get(item);
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    @Override public double itemDouble(String item, double fallback) {
        String value = mItems.get(item);
        return value == null ? fallback : Double.parseDouble(value);
    }

    @Override public int itemInt(String item, int fallback) {
        String value = mItems.get(item);
        return value == null ? fallback : Integer.parseInt(value);
    }

    /**
     * A list item is stored as its values separated by commas.
     */
    @Override public List<String> itemListString(String item) {
        String value = mItems.get(item);
        return value == null ? null : Arrays.asList(value.split(","));
    }

    @Override public boolean auditEvent(String type, String subType, String message) {
        auditEvents.add(type + "|" + subType + "|" + message);
        return true;
    }

    @Override public void callBack(ICallBack callBack) throws RemoteException {
        callBack.callingBack();
    }
}
