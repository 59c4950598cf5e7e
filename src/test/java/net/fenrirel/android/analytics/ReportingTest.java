/*
 * Runs the reporting jobs end to end on the test device from AppTestBase, using the filed messages
 * from reported() and the pushed ones from pushed(). It covers which events each per-event mask
 * sends to file, to push, to both or to neither; the interval report that each collect alarm
 * writes; upload of report files to a local UploadServer; the push order and buffering while
 * disconnected; VPN status values; and latency. It also checks that turning analytics off ends
 * their handler thread. The battery helper is shared with RulesTest.
 */
package net.fenrirel.android.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.HandlerThread;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import net.fenrirel.upload.UploadServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The reporting jobs: events, interval reports, report files and their upload, push, VPN status and
 * latency.
 */
public class ReportingTest extends AppTestBase {

    /**
     * A battery broadcast as the system sends it, with its technology.
     */
    static Intent battery(int plugged) {
        // The plug state is the only required input; callers add level, scale, health or status
        // extras as they need.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
    }

    /**
     * The interval report that the next collect alarm writes.
     */
    private JSONObject nextReport() throws Exception {
        // Advancing 60 s fires the next collect alarm; the newest conndata message is the report
        // it wrote.
        device.advance(60);
        List<JSONObject> reports = ofType(reported(), "conndata");
        return reports.get(reports.size() - 1).getJSONObject("data");
    }

    @Test
    public void broadcastsBecomeEventsWhereTheirMasksSay() throws Exception {
        // By the assertions below, "2" sends an event only to push and "0" drops it altogether;
        // screen on and off are left at their defaults and go to both.
        device.api.setItem("report_event_power_connected", "2");
        device.api.setItem("report_event_wifi_enabled_disabled", "2");
        device.api.setItem("report_event_user_present", "0");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        connect();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        app.sendBroadcast(battery(BatteryManager.BATTERY_PLUGGED_AC));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The property is overridden before the broadcast so the handler reads "1" when it runs;
        // the filed result is a PrivacyMode event.
        ShadowSystemProperties.override("sys.privacy.status", "1");
        app.sendBroadcast(new Intent("bittium.intent.action.ACTION_PRIVACY_STATUS_CHANGED"));
        device.settle();
        // The CellularData event comes through the telephony callback the app registered, which is
        // reachable only with READ_PHONE_STATE granted above.
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ((TelephonyCallback.DataConnectionStateListener) shadowOf(telephony).getLastTelephonyCallback())
                .onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        // Clearing the active network before the no-connectivity broadcast is what yields
        // ACTION_NO_CONNECTION rather than ACTION_NETWORK_CONNECTED.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        device.settle();

        List<String> filed = eventTypes(reported());
        List<String> pushed = eventTypes(pushed());
        for (String both : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON})
            assertTrue(both, filed.contains(both) && pushed.contains(both));
        for (String fileOnly : new String[] {ConnectivityManager.CONNECTIVITY_ACTION, GlobalDefinitions.ACTION_NETWORK_CONNECTED,
                GlobalDefinitions.ACTION_NO_CONNECTION, GlobalDefinitions.ACTION_BOOTRECEIVER, "PrivacyMode", "CellularData"})
            assertTrue(fileOnly, filed.contains(fileOnly) && !pushed.contains(fileOnly));
        for (String pushOnly : new String[] {Intent.ACTION_POWER_CONNECTED, GlobalDefinitions.ACTION_WIFI_ENABLED})
            assertTrue(pushOnly, pushed.contains(pushOnly) && !filed.contains(pushOnly));
        assertFalse(filed.contains(Intent.ACTION_USER_PRESENT) || pushed.contains(Intent.ACTION_USER_PRESENT));
    }

    @Test
    public void intervalReportGoesToFileAndPushAndSetsTheNextAlarm() throws Exception {
        connect();
        // A level of 40 on a scale of 80 is reported as battery_level 50 (40 × 100 / 80), and the
        // USB plug as "USB".
        app.sendBroadcast(battery(BatteryManager.BATTERY_PLUGGED_USB).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 80));
        // The first interval report after the start only sets the baseline.
        device.advance(60);
        // Counts are taken after the baseline report, so each later alarm must add exactly one
        // message to file and one to push.
        int filed = ofType(reported(), "conndata").size();
        int pushed = ofType(pushed(), "conndata").size();

        JSONObject report = nextReport();
        assertEquals(filed + 1, ofType(reported(), "conndata").size());
        assertEquals(pushed + 1, ofType(pushed(), "conndata").size());
        assertEquals(UserId.getInstance().getUser(app), report.getJSONObject("clientInfo").getString("serialnumber"));
        assertEquals(50, report.getInt("battery_level"));
        assertEquals("USB", report.getString("battery_plugged"));
        // intervalTime equals the 60 s between the two alarms.
        assertEquals(60, report.getLong("intervalTime"));
        for (String key : new String[] {"uptime", "screen_time", "rx_bytes_max", "link_type", "sw_versions", "application_info"})
            assertTrue(key, report.has(key));

        nextReport();
        assertEquals(filed + 2, ofType(reported(), "conndata").size());
    }

    @Test
    public void reportFilesAreUploadedUnderTheUserAndDeleted() throws Exception {
        UploadServer server = new UploadServer(temp.newFolder("uploads"));
        device.api.setItem("report_upload_url", server.getUrl());
        connect();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        device.settle();
        // Exactly one report file exists after one screen-on event; its bytes are kept to compare
        // with the upload.
        File file = new File(app.getFilesDir(), "analytics").listFiles()[0];
        byte[] content = Files.readAllBytes(file.toPath());

        startService(GlobalDefinitions.ACTION_ANALYTICS_UPLOAD);
        server.stop();

        // The server stores uploads under conndata/android/<user id>/ with the local file name,
        // and the local file is deleted after a successful upload.
        File uploaded = new File(temp.getRoot(), "uploads/conndata/android/" + UserId.getInstance().getUser(app) + "/" + file.getName());
        assertArrayEquals(content, Files.readAllBytes(uploaded.toPath()));
        assertFalse(file.exists());
    }

    @Test
    public void failedOrHeldUploadsKeepTheFile() throws Exception {
        UploadServer server = new UploadServer(temp.newFolder("uploads"));
        // Nothing listens on port 1 of the loopback address, so the upload fails and the file must
        // stay.
        device.api.setItem("report_upload_url", "https://127.0.0.1:1/upload");
        connect();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        device.settle();
        File file = new File(app.getFilesDir(), "analytics").listFiles()[0];

        startService(GlobalDefinitions.ACTION_ANALYTICS_UPLOAD);
        assertTrue(file.exists());

        // Wi-Fi only: held off the mobile network, sent once Wi-Fi connects.
        device.api.setItem("report_upload_url", server.getUrl());
        device.api.setItem("wifi_only_report_upload", "true");
        startService(GlobalDefinitions.ACTION_ANALYTICS_UPLOAD);
        assertTrue(file.exists());
        // A held upload leaves no wake lock held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once Wi-Fi is the active network, the connectivity broadcast triggers the held upload,
        // which then deletes the file.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        device.settle();
        server.stop();
        assertFalse(file.exists());
    }

    @Test
    public void pushSendsLowestPriorityFirstAndWaitsWhileDisconnected() throws Exception {
        // Lower numbers are sent first: power connected (10) is expected before screen on (50)
        // even though it was sent second.
        device.api.setItem("report_event_screen_on_off_priority", "50");
        device.api.setItem("report_event_power_connected_priority", "10");
        connect();
        // With the push channel down, events wait in the buffer and nothing is pushed until it
        // comes back.
        device.api.pushChannel(false);
        device.settle();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(battery(BatteryManager.BATTERY_PLUGGED_AC));
        device.settle();
        assertEquals(List.of(), eventTypes(pushed()));

        device.api.pushChannel(true);
        device.settle();
        List<String> order = eventTypes(pushed());
        assertEquals(List.of(Intent.ACTION_POWER_CONNECTED, Intent.ACTION_SCREEN_ON), order);
    }

    @Test
    public void vpnStatusReachesTheNextIntervalReportAndFailCountsOnce() throws Exception {
        connect();
        device.advance(60);
        // sendStatus returns true when the status is delivered; the fail counts travel as ints
        // while the other values are strings.
        assertTrue(device.vpn.sendStatus(new Intent().putExtra("safemove.EXTRA_CIP_IKE", "up")
                .putExtra("safemove.EXTRA_CIP_IPSEC", "up").putExtra("safemove.EXTRA_CIP_FLOWS", "3")
                .putExtra("safemove.EXTRA_CIP_MBPS", "1.5").putExtra("safemove.EXTRA_IKE_FAIL_COUNT", 2)
                .putExtra("safemove.EXTRA_IPSEC_FAIL_COUNT", 1)));
        device.settle();

        JSONObject report = nextReport();
        assertEquals("up", report.getString("cip_ike"));
        assertEquals("1.5", report.getString("cip_mbps"));
        assertEquals(2, report.getInt("ike_fail_count"));
        assertEquals(1, report.getInt("ipsec_fail_count"));
        // In the report after that, the flow count is still present but the fail counts are gone,
        // so each count reaches only one report.
        report = nextReport();
        assertEquals("3", report.getString("cip_flows"));
        assertFalse(report.has("ike_fail_count") || report.has("ipsec_fail_count"));
    }

    @Test
    public void networkConnectedPingsAndTheNextReportCarriesTheLatency() throws Exception {
        connect();
        device.advance(60);
        // A network-connected start triggers a ping, and its latency shows up in the next interval
        // report.
        startService(GlobalDefinitions.ACTION_NETWORK_CONNECTED);

        assertTrue(nextReport().getDouble("latency") > 0);

        // Switched off, the analytics end their thread and with it the periodic checks.
        Field field = UpdaterService.class.getDeclaredField("mAnalytics");
        field.setAccessible(true);
        HandlerThread thread = ((SafeMoveAnalytics) field.get(device.service())).mHandlerThread;
        // Clearing analytics_on in preferences makes the analytics end their thread; the join
        // waits up to 10 s before the check.
        prefs().edit().putBoolean("analytics_on", false).commit();
        device.settle();
        thread.join(10000);
        assertFalse(thread.isAlive());
    }
}
