/*
 * Collects static helpers that schedule wake-up actions for UpdaterService through AlarmManager,
 * start services across API levels, upload a file as a multipart HTTPS POST, name the mobile data
 * network type and resolve a device identifier. ScheduleAction builds a service PendingIntent from
 * the shared static context mCtx and hands it to setAlarm, so mCtx must be set before any
 * scheduling. tryToAcquireDeviceId tries a stored value, the static API object on UpdaterService,
 * tryToAcquireDeviceImei and tryToAcquireAndroidId in turn. Accepted IMEIs and device IDs are
 * cached in default SharedPreferences. Several methods report failure as false, null or an empty
 * string instead of throwing.
 */
package net.fenrirel.android.analytics;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;

/**
 * Commonly used methods.
 */
public final class Utils {

    /**
     * Nothing in this class assigns this context, yet ScheduleAction uses it for the intent, the
     * PendingIntent and the alarm service, so it must be non-null before ScheduleAction is called.
     */
    static Context mCtx;

    /**
     * Schedules general "Action" with given intent action.
     * @param action Action will be executed when wakeUp will fire.
     * @param secondsFromNow Seconds from now when the action will be executed.
     */
     public static PendingIntent ScheduleAction(String action, int secondsFromNow)
    {
        if (ESLog.on) { Log.i("SafeMoveAnalytics", "ScheduleAction " + action + " in " + secondsFromNow + " seconds"); }

        // The explicit component targets UpdaterService, and the action set next is what the
        // service receives when the alarm fires.
        Intent wakeUp = new Intent(mCtx, UpdaterService.class);

        wakeUp.setAction(action);

        // PendingIntents are matched by intent identity (action, component) plus request code, so
        // with the fixed code 0 and FLAG_CANCEL_CURRENT a second call with the same action cancels
        // the earlier one and replaces its alarm, while different actions coexist. FLAG_IMMUTABLE
        // meets the Android 12+ rule that every PendingIntent declare its mutability.
        PendingIntent pendingWakeUp = PendingIntent.getService(mCtx, 0, wakeUp, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Calendar cal = Calendar.getInstance();
        // Wall-clock trigger time: with secondsFromNow = 60 the alarm is set one minute after now,
        // in epoch milliseconds, which matches the RTC_WAKEUP type that setAlarm uses.
        cal.add(Calendar.SECOND, secondsFromNow);

        setAlarm(mCtx, cal.getTimeInMillis(), pendingWakeUp);

        if (ESLog.on) { Log.i("SafeMoveAnalytics", "ScheduleAction scheduled action in " + secondsFromNow + "s"); }

        // Returning the PendingIntent lets a caller cancel this alarm later through
        // AlarmManager.cancel.
        return pendingWakeUp;
    }

    /**
     * Returns a short name of the current mobile data network type.
     * @param context Context
     * @param telephonyManager Telephony manager to query
     * @return The network type name, or an empty string if unknown or not permitted
     */
    public static String getNetworkTypeString(Context context, TelephonyManager telephonyManager)
    {
        // Stays empty when the permission is missing, a SecurityException is thrown, or the type
        // is not one of the cases below.
        String networkType = "";

        if (PermissionUtil.isPermissionGranted(context, android.Manifest.permission.READ_PHONE_STATE))
        {
            try {
                int networkTypeInt = -1;
                // API 24+ reports the data bearer through getDataNetworkType; older releases fall
                // back to getNetworkType.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    networkTypeInt = telephonyManager.getDataNetworkType();
                } else {
                    networkTypeInt =  telephonyManager.getNetworkType();
                }
                // Maps platform constants to lowercase labels, e.g. NETWORK_TYPE_LTE gives "lte";
                // types not listed, such as NETWORK_TYPE_UNKNOWN or GSM, leave the empty string.
                switch (networkTypeInt) {
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        networkType = "cdma";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        networkType = "edge";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        networkType = "ehrpd";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        networkType = "cdmaevdo_o";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        networkType = "cdmaevdo_a";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        networkType = "cdmaevdo_b";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        networkType = "gprs";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        networkType = "umtshsdpa";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        networkType = "umtshspa";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networkType = "umtshspap";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        networkType = "umtshsupa";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkType = "iden";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = "lte";
                        break;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        networkType = "nr";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        networkType = "umts";
                        break;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }


        return networkType;
    }

    /**
     * The boundary token ends in CRLF, so "--" + boundary is a complete delimiter line; the
     * Content-Type header repeats the token without the CRLF, and the closing delimiter trims it.
     */
    private static String boundary =  "----------------------------035b7d949156\r\n";
    private static String gencont =  "Content-Disposition: form-data; name=";
    /**
     * Fixed headers for the file part: the field name is "file", the filename "binary", and the
     * trailing blank line means the raw file bytes follow directly.
     */
    private static String filecont =  "Content-Disposition: form-data; name=\"file\";filename=\"binary\"\r\nContent-Type: application/octet-stream\r\n\r\n";
    private static String KCrlf = "\r\n";
    /**
     * Builds one text part: add("key", "abc") yields "--" + boundary, then Content-Disposition:
     * form-data; name="key", CRLF, a blank CRLF line, "abc" and a final CRLF.
     */
    private static String add(String key, String value){
        String sb = "--" + boundary;
        sb += gencont;
        sb += "\"";
        sb += key;
        sb += "\"";
        sb += KCrlf;
        // The second CRLF forms the blank line that multipart requires between a part's headers
        // and its value.
        sb += KCrlf; // add additional one
        sb += value;
        sb += KCrlf;

        return sb;
    }
    /**
     * Send file to the server via https.
     * @param context Context.
     * @param fileToUpload File to the be uploaded.
     * @param url Target URL
     * @param key Key sent as the "key" form field
     * @return <code>true</code> on success otherwise <code>false</code>.
     */
    public static boolean fileUpload(Context context, File fileToUpload, String url, String key)
    {

        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service or an active network the method returns false before
        // touching the URL or the file.
        if (connMgr == null) {
            return false;
        }

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // Both a missing network and one that is neither connected nor connecting end the upload
        // with false.
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            return false;
        }

        if (ESLog.on) { Log.i("SafeMoveAnalytics", "trying to send to analytics, content length " + fileToUpload.length()); }

        // A null or empty URL fails here, before the file is checked.
        if (url == null || url.length() == 0) {
            if (ESLog.on) { Log.e("SafeMoveAnalytics", "Sending " + fileToUpload.getName() + " failed: URL not set!"); }
            return false;
        }

        // A null or missing file skips the whole request and falls through to the error log at the
        // end.
        if (fileToUpload != null && fileToUpload.exists())
        {

            HttpsURLConnection con = null;
            try {
                URL obj = new URL(url);
                // The URL must use the https scheme, since the opened connection is cast to
                // HttpsURLConnection.
                con = (HttpsURLConnection) obj.openConnection();
            }catch (MalformedURLException e)
            {
                e.printStackTrace();
                return false;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
            if (con == null) {
                if (ESLog.on) { Log.e("SafeMoveAnalytics", "Failed to create HttpURLConnection!"); }
                return false;
            }

            try {
                // SSL only
                SSLContext sc = SSLContext.getInstance("TLS");
                // Null key and trust managers make SSLContext use the platform defaults; if either
                // exception is caught, the connection keeps its default socket factory and the
                // upload continues.
                sc.init(null, null, new SecureRandom());
                con.setSSLSocketFactory(sc.getSocketFactory());

            }
            catch (KeyManagementException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
            con.setUseCaches(false);

            // Enabling output is required before getOutputStream can send the multipart body.
            con.setDoOutput(true);
            // set method type
            try {
                con.setRequestMethod("POST");                    // POST Method
            }catch (ProtocolException e)
            {
                e.printStackTrace();
                return false;
            }
            // set headers
            con.setRequestProperty("User-Agent", "SafeMove-Android");
            con.setRequestProperty("Accept", "*/*");
            // Asks the server to confirm with 100 Continue before the body is sent.
            con.setRequestProperty("Expect", "100-continue");
            // The boundary parameter must equal the token in the body lines without its leading
            // dashes and CRLF.
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=----------------------------035b7d949156");
            // write output

            DataOutputStream os = null;
            try {
                // Opening the output stream connects to the server; any failure here ends the
                // upload with false.
                os = new DataOutputStream(con.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            try {
                // Part order is the "key" field first, then the file part, then the closing
                // boundary ("--" + the token without its CRLF + "--"). The whole file is read into
                // memory before it is written.
                os.writeBytes( add("key", key) );
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            try {
                os.writeBytes("--" + boundary );
                os.writeBytes( filecont );
                os.write( FileUtils.readFileToByteArray(fileToUpload) );
                // The CRLF ends the file part so that the closing delimiter starts on its own
                // line.
                os.writeBytes( KCrlf );

                // trim() strips the token's CRLF so the closing line is "--" + token + "--"
                // followed by a single CRLF.
                os.writeBytes("--" + boundary.trim() + "--" + KCrlf );

            }catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }

            try {
                os.flush();
                // The body must be flushed and closed before the response is read, since reading
                // the response completes the request.
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            InputStream response;
            int code;
            try {
                // getInputStream throws an IOException for HTTP error statuses such as 4xx and
                // 5xx, so those responses return false here; the code itself is used only for
                // logging.
                response = new BufferedInputStream(con.getInputStream());
                code =  con.getResponseCode();
            }catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
            // Decodes the response with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response));

            StringBuilder builder = new StringBuilder();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators and each line gets "\n" back, so a body of
                    // "ok" becomes "ok\n", three characters long.
                    builder.append(line).append("\n");
                }
            }catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }

            try {
                reader.close();
            }catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }

            String answer = builder.toString();

            if( ESLog.on ) {
                Log.i( "SafeMoveAnalytics", "httpost response:  " + code + " " + answer );
            }

            // Success means the body begins with "ok": "ok\n" returns true, "error\n" false, and
            // "okay\n" also true because only the first two characters are compared.
            if( null != answer && !answer.isEmpty() && answer.length() >= 2)
            {
                boolean bIsAnswerOk = answer.substring(0,2).equals("ok");
                // close session
                try {
                    response.close();
                }catch (IOException e)
                {
                    e.printStackTrace();
                }
                // The response stream is closed and the connection disconnected only on this path.
                con.disconnect();

                return bIsAnswerOk;
            }

            // An empty body counts as a failed upload.
            return false;

        }

        // Reached only when the file is null or does not exist.
        if (ESLog.on) { Log.e("SafeMoveAnalytics", "Sending to" + url + " failed: file not set!"); }
        return false;
    }

    /**
     * Gets UID from an installed package.
     *
     * @param context
     * @param packageName
     * @return UID from the installed package
     */
    private static String getPackageUid(Context context, String packageName) {
        // Scans every application the package manager lists and returns the decimal uid of the
        // first whose package name matches, or an empty string when none does.
        PackageManager pckMgr = context.getPackageManager();
        List<ApplicationInfo> apps = pckMgr.getInstalledApplications(PackageManager.GET_META_DATA);
        Iterator<ApplicationInfo> it = apps.iterator();
        while (it.hasNext()) {
            ApplicationInfo acinfo = it.next();
            if (acinfo.packageName.equals(packageName)) {
                return String.valueOf(acinfo.uid);
            }
        }
        return "";
    }

    /**
     * Converts an elapsed-realtime timestamp to epoch millis by estimating the boot time as now
     * minus uptime: with currentTimeMillis 1,000,000, elapsedRealtime 400,000 and nanos
     * 300,000,000,000 (300,000 ms) the result is 900,000.
     */
    public static long elapsedRealTimeNanosToRealTimeMillis(long nanos) {
        return System.currentTimeMillis()
                - SystemClock.elapsedRealtime()
                + TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    public static ComponentName startService(Context context, Intent intent) {

        // On API 26+ the service is started in the foreground, and the platform then requires it
        // to call startForeground promptly; callers must handle a null return, which the API 31+
        // branch gives when the start is refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // API level 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // API level 31+
                try {
                    // Android 12+ can refuse foreground starts from the background with
                    // ForegroundServiceStartNotAllowedException, a type that exists only from API
                    // 31; it is caught only in this branch.
                    return context.startForegroundService(intent);
                } catch (ForegroundServiceStartNotAllowedException e) {
                    ApiModelHelper.logForegroundStartFailure(e);
                    return null;
                }
            } else {
                // API level 26 - 30
                return context.startForegroundService(intent);
            }
        }
        else
        {
            // API level < 26
            return context.startService(intent);
        }
    }

    /**
     * Returns current user ID
     * @return A number of the current user id
     */
    public static int myUserId() {
        // User ids occupy blocks of 100000 uids, so uid 1010123 gives user 10 and any uid below
        // 100000 gives user 0.
        return android.os.Process.myUid() / 100000;
    }

    /**
     * Tries to get Android Id
     * @param ctx Context
     * @return String with Android ID
     */
    @SuppressLint("HardwareIds")
    public static String tryToAcquireAndroidId(Context ctx) {
        try {
            // Any exception is logged and turned into null; otherwise the Settings value is
            // returned as is.
            return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            if (ESLog.on) { Log.e("SafeMoveAnalytics", "Exception at Utils.tryToAcquireAndroidId(): ", e); }
        }
        return null;
    }

    /**
     * Returns too Device ID from stored Device ID, Android ID or IMEI
     * @param ctx Context
     * @return String with Device ID
     */
    @SuppressLint("ApplySharedPref")
    public static String tryToAcquireDeviceId(Context ctx) {
        // The lookup order is a stored ID, then on Android 10+ the API object, the IMEI and the
        // Android ID, then the IMEI on every version; only values longer than MIN_DEVICE_ID_LENGTH
        // are accepted, so one of exactly that length is rejected.
        String deviceId = null;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Try to get a previously stored Device ID
        deviceId = PreferenceManager.getDefaultSharedPreferences(ctx).getString("PushFramework_device_id", null);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A stored value of MIN_DEVICE_ID_LENGTH characters or fewer is ignored but not removed,
        // and any later accepted ID overwrites it.
        if (deviceId != null && deviceId.length() > GlobalDefinitions.MIN_DEVICE_ID_LENGTH) {
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

            // A stored value is kept only when it differs from the current Android ID; one equal
            // to it is deleted with a synchronous commit and the search goes on.
            if(!deviceId.equals(androidId) )
            {
                return deviceId;
            }

            if (ESLog.on) Log.d("SafeMoveAnalytics", "Removing wrong Android ID");
            editor.remove("PushFramework_device_id");
            editor.commit();
        }

        if (ESLog.on) Log.d("SafeMoveAnalytics", "No stored android ID");

        // Try to get a Device ID from Android 10+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {

            // The static API object on UpdaterService is consulted only when it exists; its ID is
            // cached under the same preference key as any other accepted ID.
            if (UpdaterService.mSafeMoveApi != null)
            {
                deviceId = UpdaterService.mSafeMoveApi.itemString("safemove_android_id", null);
                if (deviceId != null && deviceId.length() > GlobalDefinitions.MIN_DEVICE_ID_LENGTH) {
                    editor.putString("PushFramework_device_id", deviceId).commit();
                    if (ESLog.on) Log.d("SafeMoveAnalytics", "Found device ID from SafeMove: " + deviceId);
                    return deviceId;
                }
            }


            // First, try to get an IMEI
            deviceId = Utils.tryToAcquireDeviceImei(ctx);

            // An accepted IMEI is cached as the device ID, so the next call returns it from
            // preferences.
            if (deviceId != null && deviceId.length() > GlobalDefinitions.MIN_DEVICE_ID_LENGTH) {
                editor.putString("PushFramework_device_id", deviceId).commit();
                if (ESLog.on) Log.d("SafeMoveAnalytics", "Found device IMEI from Android 10+: " + deviceId);
                return deviceId;
            }

            // Second, try to get an Android ID
            deviceId = Utils.tryToAcquireAndroidId(ctx);

            // The Android ID is returned without being cached, since a stored value equal to the
            // Android ID would be deleted on the next call.
            if (deviceId != null && deviceId.length() > GlobalDefinitions.MIN_DEVICE_ID_LENGTH) {
                return deviceId;
            }
        }

        // Try to get IMEI as the first applicable Device ID
        deviceId = Utils.tryToAcquireDeviceImei(ctx);

        // Runs on every version, including Android 10+ after the branch above found nothing;
        // tryToAcquireDeviceImei may by now return a value it cached itself.
        if (deviceId != null && deviceId.length() > GlobalDefinitions.MIN_DEVICE_ID_LENGTH) {
            editor.putString("PushFramework_device_id", deviceId).commit();
            if (ESLog.on) Log.d("SafeMoveAnalytics", "Acquired IMEI as the device ID: " + deviceId);
            return deviceId;
        }

        // Return null when there is no Device ID available
        return null;
    }


    /**
     * Tries to get the IMEI.
     * @param ctx The Android context
     * @return The IMEI
     */
    public static String tryToAcquireDeviceImei(Context ctx) {

        String imei = null;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Try to get a previously stored IMEI
        imei = PreferenceManager.getDefaultSharedPreferences(ctx).getString("device_imei", null);
        // A cached IMEI longer than MIN_DEVICE_ID_LENGTH returns at once; shorter cached values
        // fall through and are fetched again.
        if (imei != null && imei.length() > GlobalDefinitions.MIN_DEVICE_ID_LENGTH) return imei;

        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (UpdaterService.mSafeMoveApi != null)
        {
            imei = UpdaterService.mSafeMoveApi.itemString("safemove_imei", null);
            // Any non-null value from the API object is cached and returned, with no length check,
            // unlike the other sources.
            if (imei != null)
            {
                editor.putString("device_imei", imei).commit();
                return imei;
            }
        }

        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        // Try to get the IMEI
        if (PermissionUtil.isPermissionGranted(ctx, android.Manifest.permission.READ_PHONE_STATE)) {

            try {
                // On API 26+ the IMEI of slot 0 is read with getImei(0); older releases use
                // getDeviceId.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = telephonyManager.getImei(0);
                }
                else
                {
                    imei = telephonyManager.getDeviceId();
                }
            } catch(SecurityException securityException) {
                if (ESLog.on) Log.w("SafeMoveAnalytics",
                        "SecurityException at Utils.tryToAcquireDeviceImei() - Could not acquire the device IMEI " +
                                "for the user " + Utils.myUserId() +
                                ", because SafeMove Analytics cannot be the Device/Profile Owner on an " +
                                "Android 10+ device");
            }

            // Only an IMEI longer than MIN_DEVICE_ID_LENGTH is cached and returned; otherwise the
            // method gives null.
            if (imei != null && imei.length() > GlobalDefinitions.MIN_DEVICE_ID_LENGTH) {
                editor.putString("device_imei", imei).commit();
                return imei;
            }
        }

        return null;
    }

    /**
     * Tries to get the Android ID.
     * @param ctx The Android context
     * @return The Android ID
     */
    @SuppressLint("HardwareIds")
    public static String getAnalyticsAndroidID(Context ctx) {

        // Unlike tryToAcquireAndroidId, exceptions from Settings are not caught here and reach the
        // caller.
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    /**
     * Sets a RTC_WAKEUP alarm for wall-clock time when, in epoch milliseconds; the alarm can still
     * fire while the device is idle, and it is exact except on Android 12+ when neither condition
     * below holds.
     */
    public static void setAlarm(Context ctx, long when, PendingIntent pi) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API level 31+
            PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // On Android 12+ an exact alarm is set only when the app may schedule exact alarms or
            // is exempt from battery optimizations.
            if ((am.canScheduleExactAlarms()) || powerManager.isIgnoringBatteryOptimizations(ctx.getPackageName())) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
                if (ESLog.on) Log.d("SafeMoveAnalytics", "Scheduled an exact alarm on Android 12+");
            } else {
                // The inexact variant lets the system defer delivery, but it still wakes the
                // device and fires during idle.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
                if (ESLog.on) Log.d("SafeMoveAnalytics", "Scheduled an inexact alarm on Android 12+");
            }
        } else {
            // Before Android 12 an exact alarm needs no special permission, so it is always used.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            if (ESLog.on) Log.d("SafeMoveAnalytics", "Scheduled an exact alarm on pre-Android 12");
        }
    }
}
