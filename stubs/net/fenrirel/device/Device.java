package net.fenrirel.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.fenrirel.android.analytics.UpdaterService;
import net.fenrirel.android.cip.ApiService;
import net.fenrirel.android.cip.VpnApiService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Stand-in for what the device does around the app under Robolectric, which records started
 * services and alarms without running them. It is not a device: it binds the companion stand-ins
 * for the app's bindService calls, hands each service intent that the app starts, or that a due
 * alarm carries, to UpdaterService as the system would, and runs the app's threads until idle.
 */
public class Device {

    private static final String CIP = "net.fenrirel.android.cip";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ApiService api;
    public final VpnApiService vpn = new VpnApiService();
    private ServiceController<UpdaterService> mService = null;
    private int mStartId = 0;
    private long mAdvancedMillis = 0;

    public Device(File pushLog, Map<?, ?> items) {
        api = new ApiService(pushLog);
        api.setItems(items);
        bind(CIP + ".ApiService", "safemove.intent.action.bindToApi", api);
        bind(CIP + ".VpnApiService", "safemove.intent.action.bindToVpnApi", vpn);
        // A device has been up for a while, not the 100 ms that Robolectric's clock starts at.
        ShadowSystemClock.advanceBy(1, TimeUnit.MINUTES);
        // Robolectric has no TelephonyManager for a subscription until told; a phone has one for
        // its data subscription.
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getActiveDataSubscriptionId(), telephony);
    }

    private void bind(String className, String action, IBinder binder) {
        Intent intent = new Intent(action).setClassName(CIP, className);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(CIP, className), binder);
    }

    public UpdaterService service() {
        return mService == null ? null : mService.get();
    }

    /**
     * Runs every looper and hands on started services until nothing more happens. The app's
     * background threads settle before the main thread runs, so that a run repeats.
     */
    public void settle() {
        // Settling stops after eight rounds even if work remains; the system has no such limit.
        for (int round = 0; round < 8; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException e) {
                        // The app quit this thread meanwhile; it has nothing more to run. A thread
                        // that died of an exception is reported with that exception as the cause.
                        if (e.getCause() != null)
                            throw e;
                    }
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric lists bound services among the started ones; those are not handed on.
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                if (UpdaterService.class.getName().equals(intent.getComponent().getClassName()))
                    start(intent);
        }
    }

    public void start(Intent intent) {
        if (mService == null)
            mService = Robolectric.buildService(UpdaterService.class, intent).create();
        // Flags are always 0; the system sets redelivery or retry flags on a restart.
        mService.withIntent(intent).startCommand(0, ++mStartId);
    }

    /**
     * Moves the clock on, fires the alarms that are then due and settles. The wall clock that
     * alarms are set by is not moved under Robolectric, so the time moved on is added to it here.
     */
    public void advance(long seconds) {
        ShadowSystemClock.advanceBy(seconds, TimeUnit.SECONDS);
        mAdvancedMillis += seconds * 1000;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Each due alarm fires once per advance; the system fires a repeating alarm at every due
        // time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The system drops the alarm of a cancelled PendingIntent; Robolectric keeps it.
            if (alarm.triggerAtTime <= System.currentTimeMillis() + mAdvancedMillis && alarm.operation != null
                    && !shadowOf(alarm.operation).isCanceled()) {
                alarms.fireAlarm(alarm);
            }
        }
        settle();
    }
}
