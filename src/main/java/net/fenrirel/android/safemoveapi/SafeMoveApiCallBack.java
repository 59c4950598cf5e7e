/*
 * Listener for connection, push, config change, send failure and callback events from SafeMoveApi.
 */
package net.fenrirel.android.safemoveapi;

public interface SafeMoveApiCallBack {

    void sendFailed(String failedSendTopic);
    void disconnected();
    void connected();
    void configChange();
    void pushDisconnected();
    void pushConnected();
    void callback();
}
