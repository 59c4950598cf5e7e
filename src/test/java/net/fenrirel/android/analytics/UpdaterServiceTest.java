/*
 * Checks how UpdaterService turns the companion's config into stored preferences, a foreground
 * notification, registered receivers, an alarm and a push topic. Helpers read the last foreground
 * notification's text, look for a registered receiver by type and list the actions of scheduled
 * alarms. The tests cover applying config on connect, the user's switch choice against config that
 * takes user control away, and tearing down when the companion drops. They also check screen
 * events pushed only while the push channel is up.
 */
package net.fenrirel.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * The service and its link to the companion app.
 */
public class UpdaterServiceTest extends AppTestBase {

    private String notificationText(UpdaterService service) {
        // Reads the text of the notification most recently used to put the service in the
        // foreground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private boolean registered(Class<?> receiver) {
        // Matches by type, so any registered instance of the receiver class counts.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
            if (receiver.isInstance(wrapper.getBroadcastReceiver()))
                return true;
        return false;
    }

    private List<String> alarms() {
        List<String> actions = new ArrayList<>();
        // Each scheduled alarm is identified by the action of its saved intent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        return actions;
    }

    @Test
    public void connectingAppliesTheConfigStartsAnalyticsAndRegistersPush() throws Exception {
        device.api.setItem("analytics_setting_hide", "true");
        device.api.setItem("report_location", "false");
        device.api.setItem("disable_user_control_analytics_location", "true");
        // A stored user choice for location, which the config below overrides.
        prefs().edit().putBoolean("location_on", true).putBoolean(GlobalDefinitions.SP_USER_CHANGED_LOCATION_ONOFF, true).commit();
        UpdaterService service = connect();

        SharedPreferences sp = prefs();
        assertTrue(sp.getBoolean(GlobalDefinitions.SP_SAFEMOVE_CONNECTED, false));
        assertTrue(sp.getBoolean(GlobalDefinitions.SP_HIDE_ANALYTICS_ONOFF, false));
        assertFalse(sp.getBoolean(GlobalDefinitions.SP_DISABLE_ANALYTICS_ONOFF, true));
        assertTrue(sp.getBoolean(GlobalDefinitions.SP_DISABLE_LOCATION_ONOFF, false));
        assertTrue(sp.getBoolean("analytics_on", false));
        // With location control disabled and report_location false, the config replaces the user's
        // true, and the user-changed flag is removed.
        assertFalse(sp.getBoolean("location_on", true));
        assertFalse(sp.contains(GlobalDefinitions.SP_USER_CHANGED_LOCATION_ONOFF));

        assertEquals(app.getString(R.string.notification_text_analytics_enabled), notificationText(service));
        assertTrue(registered(ConnectivityListener.class) && registered(BatteryMonitor.class) && registered(WifiEvents.class));
        // The collect-data alarm is scheduled only while analytics runs.
        assertTrue(alarms().contains(GlobalDefinitions.ACTION_ANALYTICS_COLLECT_DATA));
        // Connecting registers the analytics topic with the companion's push service.
        assertEquals("SafeMove-Analytics", device.api.getPushTopic());

        service.onDestroy();
        // Destroying the service unregisters all three receivers.
        assertFalse(registered(ConnectivityListener.class) || registered(BatteryMonitor.class) || registered(WifiEvents.class));
    }

    @Test
    public void theUsersChoiceHoldsUntilTheConfigTakesUserControlAway() throws Exception {
        prefs().edit().putBoolean("analytics_on", false).putBoolean(GlobalDefinitions.SP_USER_CHANGED_ONOFF, true).commit();
        connect();
        // Without config removing user control, the user's stored off choice survives the
        // connection.
        assertFalse(prefs().getBoolean("analytics_on", true));
        // Each start, as from the settings screen, puts the service in the foreground again.
        UpdaterService service = connect();
        assertEquals(app.getString(R.string.notification_text_analytics_disabled), notificationText(service));
        assertFalse(registered(ConnectivityListener.class));

        // The service's config callback fires on this change; after it settles the config
        // overrides the user, and the user-changed flag is dropped.
        device.api.setItem("disable_user_control_analytics", "true");
        device.settle();
        assertTrue(prefs().getBoolean("analytics_on", false));
        assertTrue(prefs().getBoolean(GlobalDefinitions.SP_DISABLE_ANALYTICS_ONOFF, false));
        assertFalse(prefs().contains(GlobalDefinitions.SP_USER_CHANGED_ONOFF));
        assertEquals(app.getString(R.string.notification_text_analytics_enabled), notificationText(service));
        assertTrue(registered(ConnectivityListener.class));
    }

    @Test
    public void losingTheCompanionStopsAnalytics() {
        UpdaterService service = connect();
        assertTrue(registered(ConnectivityListener.class));
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));

        // As when the companion app's process ends.
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections()))
            connection.onServiceDisconnected(new ComponentName("net.fenrirel.android.cip", "net.fenrirel.android.cip.ApiService"));
        device.settle();

        assertFalse(prefs().getBoolean(GlobalDefinitions.SP_SAFEMOVE_CONNECTED, true));
        // The foreground notification, id 1, is removed along with the receivers and the alarm.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
        assertFalse(registered(ConnectivityListener.class));
        assertFalse(alarms().contains(GlobalDefinitions.ACTION_ANALYTICS_COLLECT_DATA));

        // Destroyed before it connects again, the service stops trying.
        service.onDestroy();
        device.advance(15);
        // After onDestroy, advancing time brings no new connection, so the static client stays
        // null.
        assertNull(UpdaterService.mSafeMoveApi);
    }

    @Test
    public void screenEventsFollowTheAnalyticsThatTheUserSwitchesOnAgain() throws Exception {
        connect();
        // Turning analytics off and then on again must bring screen events back.
        prefs().edit().putBoolean("analytics_on", false).commit();
        prefs().edit().putBoolean("analytics_on", true).commit();
        device.settle();
        // The service keeps its push registration while the channel is down.
        device.api.pushChannel(false);
        device.settle();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        device.settle();
        // A screen event that happens while the channel is down is not pushed yet.
        assertEquals(List.of(), eventTypes(pushed()));
        device.api.pushChannel(true);
        device.settle();
        // The held screen event is pushed once the channel comes back.
        assertEquals(List.of(Intent.ACTION_SCREEN_ON), eventTypes(pushed()));
    }
}
