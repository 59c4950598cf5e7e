/*
 * Collects device and connection analytics and routes each record to compressed local files, a
 * real-time push connection, or both; two bits of a per-item config value decide which. Callers
 * queue intents, events, interval-report requests, upload requests and latency checks, and each
 * posts a runnable to one HandlerThread, which drains the queued work in order. Interval reports
 * gather client, battery, latency and CIP fields, pass them to every registered reporter, and then
 * re-arm their own alarm. Uploads send every file in the analytics directory and delete the ones
 * that succeeded. One partial wake lock covers reporting, uploading and latency work, guarded by
 * the isReporting and isUploadingReport flags. The analytics_on and location_on preferences,
 * written by reConfigure from remote config, start and stop the reporters.
 */
package net.fenrirel.android.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import net.fenrirel.android.safemoveapi.SafeMoveApi;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance registers itself as a preference listener in the constructor and unregisters in
 * stop. It also passes itself as the callback to the reporters it creates.
 */
public class SafeMoveAnalytics implements IFileReport, SharedPreferences.OnSharedPreferenceChangeListener, SafeMoveAnalyticsCallback {
    /**
     * Holds one event from event() until mHandleEvent wraps it in JSON on the handler thread.
     * mConfigurationItem names the config value whose bits pick file, push or both.
     */
    private class EventMessage {
        public String mEventType;
        public JSONObject mEvent;
        public String mConfigurationItem;
        EventMessage(String eventType, JSONObject event, String configurationItem) {
            mEventType = eventType; mEvent = event; mConfigurationItem = configurationItem;
        }
    }
    private static final String TAG = "SafeMoveAnalytics";
    /**
     * Context used for preferences, system services and the files directory in every path of this
     * class.
     */
    Context mContext = null;
    /**
     * Latest alarm handles returned by Utils.ScheduleAction. Each reschedule overwrites them, and
     * stop cancels whichever are still set.
     */
    PendingIntent mCollectData = null;
    PendingIntent mUploadData = null;

    private String mUser;

    /**
     * Remote config is read again on each use, so a changed value takes effect on the next run of
     * the code that reads it.
     */
    private RemoteConfigXmlParser mConfig;
    /**
     * Guarded by its own monitor, because updateCipStatus may run on a caller's thread while
     * mIntervalReport reads it on the handler thread.
     */
    private CipStatus mCipStatus;
    /**
     * The three queues accept items from any thread and are drained only by their runnables on
     * mHandler.
     */
    private ConcurrentLinkedQueue<Intent> mIntentQueue;
    private ConcurrentLinkedQueue<ConfIntent> mConfIntentQueue;
    private ConcurrentLinkedQueue<EventMessage> mEventQueue;

    /**
     * Average ping round trip parsed by getLatency. A value of 0.0 means no result, and the
     * interval report then omits the field.
     */
    private double mLatency = 0.0;
    /**
     * Passed to ping as its -c packet count.
     */
    private final int NUMBER_OF_PACKETS = 4;

    /**
     * A concurrent queue, so the location reporter can be added or removed while other code
     * iterates the reporters.
     */
    ConcurrentLinkedQueue<SafeMoveAnalyticsReport> mReporters = new ConcurrentLinkedQueue<>();

    /**
     * Current append target for reportReady. Null, or a file that no longer exists, makes the next
     * write start a new file.
     */
    private File mReportFile = null;

    /**
     * Elapsed-realtime milliseconds at the start of the last interval report. Zero means no report
     * has run yet.
     */
    private long mIntervalReportTime = 0;

    /**
     * Copied into every interval report as push_connected.
     */
    private boolean mPushConnected = false;

    /**
     * The wake lock is only acquired when not held, so its reference count stays at one and a
     * single release frees it. isReporting and isUploadingReport let each runnable keep the lock
     * while the other job is still pending.
     */
    PowerManager.WakeLock mWakeLock;
    private boolean isReporting;
    private boolean isUploadingReport;

    private SafeMoveRealTimeAnalytics mPushConnection;

    /**
     * All runnables in this class run on this one thread, so they never overlap each other.
     */
    HandlerThread mHandlerThread;
    Handler mHandler;

    private Runnable mLatencyCheck = new Runnable() {
        @Override
        public void run() {

            // Taken before pinging, because ping blocks this thread for several seconds.
            if (!mWakeLock.isHeld()) mWakeLock.acquire();

            // A missing or empty host skips both pings and schedules nothing, so the periodic
            // cycle stops until latencyCheck is called again.
            String ping_host = mConfig.itemString("report_ping_host");

            if (ping_host != null && ping_host.length() > 0) {
                getLatency(ping_host);
                // A first ping runs here, and its result is not kept. mDoLatencyCheck then pings
                // again, stores the result and sets up the repeat. removeCallbacks keeps at most
                // one pending instance.
                mHandler.removeCallbacks(mDoLatencyCheck);
                mHandler.post(mDoLatencyCheck);
            }

            // The lock is left held if an interval report or upload is still pending, because
            // those jobs share it.
            if (mWakeLock.isHeld() && !isReporting && !isUploadingReport) mWakeLock.release();
        }
    };

    private Runnable mDoLatencyCheck = new Runnable() {
        @Override
        public void run() {

            if (!mWakeLock.isHeld()) mWakeLock.acquire();

            String ping_host = mConfig.itemString("report_ping_host");

            if (ping_host != null && ping_host.length() > 0) {
                // getLatency returns 0.0 when no summary line was parsed, which also drops latency
                // from the next interval report.
                mLatency = getLatency(ping_host);

                // report_ping_interval is in seconds. For example, 60 reschedules mLatencyCheck
                // after 60000 ms. A value of 0 or less stops the periodic check.
                if (mConfig.itemInt("report_ping_interval") > 0) {
                    mHandler.removeCallbacks(mLatencyCheck);
                    mHandler.postDelayed(mLatencyCheck, mConfig.itemInt("report_ping_interval") * 1000L);
                }
            }

            if (mWakeLock.isHeld() && !isReporting && !isUploadingReport) mWakeLock.release();
        }
    };

    Runnable mSendAnalyticsReport = new Runnable() {
        @Override
        public void run() {
            // When Wi-Fi-only upload is configured and the active network is not Wi-Fi, every file
            // stays on disk for a later attempt.
            if (allowedToUploadReport()) {
                File dir = new File(mContext.getFilesDir() + "/analytics");
                File[] files_to_upload = dir.listFiles();
                ArrayList<File> files_uploaded = new ArrayList<File>();

                if (files_to_upload != null) {
                    for (File file : files_to_upload) {
                        // Upload of the file
                        String report_upload_url = mConfig.itemString("report_upload_url");
                        String report_upload_path = mConfig.itemString("report_upload_path","conndata/android/");

                        // The remote name is path plus user plus file name, for example
                        // conndata/android/ followed by the user id, a slash and
                        // connlog.<time>.<uuid>.data. A file is added to the delete list only when
                        // fileUpload returns true, so failed files are retried on the next upload.
                        if (report_upload_url != null && report_upload_url.length() > 0 &&
                                Utils.fileUpload(mContext, file, report_upload_url, report_upload_path + mUser + "/" + file.getName() ))
                                files_uploaded.add(file);
                    }
                }

                // Deleting the current mReportFile here is handled by reportReady, which sees the
                // file is gone and starts a new one.
                for (File file : files_uploaded) {
                    file.delete();
                }
            }

            // The wake lock is released here only if an interval report is not still running,
            // whether or not uploads were allowed. isUploadingReport is cleared in both cases.
            if (mWakeLock.isHeld() && !isReporting) {
                if (ESLog.on) Log.i(TAG, "mSendAnalyticsReport mWakeLock.release()");
                mWakeLock.release();
            }
            isUploadingReport = false;
        }
    };

    /**
     * Builds one periodic report on the handler thread. It measures the time since the last run,
     * writes or pushes the report, then re-arms the collection alarm.
     */
    Runnable mIntervalReport = new Runnable() {

        @Override
        public void run() {
            JSONObject report = new JSONObject();
            long elapsed_seconds = 0;

            if (mIntervalReportTime > 0) {
                // Whole seconds since the previous run. For example, a gap of 125400 ms gives 125. On
                // the first run after construction it stays 0.
                elapsed_seconds = (TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos()) - mIntervalReportTime) / 1000;
            }
            // The timestamp is stored before the report is built, so the next gap is measured from
            // the start of this run.
            mIntervalReportTime = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos());

            // A JSON or null-pointer failure stops adding fields but keeps what was added. The
            // partial report still goes to the reporters and may still be sent.
            try {
                getClientInfo(report);
                if (mLatency > 0.0)
                    report.put("latency", mLatency);

                synchronized (mCipStatus) {
                    if (!mCipStatus.getCipIke().isEmpty())
                        report.put("cip_ike", mCipStatus.getCipIke());
                    if (!mCipStatus.getCipIpsec().isEmpty())
                        report.put("cip_ipsec", mCipStatus.getCipIpsec());
                    if (!mCipStatus.getCipFlows().isEmpty())
                        report.put("cip_flows", mCipStatus.getCipFlows());
                    if (!mCipStatus.getCipMbps().isEmpty())
                        report.put("cip_mbps", mCipStatus.getCipMbps());

                    // Each failure count is reported once and reset to zero. It appears again only
                    // after updateCipStatus stores a new positive count.
                    if (mCipStatus.getIkeFailCount() > 0) {
                        report.put("ike_fail_count", mCipStatus.getIkeFailCount());
                        mCipStatus.setIkeFailCount(0);
                    }

                    if (mCipStatus.getIpsecFailCount() > 0) {
                        report.put("ipsec_fail_count", mCipStatus.getIpsecFailCount());
                        mCipStatus.setIpsecFailCount(0);
                    }
                }

                // These device fields, including intervalTime, are added only while
                // UpdaterService.mSafeMoveApi is set.
                if (UpdaterService.mSafeMoveApi != null) {
                    String vpn_certificate_subject = UpdaterService.mSafeMoveApi.itemString("vpn_certificate_subject","");
                    if (!vpn_certificate_subject.isEmpty()) {
                        report.put("vpn_certificate_subject", vpn_certificate_subject);
                    }
                    // free space on the data partition
                    StatFs data_partition_stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
                    report.put("disk_free_space", data_partition_stat.getAvailableBytes());
                    report.put("intervalTime", elapsed_seconds);
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            // Every reporter receives the same JSON object after the client fields have been put
            // in.
            for (SafeMoveAnalyticsReport report_item : mReporters) {
                report_item.intervalReport(report);
            }

            // The first run after construction has elapsed_seconds 0, and so does a run less than
            // one second after the last. Such a run only sets the baseline and writes or pushes
            // nothing.
            if (elapsed_seconds > 0) {
                String eventstring = AnalyticsMsg.conndata(mContext, report, PhoneLocator.getInstance(mContext));

                // Bit 0 of report_interval_destination sends the report to a file, and bit 1 sends
                // it to the push connection. One built string serves both.
                if (reportFile("report_interval_destination"))
                    reportReady(eventstring);

                if (reportPush("report_interval_destination"))
                    mPushConnection.reportReady(eventstring,"report_interval");
            }

            // The alarm re-arms itself on each run. A report_interval of 0 or less sets no new
            // alarm here, which ends the chain.
            if(mConfig.itemInt("report_interval") > 0) {
                mCollectData = Utils.ScheduleAction("net.fenrirel.analytics.collectdata", mConfig.itemInt("report_interval"));
            }

            // Held past this point only while an upload is still pending.
            if (mWakeLock.isHeld() && !isUploadingReport) {
                if (ESLog.on) Log.i(TAG, "mIntervalReport mWakeLock.release()");
                mWakeLock.release();
            }

            isReporting = false;
        }
    };

    /**
     * Drains every queued intent and maps its action to the config item used for it. reportIntent
     * then queues each result again for mHandleReportIntent. Actions without a case, and intents
     * with no action, are dropped.
     */
    private Runnable mHandleIntent = new Runnable() {
        @Override
        public void run() {
            Intent intent = mIntentQueue.poll();
            while (intent != null) {

                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case Intent.ACTION_SCREEN_OFF:
                        case Intent.ACTION_SCREEN_ON:
                            reportIntent("report_event_screen_on_off", intent);
                            break;
                        case Intent.ACTION_POWER_CONNECTED:
                        case Intent.ACTION_POWER_DISCONNECTED:
                            reportIntent("report_event_power_connected", intent);
                            break;
                        case "net.fenrirel.cip.ACTION_WIFI_ENABLED":
                        case "net.fenrirel.cip.ACTION_WIFI_DISABLED":
                            reportIntent("report_event_wifi_enabled_disabled", intent);
                            break;
                        case "net.fenrirel.cip.ACTION_WIFI_CONNECTED":
                            reportIntent("report_event_wifi_connected", intent);
                            break;
                        case "net.fenrirel.cip.NETWORK_CONNECTED":
                            reportIntent("report_event_network_connected", intent);
                            break;
                        // Connectivity changes are reported only while location reporting is
                        // enabled.
                        case "android.net.conn.CONNECTIVITY_CHANGE":
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                            if (settings.getBoolean("location_on", false))
                                reportIntent("report_event_connectivity_change", intent);
                            break;
                        case "net.fenrirel.cip.ACTION_NO_CONNECTION":
                            reportIntent("report_event_no_connection", intent);
                            // The push connection is told about lost connectivity in addition to
                            // the event being reported.
                            mPushConnection.noConnection();
                            break;
                        case Intent.ACTION_USER_PRESENT:
                            reportIntent("report_event_user_present", intent);
                            break;
                        case "ACTION_BOOTRECEIVER":
                            reportIntent("report_event_boot", intent);
                            break;
                    }
                }
                intent = mIntentQueue.poll();
            }
        }
    };

    /**
     * Runs on the same thread after mHandleIntent queues work. Items drained while analytics_on is
     * false are discarded, not kept for later.
     */
    private Runnable mHandleReportIntent = new Runnable() {
        @Override
        public void run() {
            ConfIntent conf = mConfIntentQueue.poll();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

            while( conf != null ) {
                if (settings.getBoolean("analytics_on", false)) {
                    // The message is built at most once and shared when both the file bit and the
                    // push bit are set.
                    String report = null;
                    if (reportFile(conf.mItem)) {
                        report = AnalyticsMsg.intent(mContext, conf.mIntent, PhoneLocator.getInstance(mContext));
                        reportReady(report);
                    }
                    if (reportPush(conf.mItem)) {
                        if (report == null)
                            report = AnalyticsMsg.intent(mContext, conf.mIntent, PhoneLocator.getInstance(mContext));
                        mPushConnection.reportReady(report, conf.mItem);
                    }
                }
                conf = mConfIntentQueue.poll();
            }
        }
    };



    /**
     * Uses the same file and push routing as mHandleReportIntent, driven by the event's own
     * configuration item.
     */
    private Runnable mHandleEvent = new Runnable() {
        @Override
        public void run() {
            EventMessage event = mEventQueue.poll();

            while( event != null ) {
                JSONObject report = new JSONObject();
                try {
                    report.put("eventtype", event.mEventType);
                    report.put("event", event.mEvent);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Returning here leaves any remaining queued events in mEventQueue until the
                    // next event() posts this runnable again.
                    return;
                }
                String eventstring = null;
                if (reportFile(event.mConfigurationItem)) {
                    if (ESLog.on) Log.i(TAG, "Analytics event:" + event.mEventType + " conf:" + event.mConfigurationItem + ":[" + event.mEvent.toString() + "]");

                    eventstring = AnalyticsMsg.event(mContext, report, PhoneLocator.getInstance(mContext));
                    reportReady(eventstring);
                }
                if (reportPush(event.mConfigurationItem)) {
                    if (eventstring == null) {
                        if (ESLog.on) Log.i(TAG, "Analytics event:" + event.mEventType + " conf:" + event.mConfigurationItem + ":[" + event.mEvent.toString() + "]");
                        eventstring = AnalyticsMsg.event(mContext, report, PhoneLocator.getInstance(mContext));
                    }
                    mPushConnection.reportReady(eventstring, event.mConfigurationItem);
                }
                event = mEventQueue.poll();
            }
        }
    };

    /**
     * The handler thread is started before its Looper is taken for mHandler, and the queues exist
     * before the listener is registered. reConfigure runs before any reporter is added, so its
     * restart loop finds none; reporters are started afterwards only if analytics_on is set.
     */
    public SafeMoveAnalytics(Context context, SafeMoveApi safeMoveApi, RemoteConfigXmlParser config) {
        mContext = context;
        mHandlerThread = new HandlerThread("SafeMoveAnalytics");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        mConfig = config;
        mCipStatus = new CipStatus();

        mIntentQueue = new ConcurrentLinkedQueue<>();
        mConfIntentQueue = new ConcurrentLinkedQueue<>();
        mEventQueue = new ConcurrentLinkedQueue<>();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.registerOnSharedPreferenceChangeListener(this);

        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        isReporting = false;
        isUploadingReport = false;
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SafeMoveAnalytics:WakeLock");

        mUser = UserId.getInstance().getUser(mContext);

        mPushConnection = new SafeMoveRealTimeAnalytics(mContext, safeMoveApi, mConfig);

        reConfigure();

        mReporters.add(new SafeMoveAnalyticsConnection(mContext, this, mConfig));
        mReporters.add(new SafeMoveAnalyticsData(mContext, mConfig));
        mReporters.add(SafeMoveAnalyticsSensors.getInstance(mContext, this, mConfig));
        mReporters.add(new PrivacyStatusListener(this, mContext));

        // The location reporter is created at construction only when location_on is already set;
        // otherwise onSharedPreferenceChanged adds it later.
        if (preferences.getBoolean("location_on", false))
            mReporters.add(new SafeMoveAnalyticsLocation(mContext, mHandler, this, mConfig));

        if (preferences.getBoolean("analytics_on", false)) {
            for (SafeMoveAnalyticsReport reporter : mReporters)
                reporter.start();
        }
    }

    /**
     * Runs ping synchronously and blocks the caller until ping's output ends. It then parses the
     * average from the summary line; for example "rtt min/avg/max/mdev = 10.1/12.5/15.0/1.2 ms"
     * becomes "= 10.1/...", then "12.5/15.0/1.2 ms", then 12.5.
     */
    public double getLatency(String ipAddress) {
        String pingCommand = "/system/bin/ping -c " + NUMBER_OF_PACKETS + " " + ipAddress;

        String line = "";

        try {
            Process pingProcess = Runtime.getRuntime().exec(pingCommand);
            BufferedReader pingInput = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));

            // skip to the summary line holding min/avg/max
            line = pingInput.readLine();
            while (line != null && (line.length()<=0 || !line.contains("avg"))) {
                line = pingInput.readLine();
            }
            pingInput.close();
            pingProcess.destroy();

        } catch (IOException e) {
            if (ESLog.on) Log.v(TAG,"getLatency: EXCEPTION");
            e.printStackTrace();
        }

        double av = 0.0;
        // If no line contains avg, line is null. If reading failed before the first line, line is
        // still empty. Both cases return 0.0.
        if (line != null && line.indexOf("=")>0) {
            line = line.substring(line.indexOf("="), line.length()).trim();
            line = line.substring(line.indexOf('/')+1, line.length()).trim();
            line = line.substring(0, line.indexOf('/'));
            av = Double.valueOf(line);
        }

        if (ESLog.on) Log.i(TAG, "report latency:" + av);
        return av;
    }

    /**
     * Upload is allowed unless wifi_only_report_upload is set and the active network is missing,
     * disconnected or not Wi-Fi.
     */
    private boolean allowedToUploadReport() {
        boolean allow_upload = true;
        if (mConfig.itemBoolean("wifi_only_report_upload")) {
            // Check if we are connected through WIFI
            NetworkInfo activeNetwork = ((ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            allow_upload = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        }
        if (ESLog.on) Log.i(TAG, "allowedToUploadReport:" + allow_upload);
        return allow_upload;
    }

    /**
     * The config integer is read as bit flags: 1 means file only, 2 push only, 3 both, and 0
     * neither. Odd values such as 5 still set the file bit.
     */
    private boolean reportPush(String configurationItem) { return BigInteger.valueOf(mConfig.itemInt(configurationItem)).testBit(1); }
    private boolean reportFile(String configurationItem)  {
        return BigInteger.valueOf(mConfig.itemInt(configurationItem)).testBit(0);
    }

    /**
     * Removing before posting keeps at most one pending run, and that single run drains every
     * intent queued meanwhile.
     */
    @Override
    public void report(Intent intent) {
        mIntentQueue.add(intent);
        mHandler.removeCallbacks(mHandleIntent);
        mHandler.post(mHandleIntent);
    }

    private void reportIntent(String configurationItem, Intent intent) {
        ConfIntent conf = new ConfIntent(configurationItem, intent);
        mConfIntentQueue.add(conf);
        mHandler.removeCallbacks(mHandleReportIntent);
        mHandler.post(mHandleReportIntent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The check uses contains, so any key with analytics_on in its name also triggers it. The
        // current value is then read from the default preferences.
        if (key.contains("analytics_on")) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

            if (settings.getBoolean("analytics_on", false)) {
                if (ESLog.on) Log.v(TAG,"Analytics started");
                for (SafeMoveAnalyticsReport reporter : mReporters)
                    reporter.start();

                // Turning analytics on re-arms the collection alarm. That alarm chain ends while
                // analytics is off, because intervalReport does nothing then.
                if (mConfig.itemInt("report_interval") > 0) {
                    mCollectData = Utils.ScheduleAction("net.fenrirel.analytics.collectdata", mConfig.itemInt("report_interval"));
                    ScreenReceiver.start(mContext);
                }
            } else {
                if (ESLog.on) Log.v(TAG,"Analytics stopped");
                for (SafeMoveAnalyticsReport reporter : mReporters)
                    reporter.stop();
            }
        }
        if (key.contains("location_on")) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

            if (settings.getBoolean("location_on", false)) {
                addAndStartLocationReporter();
            } else {
                removeAndStopLocationReporter();
            }
        }
    }

    /**
     * Removing while iterating is allowed on ConcurrentLinkedQueue. Each matching reporter is
     * stopped after it leaves the collection.
     */
    private void removeAndStopLocationReporter() {
        for (SafeMoveAnalyticsReport reporter : mReporters) {
            if (reporter instanceof SafeMoveAnalyticsLocation) {
                mReporters.remove(reporter);
                reporter.stop();
            }
        }
    }

    /**
     * The check keeps the location reporter from being added twice when location_on is set again.
     */
    private void addAndStartLocationReporter() {
        boolean found = false;
        for (SafeMoveAnalyticsReport reporter : mReporters) {
            if (reporter instanceof SafeMoveAnalyticsLocation)
                found = true;
        }
        if (!found) {
            SafeMoveAnalyticsLocation reporter = new SafeMoveAnalyticsLocation(mContext, mHandler, this, mConfig);
            mReporters.add(reporter);
            reporter.start();
        }
    }

    public void latencyCheck() {
        mHandler.removeCallbacks(mLatencyCheck);
        mHandler.post(mLatencyCheck);
    }

    /**
     * The flag and wake lock are set before posting, so an interval report finishing on the
     * handler thread in between does not release the lock.
     */
    public void uploadAnalytics() {
        isUploadingReport = true;
        if (!mWakeLock.isHeld()) mWakeLock.acquire();
        mHandler.removeCallbacks(mSendAnalyticsReport);
        mHandler.post(mSendAnalyticsReport);

        // This check runs before the posted upload, so it counts files that existed before this
        // upload. While either condition holds, the upload alarm is re-armed.
        if (analyticsOn() || filesToUpload())
            setupReportUpload();
    }

    private boolean filesToUpload() {
        File analyticsDir = new File(mContext.getFilesDir() + "/analytics");
        File[] files_to_upload = analyticsDir.listFiles();

        return files_to_upload != null && files_to_upload.length > 0;
    }

    private boolean analyticsOn() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("analytics_on", false);
    }

    /**
     * With analytics off nothing is posted and no alarm is re-armed, so the periodic chain stops
     * until it is scheduled again.
     */
    public void intervalReport() {
        if (ESLog.on) Log.i(TAG,"Analytics intervalReport");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (settings.getBoolean("analytics_on",false)) {
            isReporting = true;
            if (!mWakeLock.isHeld()) mWakeLock.acquire();
            mHandler.removeCallbacks(mIntervalReport);
            mHandler.post(mIntervalReport);
        }
    }

    private void setupReportUpload() {

        if (ESLog.on) Log.i(TAG, "setupReportUpload:" + mConfig.itemInt("report_upload_interval"));

        // A report_upload_interval of 0 or less leaves any earlier upload alarm handle untouched.
        if (mConfig.itemInt("report_upload_interval", 0) > 0) {
            mUploadData = Utils.ScheduleAction("net.fenrirel.analytics.UPLOAD", mConfig.itemInt("report_upload_interval", 0));
        }
    }

    /**
     * Synchronized because reportReady is public and may be called outside the handler thread.
     * Each call appends one complete gzip member, so the file is a series of members, one per
     * record line. It returns without writing while analytics_on is false.
     */
    synchronized public void reportReady(String eventstring) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        if(!preferences.getBoolean("analytics_on", false)) return;

        eventstring += "\n";

        FileOutputStream fos = null;

        GZIPOutputStream gzostream = null;
        OutputStreamWriter osr = null;

        try{
            String timeTag = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

            File dir = new File(mContext.getFilesDir() + "/analytics");
            if (!dir.exists())
                dir.mkdir();

            if (mReportFile == null || !mReportFile.exists()) {
                File[] files = dir.listFiles();
                // With the default limit of 10, ten existing files make the oldest be deleted
                // before the new one is created, so the count stays at ten.
                if (files != null && files.length >= mConfig.itemInt("report_max_files", 10))
                    removeOldestFile(files);

                // random UUID without dashes keeps file names unique
                String uuid = UUID.randomUUID().toString().replaceAll("-", "");

                mReportFile = new File(mContext.getFilesDir() + "/analytics/connlog." + timeTag + "." + uuid + ".data");
                mReportFile.createNewFile();
            }

            // Append mode keeps earlier gzip members. Closing the writer first flushes the
            // compressor and writes that member's trailer.
            fos = new FileOutputStream(mReportFile, true);
            gzostream = new GZIPOutputStream(fos);
            osr = new OutputStreamWriter(gzostream);

            osr.write(eventstring);

        } catch (FileNotFoundException e) {
            Log.e(TAG, "reportReady:" + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "reportReady:" + e.getMessage());
        } finally {
            IOUtils.closeQuietly(osr);
            IOUtils.closeQuietly(gzostream);
            IOUtils.closeQuietly(fos);
        }

        // start a new file once the current one is too large
        if (mReportFile != null && mReportFile.length() > mConfig.itemDouble("report_max_file_size", 1000000)) {
            mReportFile = null;
        }
    }


    /**
     * Adds version, build, battery, uptime and screen-time fields to the given report. A missing
     * package name leaves the version as unknown.
     */
    private void getClientInfo(JSONObject report) throws JSONException {
        JSONObject sw_versions = new JSONObject();
        String version = "unknown";
        try {
            String packageName = mContext.getPackageName();
            PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) { /* ignore */ }

        report.put("push_connected", mPushConnected);

        report.put("android_api_level", Build.VERSION.SDK_INT);
        sw_versions.put("android",version);
        report.put("sw_versions",sw_versions);
        // Finger print consists of "Brand/Product/Device:Android Version/Build ID/Incremental Version:Build Type/Tags
        report.put("fingerprint",Build.FINGERPRINT);
        report.put("build_id",Build.ID);
        report.put("build_tags",Build.TAGS);
        report.put("build_display",Build.DISPLAY);
        report.put("build_security_patch",Build.VERSION.SECURITY_PATCH);

        // A value of -1 in the BatteryMonitor fields means unknown and omits the field. The level
        // becomes a whole percentage by integer division, for example 37 * 100 / 41 = 90.
        if (BatteryMonitor.sBatteryLevel != -1) {
            if (BatteryMonitor.sBatteryScale != -1)
                report.put("battery_level", Math.round((BatteryMonitor.sBatteryLevel * 100L) / BatteryMonitor.sBatteryScale));
            else
                report.put("battery_level",BatteryMonitor.sBatteryLevel);
        }
        report.put("battery_connected", BatteryMonitor.chargerPlugged);

        if (BatteryMonitor.sBatteryHealth.length() > 0)
            report.put("battery_health",BatteryMonitor.sBatteryHealth);

        if (BatteryMonitor.sBatteryPlugged.length() > 0 )
            report.put("battery_plugged",BatteryMonitor.sBatteryPlugged);

        report.put("battery_present",BatteryMonitor.sBatteryPresent);

        if (BatteryMonitor.sBatteryScale != -1)
            report.put("battery_scale",BatteryMonitor.sBatteryScale);

        if (BatteryMonitor.sBatteryStatus != -1)
            report.put("battery_status", BatteryMonitor.sBatteryStatus);

        if (BatteryMonitor.sBatteryTechnology.length() > 0)
            report.put("battery_technology",BatteryMonitor.sBatteryTechnology);

        if (BatteryMonitor.sBatteryTemperature != -1)
            report.put("battery_temperature",BatteryMonitor.sBatteryTemperature);

        if (BatteryMonitor.sBatteryVoltage != -1)
            report.put("battery_voltage",BatteryMonitor.sBatteryVoltage);

        if (BatteryMonitor.sBatteryStatusEx.length() > 0)
            report.put("battery_status_ex",BatteryMonitor.sBatteryStatusEx);

        BatteryManager bm = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);
        // The platform reports this property in microamperes.
        int current = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        report.put("battery_current_now", current);

        // uptime includes deep sleep, whereas uptime_wake does not.
        report.put("uptime", TimeUnit.NANOSECONDS.toSeconds(SystemClock.elapsedRealtimeNanos()));
        // uptime_wake excludes time spent in deep sleep
        report.put("uptime_wake", TimeUnit.MILLISECONDS.toSeconds(SystemClock.uptimeMillis()));
        report.put("screen_time", ScreenReceiver.readAndResetScreenTime());
    }

    /**
     * Scans for the smallest lastModified. On a tie the earlier array entry is kept, and an empty
     * or null array deletes nothing.
     */
    private void removeOldestFile(File[] files) {
        if (files != null && files.length > 0) {
            File oldestfile = files[0];
            for (int i = 1; i<files.length; i++) {
                if (oldestfile.lastModified() > files[i].lastModified())
                    oldestfile = files[i];
            }
            oldestfile.delete();
        }
    }

    /**
     * Unregistering the listener before stopping the reporters keeps a late preference change from
     * restarting them. Both alarms are cancelled and their handles cleared.
     */
    public void stop() {
        if (ESLog.on) Log.i(TAG, "SafeMoveFileAnalytics stop");

        mHandler.removeCallbacks(mIntervalReport);
        mHandler.removeCallbacks(mSendAnalyticsReport);

        PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(this);

        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        if (mCollectData != null) {
            alarmManager.cancel(mCollectData);
            mCollectData = null;
        }
        if (mUploadData != null) {
            alarmManager.cancel(mUploadData);
            mUploadData = null;
        }

        for (SafeMoveAnalyticsReport reporter : mReporters) {
            reporter.stop();
        }

        mPushConnection.stop();

        // Releasing in a loop frees the lock whatever its count. After quitSafely, this instance
        // does not run posted work again.
        isReporting = false;
        isUploadingReport = false;
        while (mWakeLock.isHeld()) mWakeLock.release();
        // Ends the thread with the periodic latency checks that it would otherwise keep running.
        mHandlerThread.quitSafely();
    }

    /**
     * When user control is disabled, the config value is forced and the user-changed flag is
     * removed. Otherwise the config value applies only if the user never toggled the setting.
     * apply updates the in-memory preferences at once, so the read below sees the new value.
     */
    public void reConfigure() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();

        boolean val = mConfig.itemBoolean("analytics_setting_value");

        if (mConfig.itemBoolean("disable_user_control_analytics")) {
            editor.putBoolean("analytics_on", val);
            editor.remove(GlobalDefinitions.SP_USER_CHANGED_ONOFF);
            editor.apply();
        } else {
            if (!preferences.getBoolean(GlobalDefinitions.SP_USER_CHANGED_ONOFF, false)) {
                editor.putBoolean("analytics_on", val);
                editor.apply();
            }
        }

        val = mConfig.itemBoolean("report_location");

        if (mConfig.itemBoolean("disable_user_control_analytics_location")) {
            editor.putBoolean("location_on", val);
            editor.remove("userChangedLocationOnOff");
            editor.apply();
        } else {
            if (!preferences.getBoolean("userChangedLocationOnOff", false)) {
                editor.putBoolean("location_on", val);
                editor.apply();
            }
        }

        setupReportUpload();

        if (preferences.getBoolean("analytics_on", false))
        {
            // Each reporter is stopped and started again so it picks up the changed configuration.
            for (SafeMoveAnalyticsReport reporter : mReporters) {
                reporter.stop();
                reporter.start();
            }

            if (mConfig.itemInt("report_interval") > 0) {
                mCollectData = Utils.ScheduleAction("net.fenrirel.analytics.collectdata", mConfig.itemInt("report_interval"));
                ScreenReceiver.start(mContext);
            }
        }
    }

    /**
     * Empty strings and counts of zero or less leave earlier values in place, so each field keeps
     * its last non-empty value across reports.
     */
    public void updateCipStatus(String cip_ike, String cip_ipsec, String cip_flows, String cip_mbps, int ike_fail_count, int ipsec_fail_count) {
        synchronized(mCipStatus) {
            if (!cip_ike.isEmpty())
                mCipStatus.setCipIke(cip_ike);
            if (!cip_ipsec.isEmpty())
                mCipStatus.setCipIpsec(cip_ipsec);
            if (!cip_flows.isEmpty())
                mCipStatus.setCipFlows(cip_flows);
            if (!cip_mbps.isEmpty())
                mCipStatus.setCipMbps(cip_mbps);

            if (ike_fail_count > 0)
                mCipStatus.setIkeFailCount(ike_fail_count);
            if (ipsec_fail_count > 0)
                mCipStatus.setIpsecFailCount(ipsec_fail_count);
        }
    }


    /**
     * Queues the event and coalesces posts as report does, so one run drains all queued events in
     * order.
     */
    @Override
    public void event(String eventType, JSONObject report, String configurationItem) {
        EventMessage event = new EventMessage(eventType, report ,configurationItem);
        mEventQueue.add(event);

        mHandler.removeCallbacks(mHandleEvent);
        mHandler.post(mHandleEvent);
    }

    /**
     * Forwards the movement notice to every current reporter, including the location reporter when
     * present.
     */
    @Override
    public void moving() {
        for (SafeMoveAnalyticsReport reporter : mReporters) {
            reporter.moving();
        }
    }

    /**
     * Updates the flag used by the next interval report and notifies the push connection.
     */
    public void pushConnected(){
        mPushConnected=true;
        mPushConnection.pushConnected();
    }

    public void pushDisconnected(){
        mPushConnected=false;
        mPushConnection.pushDisconnected();
    }

    /**
     * Pairs an intent with the config item whose bits route it to file or push in
     * mHandleReportIntent.
     */
    private class ConfIntent {
        public Intent mIntent;
        public String mItem;

        ConfIntent(String item, Intent intent) {
            mIntent = intent; mItem = item;
        }
    }
}
