/*
 * Exercises the SafeMoveApi client against the companion's API service object in device.api. The
 * first test follows the normal path. Reads fall back before the client is bound, and the listener
 * then sees connected, configChange and callback. Audit events and the push topic reach the
 * service, and unregistering unbinds. The second test pauses the client's private API thread to
 * hold an audit event in its queue and drops the connection meanwhile. It checks that the held
 * event is lost, while a reconnect still lets the thread send and topics register.
 */
package net.fenrirel.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fenrirel.android.safemoveapi.SafeMoveApi;
import net.fenrirel.android.safemoveapi.SafeMoveApiCallBack;

import org.junit.Test;

/**
 * The client of the companion app's API service.
 */
public class SafeMoveApiTest extends AppTestBase {

    /**
     * Callback names in the order the listener received them; the asserts only test membership, so
     * repeats and order don't matter.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Records which of the client's notifications reached the listener and does nothing else.
     */
    private final SafeMoveApiCallBack listener = new SafeMoveApiCallBack() {
        @Override public void sendFailed(String topic) { calls.add("sendFailed"); }
        @Override public void disconnected() { calls.add("disconnected"); }
        @Override public void connected() { calls.add("connected"); }
        @Override public void configChange() { calls.add("configChange"); }
        @Override public void pushDisconnected() { calls.add("pushDisconnected"); }
        @Override public void pushConnected() { calls.add("pushConnected"); }
        @Override public void callback() { calls.add("callback"); }
    };

    @Test
    public void readsConfigSendsAuditEventsAndCallsBackThroughTheCompanion() throws Exception {
        SafeMoveApi api = new SafeMoveApi(app);
        // No callback is set yet and nothing has settled, so the read returns the given fallback.
        assertEquals("fallback", api.itemString("report_ping_host", "fallback"));
        api.setCallBack(listener);
        device.settle();
        assertTrue(calls.contains("connected"));

        // The service's setItem calls the registered config callback, which reaches the listener
        // as configChange.
        device.api.setItem("report_list", "a,b");
        device.settle();
        assertTrue(calls.contains("configChange"));
        assertEquals("127.0.0.1", api.itemString("report_ping_host", "fallback"));
        assertEquals("fallback", api.itemString("absent", "fallback"));
        assertEquals(60, api.itemInt("report_interval", 0));
        assertEquals(1000000.0, api.itemDouble("report_max_file_size", 0), 0);
        assertTrue(api.itemBoolean("analytics_setting_value", false));
        // The list item is stored as one string and split on commas: "a,b" gives a and b.
        assertEquals(Arrays.asList("a", "b"), api.itemListString("report_list"));

        api.auditEvent("type", "subType", "message");
        api.callback();
        device.settle();
        // The service records each audit event as its three parts joined by vertical bars.
        assertEquals(Arrays.asList("type|subType|message"), device.api.auditEvents);
        assertTrue(calls.contains("callback"));

        assertTrue(api.register("topic"));
        device.settle();
        assertEquals("topic", device.api.getPushTopic());
        api.unregister();
        device.settle();
        assertNull(device.api.getPushTopic());
        // Unregistering also unbinds the connection, so the next read returns the fallback again.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals("fallback", api.itemString("report_ping_host", "fallback"));
    }

    @Test
    public void aDroppedServiceDropsQueuedAuditEventsAndTakesTheTopicsAgainOnReconnect() throws Exception {
        SafeMoveApi api = new SafeMoveApi(app);
        api.setCallBack(listener);
        device.settle();
        assertTrue(api.register("topic"));
        // Registering a topic that is already registered returns false.
        assertFalse(api.register("topic"));
        // The field is private, so reflection fetches the HandlerThread to reach its looper.
        Field thread = SafeMoveApi.class.getDeclaredField("mApiThread");
        thread.setAccessible(true);
        Looper apiLooper = ((HandlerThread) thread.get(api)).getLooper();

        // The companion's process ends while an audit event waits on the API thread.
        shadowOf(apiLooper).pause();
        api.auditEvent("type", "subType", "message");
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        ComponentName name = new ComponentName("net.fenrirel.android.cip", "net.fenrirel.android.cip.ApiService");
        connection.onServiceDisconnected(name);
        shadowOf(apiLooper).unPause();
        device.settle();
        // The event queued before the disconnect was dropped, not kept for the next connection.
        assertTrue(device.api.auditEvents.isEmpty());

        // It comes back: the topic is registered with it again and the API thread still works.
        connection.onServiceConnected(name, device.api);
        device.settle();
        // Unlike the repeat before the drop, registering the same topic after the reconnect
        // returns true.
        assertTrue(api.register("topic"));
        api.auditEvent("type", "subType", "again");
        device.settle();
        assertEquals(Arrays.asList("type|subType|again"), device.api.auditEvents);
    }
}
