/*
 * Checks how the app records boots: when the last boot came, when the last shutdown came, what
 * caused the boot, and how long the device had been up. The first test sends real shutdown and
 * boot broadcasts and starts the service twice within one boot. It then expects exactly one
 * BootData event, whose fields match the times BootData itself stored. The second test calls
 * BootData.intent directly and reads back the reason chosen from what came before each boot.
 */
package net.fenrirel.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Boot and shutdown broadcasts, and the boot data reported once a boot.
 */
public class BootDataTest extends AppTestBase {

    @Test
    public void bootAfterShutdownIsReportedOncePerBoot() throws Exception {
        connect();
        device.advance(60);
        // A high level here keeps the reason "Shutdown"; bootReasons shows that a level of 1 at
        // shutdown gives "Battery low" instead.
        BatteryMonitor.sBatteryLevel = 80;
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        device.settle();
        // The short sleep puts the boot's wall-clock stamp later than the shutdown's, so the two
        // stored times differ.
        Thread.sleep(5);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.settle();

        // The service as it starts after the boot, and once more within the same boot.
        for (int start = 0; start < 2; start++) {
            // Two starts within one boot; the assertion below needs a single BootData event, so
            // the second start must not report again.
            Robolectric.buildService(UpdaterService.class).create();
            device.settle();
            device.advance(10);
        }

        List<JSONObject> boots = events(reported(), "BootData");
        assertEquals(1, boots.size());
        JSONObject boot = boots.get(0).getJSONObject("event");
        assertEquals("Shutdown", boot.getString("boot_latest_boot_reason"));
        // The expected times come from BootData's own stored values, not fixed strings, so the
        // check holds on any clock.
        assertEquals(BootData.latestBootTime(app), boot.getString("boot_latest_boot_time"));
        assertEquals(BootData.latestShutdownTime(app), boot.getString("boot_latest_shutdown_time"));
        assertEquals(120, boot.getLong("boot_latest_uptime"));
        assertTrue(boot.getLong("boottime") > 0);
    }

    /**
     * Skips the broadcast and hands BootData the bootreceiver intent, with the system action as an
     * extra; the sleep keeps successive calls at distinct times.
     */
    private void broadcast(String action) throws Exception {
        Thread.sleep(5);
        BootData.intent(app, new Intent(GlobalDefinitions.ACTION_BOOTRECEIVER).putExtra(GlobalDefinitions.BOOT_RECEIVER_ACTION, action));
    }

    @Test
    public void bootReasons() throws Exception {
        // Two boots with no shutdown between them leave the reason "Unknown".
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("Unknown", BootData.latestBootReason(app));

        // The level read at shutdown decides the reason given at the next boot; 1 gives "Battery
        // low".
        BatteryMonitor.sBatteryLevel = 1;
        broadcast(Intent.ACTION_SHUTDOWN);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("Battery low", BootData.latestBootReason(app));

        // A reboot stands for the shutdown before the next boot.
        broadcast(Intent.ACTION_REBOOT);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("Reboot", BootData.latestBootReason(app));
    }
}
