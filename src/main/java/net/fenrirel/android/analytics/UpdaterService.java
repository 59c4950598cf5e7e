/*
 * Runs the analytics background service. On creation it starts a handler thread and does its setup
 * there: connecting to SafeMoveApi, building SafeMoveAnalytics with a RemoteConfigXmlParser, and
 * registering a screen receiver. Runnable fields posted to that handler drive the retry loops.
 * They reconnect the API every ten seconds until connected() removes the loop, rebind CipStatusApi
 * every two seconds until it reports connected, and refresh the battery and permission
 * notifications every five seconds while the user is present. API callbacks and the analytics_on
 * preference decide when startAnalytics registers the connectivity, battery and Wi-Fi receivers
 * and when stopAnalytics tears them down. Intents reaching onStartCommand are routed by action
 * into the current analytics instance.
 */
package net.fenrirel.android.analytics;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.util.concurrent.TimeUnit;

import net.fenrirel.android.safemoveapi.SafeMoveApi;
import net.fenrirel.android.safemoveapi.SafeMoveApiCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdaterService extends Service implements SafeMoveApiCallBack, CipStatusApiListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String TAG = "UpdaterServiceA";
  /**
   * Static and public, so the current API instance is reachable without a service reference. It is
   * replaced whenever mApiRegister rebuilds it and set to null in onDestroy, so readers must
   * expect null.
   */
  public static SafeMoveApi mSafeMoveApi;
  private static final String CHANNEL_ID = "safemoveanalytics";
  /**
   * Null while analytics is stopped or the API is being rebuilt, so readers check before use.
   * mReconfigure, mStartAnalytics and startAnalytics create it on demand from the current
   * mSafeMoveApi and mConfig.
   */
  private SafeMoveAnalytics mAnalytics = null;
  /**
   * Created in mCreate and kept across stopAnalytics. It holds its own analytics reference, so
   * each place that builds a new SafeMoveAnalytics after mCreate hands it over through
   * mSafeMoveReport.
   */
  private ScreenReceiver mScreenReceiver = null;
  /**
   * These three receivers exist only while analytics runs: startAnalytics creates and registers
   * each one only if it is null, and stopAnalytics unregisters them and resets them to null.
   */
  private ConnectivityListener mConnectivityListener = null;
  private BatteryMonitor mBatteryMonitor = null;
  private WifiEvents mWifiEvents = null;
  /**
   * Handler on the AnalyticsService thread. Every Runnable field is posted through it, so those
   * tasks run one at a time and never overlap each other.
   */
  private Handler mHandler = null;
  /**
   * Remembers push state across analytics rebuilds, so startAnalytics can tell a fresh
   * SafeMoveAnalytics that push is up and connected() can skip a registration already in place.
   */
  private boolean mPushConnected = false;
  /**
   * Set true only by connected() when permission is present; while it is false, each mApiRegister
   * run discards and rebuilds the API instance.
   */
  private boolean mApiConnected;
  private PowerManager mPowerManager;
  private BatterySettingsNotification mBatterySettingsNotification;
  private PermissionsSettingsNotification mPermissionsSettingsNotification;
  private RemoteConfigXmlParser mConfig = null;
  public CipStatusApi mCipStatusApi;
  private NotificationChannel mChannel = null;

  /**
   * Initial setup, posted from onCreate so it runs on the handler thread. The API callback and the
   * analytics instance exist before the reconnect loop starts, and boot data is delayed by 10 *
   * 1000 ms after that loop is queued.
   */
  Runnable mCreate = new Runnable() {
    public void run() {
      mApiConnected = false;
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      SharedPreferences.Editor spEditor = sp.edit();
      spEditor.putBoolean(GlobalDefinitions.SP_SAFEMOVE_CONNECTED, false);
      // commit writes synchronously, unlike the apply calls elsewhere, so the false value is
      // stored before the API instance is created.
      spEditor.commit();
      mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
      mSafeMoveApi = new SafeMoveApi(getApplicationContext());
      mSafeMoveApi.setCallBack(UpdaterService.this);
      mCipStatusApi = new CipStatusApi(getApplicationContext(), UpdaterService.this);
      mConfig = new RemoteConfigXmlParser(mSafeMoveApi);
      mAnalytics = new SafeMoveAnalytics(getApplicationContext(), mSafeMoveApi, mConfig);
      mAnalytics.intervalReport();
      // Clearing before posting keeps a single copy of the reconnect loop queued.
      mHandler.removeCallbacks(mReConnectSafeMove);
      mHandler.post(mReConnectSafeMove);
      mHandler.postDelayed(mSendBootData, 10 * 1000);
      IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
      screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
      screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
      mScreenReceiver = new ScreenReceiver(getApplicationContext(), mAnalytics);
      // From Android 13 a runtime-registered receiver must state whether it is exported; older
      // platforms use the two-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getApplicationContext()
            .registerReceiver(mScreenReceiver, screenStateFilter, Context.RECEIVER_EXPORTED);
      } else {
        getApplicationContext().registerReceiver(mScreenReceiver, screenStateFilter);
      }
      // Runs the notification check at once; it then reschedules itself while the user is present.
      mHandler.post(mUpdateNotification);
    }
  };
  /**
   * Sends boot information once per boot. The boot time last reported is kept under
   * LATEST_BOOT_TIME_SENT, and a run whose latest boot time equals it only logs. The "N/A" default
   * means no boot has been reported yet, so the first run that has both boot and shutdown times
   * sends.
   */
  Runnable mSendBootData = new Runnable() {
    private static final String LATEST_BOOT_TIME_SENT = "LatestBootTimeSent";

    public void run() {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      if (BootData.latestBootTime(getApplicationContext()) != null
          && BootData.latestShutdownTime(getApplicationContext()) != null) {
        if (!sp.getString(LATEST_BOOT_TIME_SENT, "N/A")
            .equals(BootData.latestBootTime(getApplicationContext()))) {
          JSONObject j = new JSONObject();
          try {
            // Uptime is added only when positive; a zero or negative value leaves the key out.
            if (BootData.latestUptime(getApplicationContext()) > 0) {
              j.put("boot_latest_uptime", BootData.latestUptime(getApplicationContext()));
            }
            // The marker is written only after the event is handed to analytics. If analytics is
            // null at this point, nothing is sent and the boot is not recorded as reported.
            if (mAnalytics != null) {
              j.put("boot_latest_boot_time", BootData.latestBootTime(getApplicationContext()));
              j.put("boot_latest_boot_reason", BootData.latestBootReason(getApplicationContext()));
              j.put("boot_latest_shutdown_time",
                  BootData.latestShutdownTime(getApplicationContext()));
              // sBootTime is in nanoseconds and zero means unset. For example, 12_000_000_000 ns
              // is reported as 12, and toSeconds drops any remainder.
              if (BootReceiver.sBootTime != 0) {
                j.put("boottime", TimeUnit.NANOSECONDS.toSeconds(BootReceiver.sBootTime));
              }
              mAnalytics.event("BootData", j, "report_event_boot_data");
              SharedPreferences.Editor spedit = sp.edit();
              spedit.putString(LATEST_BOOT_TIME_SENT,
                  BootData.latestBootTime(getApplicationContext()));
              spedit.apply();
            }
          } catch (JSONException e) {
            Log.e(TAG, "Could not send boot information" + e.getMessage());
          }
        } else {
          Log.i(TAG, "mSendBootData already sent");
        }
      }
    }
  };
  /**
   * Keeps the battery-optimization and permission notifications in step with the current state.
   * Each one is cancelled and dropped once its condition holds, and it is built again on every
   * pass while the condition does not hold.
   */
  private final Runnable mUpdateNotification = new Runnable() {
    @Override
    public void run() {
      if (mPowerManager.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName())) {
        if (mBatterySettingsNotification != null) {
          mBatterySettingsNotification.cancel();
          mBatterySettingsNotification = null;
        }
      } else {
        // Show the battery settings notification
        mBatterySettingsNotification =
            new BatterySettingsNotification(getApplicationContext(), CHANNEL_ID);
      }
      if (PermissionUtil.arePermissionsGranted(getApplicationContext(),
          PermissionUtil.FOREGROUND_RUNTIME_PERMISSIONS)) {
        if (mPermissionsSettingsNotification != null) {
          mPermissionsSettingsNotification.cancel();
          mPermissionsSettingsNotification = null;
        }
      } else {
        mPermissionsSettingsNotification =
            new PermissionsSettingsNotification(getApplicationContext(), CHANNEL_ID);
      }

      // Removing first keeps at most one copy pending. The check repeats every 5000 ms only while
      // the screen receiver reports the user present, so the loop ends when the user leaves and
      // waits for another post, such as the ACTION_VALIDATE_BATTERY_SETTINGS intent.
      mHandler.removeCallbacks(mUpdateNotification);
      if (mScreenReceiver != null && mScreenReceiver.isUserPresent()) {
        mHandler.postDelayed(mUpdateNotification, 5000);
      }
    }
  };
  /**
   * Runs after the API reports a configuration change. It is queued on the same handler as
   * mCreate, which onCreate posted first, so mScreenReceiver is already assigned when it is
   * dereferenced here.
   */
  Runnable mReconfigure = new Runnable() {
    public void run() {

      // Copies the API's control items into preferences first, then makes sure an analytics
      // instance exists to reconfigure.
      updateSharedPrefs(mSafeMoveApi);
      if (mAnalytics == null) {
        mAnalytics = new SafeMoveAnalytics(getApplicationContext(), mSafeMoveApi, mConfig);
        mScreenReceiver.mSafeMoveReport = mAnalytics;
      }
      mAnalytics.reConfigure();
    }
  };
  /**
   * Posted from connected(). An analytics instance is ensured and reconfigured on every run, but
   * its receivers and foreground state start only when analytics_on is true; otherwise the
   * instance exists without them.
   */
  Runnable mStartAnalytics = new Runnable() {
    public void run() {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      if (mAnalytics == null) {
        mAnalytics = new SafeMoveAnalytics(getApplicationContext(), mSafeMoveApi, mConfig);
        mScreenReceiver.mSafeMoveReport = mAnalytics;
      }
      mAnalytics.reConfigure();
      if (sp.getBoolean("analytics_on", false)) {
        startAnalytics();
      }
    }
  };
  /**
   * Rebuilds the API connection whenever permission is missing or connected() has not marked it
   * connected. The old instance is unregistered before its reference is replaced, and mConfig is
   * rebuilt because it wraps the API instance. Since mApiConnected starts false, the first run
   * after mCreate also replaces the instance built there.
   */
  private Runnable mApiRegister = new Runnable() {
    public void run() {
      if (!permissionToUseSafeMoveApi() || !mApiConnected) {
        if (mSafeMoveApi != null) {
          mSafeMoveApi.unregister();
          mSafeMoveApi = null;
        }
        mSafeMoveApi = new SafeMoveApi(getApplicationContext());
        mSafeMoveApi.setCallBack(UpdaterService.this);
        mConfig = new RemoteConfigXmlParser(mSafeMoveApi);
        // Analytics built on the old instance would report through it, so they are stopped and
        // built again on the new one once it connects.
        if (mAnalytics != null) {
          mAnalytics.stop();
          mAnalytics = null;
        }
      }
    }
  };
  /**
   * A single attempt, not a loop. pushDisconnected reposts it after one second, and connected()
   * posts it only when push is not already connected.
   */
  private Runnable mPushRegister = new Runnable() {
    public void run() {
      if (mSafeMoveApi != null) {
        mSafeMoveApi.register("SafeMove-Analytics");
      }
    }
  };
  /**
   * Retry loop: each pass queues one mApiRegister and reschedules itself ten seconds later.
   * connected() and disconnected() remove it. For example, connected() without permission restarts
   * it after 60 seconds, after which it again runs every ten seconds.
   */
  private Runnable mReConnectSafeMove = new Runnable() {
    public void run() {
      // Removing before each post keeps at most one pending copy of each task, even when several
      // callbacks restart the loop.
      mHandler.removeCallbacks(mApiRegister);
      mHandler.post(mApiRegister);
      mHandler.removeCallbacks(mReConnectSafeMove);
      mHandler.postDelayed(mReConnectSafeMove, 10 * 1000);
    }
  };
  /**
   * Retries binding to the status service every two seconds while both the status API and
   * analytics exist. CipStatusApiConnected removes the pending retry, and once stopAnalytics sets
   * mAnalytics to null the next pass posts nothing, which ends the loop.
   */
  private Runnable mBindCipStatusApi = new Runnable() {
    public void run() {
      mHandler.removeCallbacks(mBindCipStatusApi);
      if (mCipStatusApi != null) {
        if (mAnalytics != null) {
          mCipStatusApi.bindToService();
          mHandler.postDelayed(mBindCipStatusApi, 2 * 1000);
        }
      }
    }
  };

  /**
   * Returning null means clients can only start this service, not bind to it.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // On Android O and later the channel must exist before the foreground notification that uses
    // it is posted, which is why setNotificationChannel runs first.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      setNotificationChannel();
      startForegroundService();
    }

    // Utils.mCtx and the PhoneLocator instance are set up on the calling thread before the handler
    // thread starts; the rest of setup is deferred to mCreate.
    Utils.mCtx = getApplicationContext();
    PhoneLocator.getInstance(getApplicationContext());
    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        .registerOnSharedPreferenceChangeListener(this);

    // mHandler must be assigned before mCreate runs, because mCreate and every other task post
    // through it.
    HandlerThread ht = new HandlerThread("AnalyticsService");
    ht.start();
    mHandler = new Handler(ht.getLooper());
    mHandler.post(mCreate);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Called on every start. A service launched with startForegroundService must call
    // startForeground soon after, and repeating the call only refreshes notification 1.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService();
    }

    // A START_STICKY restart can deliver a null intent, which is skipped. BootData sees every
    // action, but actions that arrive while mAnalytics is null are otherwise dropped, not queued.
    if (intent != null && intent.getAction() != null) {
      BootData.intent(getApplicationContext(), intent);
      String action = intent.getAction();
      if (mAnalytics != null) {
        // Known actions map to specific analytics calls; any other action is passed to report
        // unchanged.
        switch (action) {
          case "net.fenrirel.cip.NETWORK_CONNECTED":
            mAnalytics.latencyCheck();
            mAnalytics.report(intent);
            break;
          case "net.fenrirel.cip.ACTION_WIFI_CONNECTED":
            mAnalytics.uploadAnalytics();
            mAnalytics.report(intent);
            break;
          case "net.fenrirel.analytics.UPLOAD":
            mAnalytics.uploadAnalytics();
            break;
          case "net.fenrirel.cip.ACTION_CIP_STATUS_UPDATE":
            // Missing extras fall back to empty strings and zero counts, and a missing bundle
            // skips the update entirely.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
              String ike = bundle.getString("net.fenrirel.android.analytics.CIP_IKE", "");
              String ipsec = bundle.getString("net.fenrirel.android.analytics.CIP_IPSEC", "");
              String flows = bundle.getString("net.fenrirel.android.analytics.CIP_FLOWS", "");
              String mbps = bundle.getString("net.fenrirel.android.analytics.CIP_MBPS", "");
              int ikeFailCount =
                  bundle.getInt("net.fenrirel.android.analytics.IKE_FAIL_COUNT", 0);
              int ipsecFailCount =
                  bundle.getInt("net.fenrirel.android.analytics.IPSEC_FAIL_COUNT", 0);

              mAnalytics.updateCipStatus(ike, ipsec, flows, mbps, ikeFailCount,
                  ipsecFailCount);
            }
            break;
          case "net.fenrirel.analytics.collectdata":
            // Stored boot data is refreshed before the interval report runs.
            BootData.update(getApplicationContext());
            mAnalytics.intervalReport();
            break;
          case "net.fenrirel.cip.ACTION_VALIDATE_BATTERY_SETTINGS":
            // Posted rather than run, so the notification check stays on the handler thread.
            mHandler.post(mUpdateNotification);
            break;

          default:
            mAnalytics.report(intent);
            break;
        }
      }
    }
    // START_STICKY asks the system to recreate the service after it is killed.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    mHandler.removeCallbacks(mUpdateNotification);
    mHandler.removeCallbacks(mPushRegister);
    // Ends the reconnect and bind retry loops with the rest of the handler thread's work.
    mHandler.getLooper().quitSafely();
    // The screen receiver may already be unregistered or never registered; the exception is
    // swallowed so teardown continues.
    try {
      getApplicationContext().unregisterReceiver(mScreenReceiver);
    } catch (Exception e) {
      // Do Nothing
    }
    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        .unregisterOnSharedPreferenceChangeListener(this);
    // The receivers that analytics registered on the application context go with the service.
    stopAnalytics();

    // Unregistered only after stopAnalytics, so analytics is stopped while the API instance it was
    // built with still exists.
    if (mSafeMoveApi != null) {
      mSafeMoveApi.unregister();
      mSafeMoveApi = null;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      stopForegroundService();
    }
    super.onDestroy();
  }

  public void callback() {
  }

  @Override
  public void configChange() {

    // Collapses bursts of change notifications: any reconfigure still pending is replaced by one
    // fresh post.
    mHandler.removeCallbacks(mReconfigure);
    mHandler.post(mReconfigure);
  }

  @Override
  public void sendFailed(String s) {

  }

  /**
   * Mirrors three API items into preferences, each defaulting to false, and writes nothing when
   * the API is null. apply updates the in-memory values at once and persists them in the
   * background.
   */
  private void updateSharedPrefs(SafeMoveApi safeMoveApi) {
    if (safeMoveApi != null) {
      /* Get SharedPreferences object. */
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

      /* Edit SharedPreferences. */
      SharedPreferences.Editor spe = sp.edit();

      spe.putBoolean(GlobalDefinitions.SP_HIDE_ANALYTICS_ONOFF,
          safeMoveApi.itemBoolean("analytics_setting_hide", false));
      spe.putBoolean(GlobalDefinitions.SP_DISABLE_ANALYTICS_ONOFF,
          safeMoveApi.itemBoolean("disable_user_control_analytics", false));
      spe.putBoolean("disableLocationOnOff",
          safeMoveApi.itemBoolean("disable_user_control_analytics_location", false));
      spe.apply();
    }
  }

  @Override
  public void connected() {
    // Stops the reconnect loop and any pending push retry first, then branches on permission. With
    // permission, the flag is stored with commit, preferences are refreshed, analytics is started
    // through the handler, and push registration is queued only if push is not already up. Without
    // permission, a reconnect is retried in 60 seconds.
    mHandler.removeCallbacks(mReConnectSafeMove);
    mHandler.removeCallbacks(mPushRegister);
    if (permissionToUseSafeMoveApi()) {
      mApiConnected = true;
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      SharedPreferences.Editor spEditor = sp.edit();
      spEditor.putBoolean(GlobalDefinitions.SP_SAFEMOVE_CONNECTED, true);
      spEditor.commit();
      updateSharedPrefs(mSafeMoveApi);
      Log.i("SafeMoveAnalytics", "SafeMoveAPI connected");
      mHandler.removeCallbacks(mStartAnalytics);
      mHandler.post(mStartAnalytics);
      if (!mPushConnected) {
        mHandler.post(mPushRegister);
      }
    } else {
      mApiConnected = false;
      Log.i("SafeMoveAnalytics", "No permission to use SafeMove API");
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      SharedPreferences.Editor spEditor = sp.edit();
      spEditor.putBoolean(GlobalDefinitions.SP_SAFEMOVE_CONNECTED, false);
      spEditor.commit();
      mHandler.postDelayed(mReConnectSafeMove, 60 * 1000);
    }
  }

  /**
   * True when the API instance exists and the item it returns, with "true" passed as the default,
   * has at least one character; a null API counts as no permission.
   */
  boolean permissionToUseSafeMoveApi() {

    return (mSafeMoveApi != null && mSafeMoveApi
        .itemString("do_we_have_permission_to_use_api_2xgfdfd", "true")
        .length() > 0);
  }

  /**
   * Receiver setup here runs only once: each receiver is created and registered only when its
   * field is null, so repeated calls from mStartAnalytics and from preference changes do not
   * register twice. The notification is refreshed on every call.
   */
  private void startAnalytics() {
    // From O on, the foreground notification text is rebuilt from analytics_on; earlier platforms
    // post an ordinary notification instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService();
    } else {
      notifyUser();
    }

    if (mAnalytics == null) {
      mAnalytics = new SafeMoveAnalytics(getApplicationContext(), mSafeMoveApi, mConfig);
      // A new instance starts without push state, so it is told here when push came up earlier.
      if (mPushConnected) {
        mAnalytics.pushConnected();
      }
      if (mScreenReceiver != null) {
        mScreenReceiver.mSafeMoveReport = mAnalytics;
      }
    }

    // Normally already created by mCreate; this branch covers a call that comes first, such as a
    // preference change before mCreate has run.
    if (mScreenReceiver == null) {
      IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
      screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
      screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
      mScreenReceiver = new ScreenReceiver(getApplicationContext(), mAnalytics);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getApplicationContext()
            .registerReceiver(mScreenReceiver, screenStateFilter, Context.RECEIVER_EXPORTED);
      } else {
        getApplicationContext().registerReceiver(mScreenReceiver, screenStateFilter);
      }
    }

    if (mConnectivityListener == null) {
      IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
      mConnectivityListener = new ConnectivityListener();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getApplicationContext()
            .registerReceiver(mConnectivityListener, filter, Context.RECEIVER_EXPORTED);
      } else {
        getApplicationContext().registerReceiver(mConnectivityListener, filter);
      }
    }

    if (mBatteryMonitor == null) {
      IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      mBatteryMonitor = new BatteryMonitor();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getApplicationContext()
            .registerReceiver(mBatteryMonitor, filter, Context.RECEIVER_EXPORTED);
      } else {
        getApplicationContext().registerReceiver(mBatteryMonitor, filter);
      }
    }

    if (mWifiEvents == null) {
      IntentFilter wifiEventsFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
      wifiEventsFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
      mWifiEvents = new WifiEvents();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getApplicationContext()
            .registerReceiver(mWifiEvents, wifiEventsFilter, Context.RECEIVER_EXPORTED);
      } else {
        getApplicationContext().registerReceiver(mWifiEvents, wifiEventsFilter);
      }
    }

    // Starts the bind retry loop; mAnalytics is non-null by this point, which mBindCipStatusApi
    // requires.
    if (mCipStatusApi != null) {
      mHandler.removeCallbacks(mBindCipStatusApi);
      mHandler.post(mBindCipStatusApi);
    }
  }

  @Override
  public void disconnected() {
    // Marks the API down, tears analytics down and retries after one second; from then on
    // mReConnectSafeMove repeats every ten seconds.
    Log.i("SafeMoveAnalytics", "SafeMoveAPI disconnected");
    mApiConnected = false;
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor spEditor = sp.edit();
    spEditor.putBoolean(GlobalDefinitions.SP_SAFEMOVE_CONNECTED, false);
    spEditor.commit();
    stopAnalytics();
    mHandler.removeCallbacks(mReConnectSafeMove);
    mHandler.postDelayed(mReConnectSafeMove, 1000L);
  }

  @Override
  public void pushConnected() {
    Log.i("SafeMoveAnalytics", "pushConnected");
    // Cancels any pending push retry and records the state for analytics built later.
    mHandler.removeCallbacks(mPushRegister);
    mPushConnected = true;
    if (mAnalytics != null) {
      mAnalytics.pushConnected();
    }
  }

  @Override
  public void pushDisconnected() {
    Log.i("SafeMoveAnalytics", "pushDisconnected");
    mHandler.removeCallbacks(mPushRegister);
    mPushConnected = false;
    if (mAnalytics != null) {
      mAnalytics.pushDisconnected();
    }
    // Schedules a single registration attempt one second later.
    mHandler.postDelayed(mPushRegister, 1000L);
  }

  @Override
  public void CipStatusApiConnected() {
    Log.d("UpdaterService", "CipStatusApi connected");
    // Ends the two-second bind retry loop.
    mHandler.removeCallbacks(mBindCipStatusApi);
  }

  @Override
  public void CipStatusApiDisconnected() {
    Log.d("UpdaterService", "CipStatusApi disconnected");
    // Restarts binding only while analytics exists, the same condition mBindCipStatusApi checks.
    if (mAnalytics != null) {
      mHandler.removeCallbacks(mBindCipStatusApi);
      mHandler.post(mBindCipStatusApi);
    }
  }

  /**
   * Reverses startAnalytics except for the screen receiver, which stays registered. It is called
   * from disconnected, onDestroy and when analytics_on turns false.
   */
  private void stopAnalytics() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      stopForegroundService();
    } else {
      removeUserNotification();
    }

    // An exception from any unregister call skips the calls after it. The fields are reset either
    // way, so the next startAnalytics registers new receivers.
    try {
      getApplicationContext().unregisterReceiver(mConnectivityListener);
      getApplicationContext().unregisterReceiver(mBatteryMonitor);
      getApplicationContext().unregisterReceiver(mWifiEvents);
    } catch (Exception e) {
      // Unregister Exception
    }
    mConnectivityListener = null;
    mBatteryMonitor = null;
    mWifiEvents = null;
    if (mAnalytics != null) {
      mAnalytics.stop();
      mAnalytics = null;
    }
    // If CipStatusApiDisconnected follows the unbind, it sees a null mAnalytics and does not
    // rebind.
    if (mCipStatusApi != null) {
      mCipStatusApi.unbindService();
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    // Only analytics_on matters here. Its new value starts or stops analytics directly in this
    // callback rather than through the handler.
    if (key.contentEquals("analytics_on")) {
      if (sharedPreferences.getBoolean("analytics_on", false)) {
        startAnalytics();
      } else {
        stopAnalytics();
      }
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  private void setNotificationChannel() {
    // initializing Notification Manager
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // The channel is created only when the app has no channels at all; IMPORTANCE_LOW keeps the
    // ongoing notification from making sound.
    if (notificationManager.getNotificationChannels().isEmpty()) {
      String name = getString(R.string.channel_name);
      String description = getString(R.string.channel_description);

      // creating Notification Channel Instance
      mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
      // setting channel's description
      mChannel.setDescription(description);

      // creating notification Channel in Notification Manager
      notificationManager.createNotificationChannel(mChannel);
    }
  }

  /**
   * Builds notification id 1 with text chosen from analytics_on and enters the foreground state; a
   * later call with the same id updates the notification that is shown.
   */
  private void startForegroundService() {
    // initializing Notification Intent
    Intent notificationIntent = new Intent(getApplicationContext(), SettingsActivity.class);
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
    PendingIntent pendingIntent =
        PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE);

    // setting Notification Text
    Context context = getApplicationContext();
    String content;
    SharedPreferences sharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context);
    boolean analyticsON = sharedPreferences.getBoolean("analytics_on", false);
    if (analyticsON) {
      content = context.getResources().getString(R.string.notification_text_analytics_enabled);
    } else {
      content = context.getResources().getString(R.string.notification_text_analytics_disabled);
    }

    NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID);
    notification.setWhen(System.currentTimeMillis());
    notification.setSmallIcon(R.drawable.ic_safemove_analytics_icon_android_white);
    notification.setLargeIcon(
        BitmapFactory.decodeResource(
            this.getResources(), R.mipmap.ic_launcher_safemove_analytics));

    notification.setFullScreenIntent(pendingIntent, false);
    notification.setContentText(content);
    // ForegroundServiceStartNotAllowedException exists only from API 31, so the catch is confined
    // to that branch.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        startForeground(1, notification.build());
      } catch (ForegroundServiceStartNotAllowedException e) {
        // Foreground start refused by the system; keep running without it
      }
    } else {
      startForeground(1, notification.build());
    }
  }

  private void stopForegroundService() {
    // Passing true also removes the foreground notification.
    stopForeground(true);
  }

  /**
   * Pre-O substitute for the foreground notification: a plain notification under NOTIFICATION_ID
   * whose tap opens SettingsActivity with its parent stack. removeUserNotification cancels it by
   * the same id.
   */
  private void notifyUser() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Context context = getApplicationContext();
      SharedPreferences sharedPreferences =
          PreferenceManager.getDefaultSharedPreferences(context);
      String contentText;
      boolean analyticsON = sharedPreferences.getBoolean("analytics_on", false);
      if (analyticsON) {
        contentText = context.getResources().getString(R.string.notification_text_analytics_enabled);
      } else {
        contentText = context.getResources().getString(R.string.notification_text_analytics_disabled);
      }

      NotificationCompat.Builder notificationBuilder =
          new NotificationCompat.Builder(context, CHANNEL_ID)
              .setAutoCancel(false)
              .setContentTitle(
                  context.getResources().getString(R.string.notification_title))
              .setContentText(contentText)
              .setSmallIcon(R.drawable.ic_safemove_analytics_icon_android_white);

      Intent settingsActivity = new Intent(context, SettingsActivity.class);
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
      stackBuilder.addParentStack(SettingsActivity.class);
      stackBuilder.addNextIntent(settingsActivity);
      PendingIntent resultPendingIntent =
          stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      notificationBuilder.setContentIntent(resultPendingIntent);

      NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
      notificationManager.notify(GlobalDefinitions.NOTIFICATION_ID, notificationBuilder.build());
    }
  }

  private void removeUserNotification() {
    NotificationManager notificationManager =
        (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
    notificationManager.cancel(GlobalDefinitions.NOTIFICATION_ID);
  }
}
