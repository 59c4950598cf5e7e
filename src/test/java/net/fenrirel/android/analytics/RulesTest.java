/*
 * Tests the parts beneath the reporting jobs directly, each on its own: report-file rotation, the
 * shared message header and the parsing of intent extras, per-UID traffic, FreshInfo's window, the
 * push buffer, connectivity debouncing, battery codes, screen time, upload failures and the
 * locator's choice of fix. startedActions and count read the service starts recorded by
 * Robolectric's shadow application, which many of these units use in place of direct calls. Time
 * is moved with ShadowSystemClock rather than the device's alarms, and ShadowUidTrafficStats
 * supplies per-UID byte counts.
 */
package net.fenrirel.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenrirel.upload.UploadServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The rules, branches and error paths that the reporting jobs rest on.
 */
public class RulesTest extends AppTestBase {

    /**
     * Lists the action of every service start recorded so far, in start order, including those
     * from earlier steps of the same test.
     */
    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices())
            actions.add(intent.getAction());
        return actions;
    }

    /**
     * item must not be null, since equals is called on it; null entries in the list never match.
     */
    private static int count(List<String> list, String item) {
        int count = 0;
        for (String each : list)
            if (item.equals(each))
                count++;
        return count;
    }

    @Test
    public void reportFilesHoldGzipMembersAndRotateBySizeAndCount() throws Exception {
        connect();
        // A second analytics instance on the service's API shares the same report directory and
        // configuration items.
        SafeMoveAnalytics analytics = new SafeMoveAnalytics(app, UpdaterService.mSafeMoveApi,
                new RemoteConfigXmlParser(UpdaterService.mSafeMoveApi));
        File dir = new File(app.getFilesDir(), "analytics");
        // With the default limits, two reports share one file and both read back as separate
        // messages.
        analytics.reportReady("{\"n\":1}");
        analytics.reportReady("{\"n\":2}");
        assertEquals(1, dir.listFiles().length);
        assertEquals(2, reported().size());

        // A one-byte size limit forces a new file for each later report, and at most two files are
        // kept.
        device.api.setItem("report_max_file_size", "1");
        device.api.setItem("report_max_files", "2");
        analytics.reportReady("{\"n\":3}");
        File oldest = dir.listFiles()[0];
        // Setting an old modification time makes this file the oldest, so rotation deletes it
        // first.
        oldest.setLastModified(1000);
        analytics.reportReady("{\"n\":4}");
        analytics.reportReady("{\"n\":5}");

        assertFalse(oldest.exists());
        List<Integer> kept = new ArrayList<>();
        for (JSONObject message : reported())
            kept.add(message.getInt("n"));
        kept.sort(null);
        // Only the two newest files survive, holding reports 4 and 5.
        assertEquals(List.of(4, 5), kept);
    }

    @Test
    public void messagesShareTheHeaderAndTurnExtrasIntoJson() throws Exception {
        String user = UserId.getInstance().getUser(app);
        JSONObject event = new JSONObject(AnalyticsMsg.event(app, new JSONObject().put("eventtype", "Test"), null));
        assertEquals("event", event.getString("type"));
        // The timestamp is ISO 8601 in UTC with milliseconds, such as 2026-01-01T00:00:01.000Z.
        assertTrue(event.getString("timestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        JSONObject data = event.getJSONObject("data");
        assertEquals(user, data.getJSONObject("clientInfo").getString("serialnumber"));
        // compname defaults to the user id plus ".android", but a value the caller supplies is
        // kept, as the conndata case shows.
        assertEquals(user + ".android", data.getString("compname"));
        assertEquals("Test", data.getString("eventtype"));
        assertTrue(data.has("@timestamp"));

        JSONObject conndata = new JSONObject(AnalyticsMsg.conndata(app, new JSONObject().put("compname", "own"), null));
        assertEquals("conndata", conndata.getString("type"));
        assertEquals("own", conndata.getJSONObject("data").getString("compname"));
        assertFalse(conndata.getString("id").equals(event.getString("id")));

        // A string extra in "key: value" form is parsed into an object stored under the extra's
        // name plus "2", and the original key is dropped. Parts without a colon, like "b", are
        // skipped, and a null extra is left out.
        JSONObject intent = new JSONObject(AnalyticsMsg.intent(app, new Intent("action")
                .putExtra("list", "[a: 1, b: 2]").putExtra("plain", 5).putExtra("mixed", "a: 1, b")
                .putExtra("none", (String) null), null)).getJSONObject("data");
        assertEquals("action", intent.getString("eventtype"));
        JSONObject extras = intent.getJSONObject("action");
        assertEquals("1", extras.getJSONObject("list2").getString("a"));
        assertEquals("2", extras.getJSONObject("list2").getString("b"));
        assertFalse(extras.has("list"));
        assertEquals(5, extras.getInt("plain"));
        assertEquals("1", extras.getJSONObject("mixed2").getString("a"));
        assertFalse(extras.getJSONObject("mixed2").has("b"));
        assertFalse(extras.has("none"));
    }

    /**
     * Traffic per UID, which Robolectric's TrafficStats does not keep; rx and tx alike.
     */
    @Implements(TrafficStats.class)
    public static class ShadowUidTrafficStats extends ShadowTrafficStats {
        /**
         * The map is static and shared by both methods, so rx and tx report the same count for a
         * UID; unknown UIDs give 0.
         */
        static final Map<Integer, Long> sBytes = new HashMap<>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return sBytes.getOrDefault(uid, 0L);
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return sBytes.getOrDefault(uid, 0L);
        }
    }

    @Test
    @Config(shadows = ShadowUidTrafficStats.class)
    public void appTrafficIsThisAppsOwnAmongOtherAppsWithTraffic() throws Exception {
        int own = app.getApplicationInfo().uid;
        PackageInfo other = new PackageInfo();
        other.packageName = "zz.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.uid = own + 1;
        shadowOf(app.getPackageManager()).installPackage(other);
        ShadowUidTrafficStats.sBytes.put(own, 100L);
        ShadowUidTrafficStats.sBytes.put(own + 1, 1000L);
        // Constructing the data object takes the baseline counts; the report then gives the
        // difference, 150 − 100 = 50, for this app.
        SafeMoveAnalyticsData data = new SafeMoveAnalyticsData(app, null);

        ShadowUidTrafficStats.sBytes.put(own, 150L);
        ShadowUidTrafficStats.sBytes.put(own + 1, 5000L);
        JSONObject report = new JSONObject();
        data.intervalReport(report);
        // Row 0 is this app's row; the other package's 4000-byte growth does not show in it.
        JSONObject row = report.getJSONArray("application_info").getJSONObject(0);
        assertEquals(50, row.getLong("app_rxbytes"));
        assertEquals(50, row.getLong("app_txbytes"));
    }

    @Test
    public void freshInfoForgetsWhatItSawWhenTheWindowEnds() throws Exception {
        // Entries are keyed by "mac" with a 60 s window. An unchanged object is not fresh, a
        // changed signal or a new key is, and after 61 s the same object is fresh again.
        FreshInfo cache = new FreshInfo("mac", 60);
        assertTrue(cache.freshInfo(new JSONObject().put("mac", "m1").put("signal", 5)));
        assertFalse(cache.freshInfo(new JSONObject().put("mac", "m1").put("signal", 5)));
        assertTrue(cache.freshInfo(new JSONObject().put("mac", "m1").put("signal", 6)));
        assertTrue(cache.freshInfo(new JSONObject().put("mac", "m2").put("signal", 6)));
        assertFalse(cache.freshInfo(new JSONObject().put("mac", "m1").put("signal", 6)));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertTrue(cache.freshInfo(new JSONObject().put("mac", "m1").put("signal", 6)));
    }

    @Test
    public void pushBufferSendsByPriorityThenTimeAndDropsTheLastOnOverflow() throws Exception {
        connect();
        device.api.pushChannel(false);
        // Named priorities map to numbers: "low" is 1 and "high" 500, so the two low messages go
        // before all high ones.
        device.api.setItem("low_priority", "1");
        device.api.setItem("high_priority", "500");
        device.settle();
        SafeMoveRealTimeAnalytics push = new SafeMoveRealTimeAnalytics(app, UpdaterService.mSafeMoveApi,
                new RemoteConfigXmlParser(UpdaterService.mSafeMoveApi));
        for (int i = 0; i < 1000; i++)
            push.reportReady("{\"n\":\"high" + i + "\"}", "high");
        // "late" is queued before "early", but sending orders equal priorities by timestamp, so
        // "early" comes first.
        push.reportReady("{\"timestamp\":\"2026-01-01T00:00:02.000Z\",\"n\":\"late\"}", "low");
        push.reportReady("{\"timestamp\":\"2026-01-01T00:00:01.000Z\",\"n\":\"early\"}", "low");
        device.settle();
        assertTrue(pushed().isEmpty());

        // pushConnected flushes the buffer: 1002 messages were queued and 1001 are sent, so one
        // was dropped on overflow.
        push.pushConnected();
        device.settle();
        List<JSONObject> sent = pushed();
        assertEquals(1001, sent.size());
        assertEquals("early", sent.get(0).getString("n"));
        assertEquals("late", sent.get(1).getString("n"));
    }

    @Test
    public void connectivityEventsWithinASecondAreDropped() {
        // Each broadcast is forwarded as CONNECTIVITY_ACTION, but ACTION_NETWORK_CONNECTED is
        // dropped within one second: the second at 800 ms is dropped, and the third at 1100 ms,
        // 300 ms after the dropped one, passes, so the window runs from the last one sent.
        ConnectivityListener listener = new ConnectivityListener();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        listener.onReceive(app, change);
        ShadowSystemClock.advanceBy(Duration.ofMillis(800));
        listener.onReceive(app, change);
        assertEquals(2, count(startedActions(), ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, count(startedActions(), GlobalDefinitions.ACTION_NETWORK_CONNECTED));

        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        listener.onReceive(app, change);
        assertEquals(2, count(startedActions(), GlobalDefinitions.ACTION_NETWORK_CONNECTED));
    }

    @Test
    public void batteryMonitorNamesItsCodesAndReportsPlugChangesOnly() {
        // Codes become names: wireless gives "WIRELESS", overheat "Overheat", charging "Charging";
        // an unknown health code such as 99, or a missing status, gives "".
        BatteryMonitor monitor = new BatteryMonitor();
        monitor.onReceive(app, ReportingTest.battery(BatteryManager.BATTERY_PLUGGED_WIRELESS)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals("WIRELESS", BatteryMonitor.sBatteryPlugged);
        assertEquals("Overheat", BatteryMonitor.sBatteryHealth);
        assertEquals("Charging", BatteryMonitor.sBatteryStatusEx);
        // The same plug state twice starts only one POWER_CONNECTED; a start happens only when the
        // plug state changes.
        monitor.onReceive(app, ReportingTest.battery(BatteryManager.BATTERY_PLUGGED_WIRELESS));
        assertEquals(List.of(Intent.ACTION_POWER_CONNECTED), startedActions());

        monitor.onReceive(app, ReportingTest.battery(0).putExtra(BatteryManager.EXTRA_HEALTH, 99));
        assertEquals("Not Plugged", BatteryMonitor.sBatteryPlugged);
        assertEquals("", BatteryMonitor.sBatteryHealth);
        assertEquals("", BatteryMonitor.sBatteryStatusEx);
        assertEquals(List.of(Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED), startedActions());
    }

    @Test
    public void screenTimeCountsOnlyWhileTheScreenIsOn() {
        // The receiver acts only while analytics_on is true in preferences.
        prefs().edit().putBoolean("analytics_on", true).commit();
        List<Intent> reported = new ArrayList<>();
        ScreenReceiver receiver = new ScreenReceiver(app, reported::add);
        // start begins counting screen time as if the screen were on.
        ScreenReceiver.start(app);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(receiver.isUserPresent());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        // Only the 30 s before screen off count, not the 100 s after; reading resets the total to
        // 0.
        assertEquals(30, ScreenReceiver.readAndResetScreenTime());
        assertEquals(0, ScreenReceiver.readAndResetScreenTime());

        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertEquals(10, ScreenReceiver.readAndResetScreenTime());
        receiver.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(receiver.isUserPresent());
        // User present also starts the battery-settings check; the callback saw all three intents:
        // off, on and present.
        assertEquals(List.of(GlobalDefinitions.ACTION_VALIDATE_BATTERY_SETTINGS), startedActions());
        assertEquals(3, reported.size());
    }

    @Test
    public void uploadFailsWithoutNetworkUrlFileOrAnOkAnswer() throws Exception {
        UploadServer server = new UploadServer(temp.newFolder("uploads"));
        File file = temp.newFile("report.data");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        try {
            // Success needs an OK answer, a non-empty key, a non-empty URL, an existing file and
            // an active network; each call below removes one of these.
            assertTrue(Utils.fileUpload(app, file, server.getUrl(), "key"));
            assertFalse(Utils.fileUpload(app, file, server.getUrl(), ""));
            assertFalse(Utils.fileUpload(app, file, "", "key"));
            assertFalse(Utils.fileUpload(app, new File(temp.getRoot(), "missing"), server.getUrl(), "key"));
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            assertFalse(Utils.fileUpload(app, file, server.getUrl(), "key"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void locatorPrefersAccuracyThenTheNewerFixAndRejectsMocks() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Advancing the clock 10 minutes keeps the fix stamps below positive when they are moved
        // back 400 or 500 s.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        PhoneLocator locator = PhoneLocator.getInstance(app);
        Location gps = LocationAndSensorsTest.fix(LocationManager.GPS_PROVIDER, 60.0, 5);
        Location network = LocationAndSensorsTest.fix(LocationManager.NETWORK_PROVIDER, 60.001, 50);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        // With both fixes fresh, GPS wins on accuracy, 5 against 50.
        assertEquals(gps, locator.getLocation());

        // Older than the discard time: the newer fix wins, unless both came after the device stopped.
        gps.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - Duration.ofSeconds(400).toNanos());
        assertEquals(network, locator.getLocation());
        locator.mNotMoving = SystemClock.elapsedRealtimeNanos() - Duration.ofSeconds(500).toNanos();
        assertEquals(gps, locator.getLocation());
        // Resetting to 0 marks the device as moving again for the mock checks.
        locator.mNotMoving = 0;

        Location mock = LocationAndSensorsTest.fix(LocationManager.GPS_PROVIDER, 61.0, 5);
        // A mock GPS fix is rejected, and the network fix is returned.
        mock.setMock(true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, mock);
        assertEquals(network, locator.getLocation());
        // A network fix at 61.005, near the mock at 61.0, is rejected too, leaving no location.
        Location nearMock = LocationAndSensorsTest.fix(LocationManager.NETWORK_PROVIDER, 61.005, 50);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, nearMock);
        assertNull(locator.getLocation());
    }
}
