/*
 * Callbacks signalling that the CipStatus API has connected or disconnected.
 */
package net.fenrirel.android.analytics;

@SuppressWarnings("unused")
public interface CipStatusApiListener {
    void CipStatusApiConnected();
    void CipStatusApiDisconnected();
}
