/*
 * Gathers cellular and Wi‑Fi readings into JSON for periodic reports and for events. start
 * registers one telephony listener on the active data subscription: a TelephonyCallback from S
 * (Android 12) onward, a PhoneStateListener before that. Each listener stores the latest cell
 * list, signal strength and display info, and getCellularData reads them from there.
 * intervalReport fills the caller's JSON with cellular data and then Wi‑Fi data. A data connection
 * change makes the listener build its own JSON and send it through the callback's event method.
 * Cellular fields are only added while a listener exists and the "location_on" preference is true,
 * so start must run first; stop unregisters the listener and resets the subscription id to -1.
 */
package net.fenrirel.android.analytics;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeMoveAnalyticsConnection implements SafeMoveAnalyticsReport {
    /**
     * These are "no value" markers that addIntJsonStrength checks for, along with
     * Integer.MAX_VALUE and Integer.MIN_VALUE. A metric equal to any of them is left out of the
     * JSON rather than reported.
     */
    static final int NO_CDMA_SIGNAL = -120;
    static final int NO_CDMA_ECIO = -160;
    static final int NO_SIGNAL_STRENGTH = 99;
    private static final String TAG = "AnalyticsConnection";
    private Context mContext;
    /**
     * Receives the "CellularData" events that the data connection handlers of both listener
     * classes send.
     */
    private SafeMoveAnalyticsCallback mCallBack;
    private final RemoteConfigXmlParser mConfig;
    /**
     * Built with the field name "mac" and a lifetime from the "report_cache_time_wifiscan" config
     * item. getWifiInfo reports a scan entry only when this object's freshInfo returns true for
     * it.
     */
    private FreshInfo mWifiCache;
    /**
     * Which of these two fields is used depends on the SDK: the listener object below S, the
     * callback from S on. cellListenerExists checks only the one that matches the running SDK.
     */
    private SafeMovePhoneStateListener mPhoneStateListener = null;
    private SafeMoveTelephonyCallback mTelephonyCallback = null;
    /**
     * The subscription the current listener is bound to, or -1 for none. Below N it stays -1,
     * because getActiveDataSubscription always returns -1 there. addSubscriptionsData compares
     * against it to label the data subscription.
     */
    private int mListenerSubscriptionId = -1;

    public SafeMoveAnalyticsConnection(Context ctx, SafeMoveAnalyticsCallback callBack, final RemoteConfigXmlParser config) {
        mContext = ctx;
        mCallBack = callBack;
        mConfig = config;
        // The cache is created once, so the config lifetime is read only here, at construction.
        mWifiCache = new FreshInfo("mac", config.itemInt("report_cache_time_wifiscan"));
    }

    /**
     * Does nothing: only interval reports and data connection changes produce cellular output.
     */
    @Override
    public void moving() {
    }

    @Override
    public void intervalReport(JSONObject data) {
        // Cellular data is gathered before Wi‑Fi data. A JSONException thrown out of
        // getCellularData skips getWifiInfo, so that report has no Wi‑Fi keys.
        try {
            getCellularData(data);
            getWifiInfo(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        if (ESLog.on) Log.d(TAG, "SafeMoveAnalyticsConnection.start()");
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The coarse-location path needs three things: the "location_on" preference, no existing
        // listener, and coarse location granted. Fine location alone is enough to enter the block
        // below, even with the preference off or a listener already present.
        final boolean locationOn = SP.getBoolean("location_on", false) && !cellListenerExists()
                && PermissionUtil.isPermissionGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (locationOn || PermissionUtil.isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Resolved once, so the registered listener and mListenerSubscriptionId refer to the
            // same subscription.
            final int activeDataSubscriptionId = getActiveDataSubscription();
            // From S, registration needs READ_PHONE_STATE. Without it no callback is created here,
            // but getCellularData repeats the attempt on each report once the permission is
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (PermissionUtil.isPermissionGranted(mContext, Manifest.permission.READ_PHONE_STATE)) {
                    tm = tm.createForSubscriptionId(activeDataSubscriptionId);
                    mTelephonyCallback = new SafeMoveTelephonyCallback();
                    mListenerSubscriptionId = activeDataSubscriptionId;
                    // The callback runs on the main executor, so the cached fields it holds are
                    // written on the main thread.
                    tm.registerTelephonyCallback(mContext.getMainExecutor(), mTelephonyCallback);
                }
            } else {
                // From N the manager is scoped to the data subscription. Below N the default
                // manager is used and the stored id stays -1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tm = tm.createForSubscriptionId(activeDataSubscriptionId);
                    mListenerSubscriptionId = activeDataSubscriptionId;
                }
                mPhoneStateListener = new SafeMovePhoneStateListener();
                // One listener covers three kinds of event. Signal strengths and cell info are
                // stored, and a data connection change triggers an immediate "CellularData" event.
                tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_CELL_INFO);
            }
        }
    }

    @Override
    public void stop() {
        if (ESLog.on) Log.d(TAG, "SafeMoveAnalyticsConnection.stop()");
        // Both branches null the listener and reset the id. cellListenerExists then returns false,
        // and getCellularData adds no cellular fields until start runs again.
        if (mPhoneStateListener != null) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE removes every event this listener was registered for.
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
            mListenerSubscriptionId = -1;
        }
        if (mTelephonyCallback != null) {
            // The callback is only unregistered from S on, the only SDK level where it is created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                tm.unregisterTelephonyCallback(mTelephonyCallback);
                mTelephonyCallback = null;
                mListenerSubscriptionId = -1;
            }
        }
    }


    private void getCellularData(JSONObject data) throws JSONException {
        // From N, when the id is not -1, the manager is scoped to the active data subscription, so
        // operator, network type and roaming describe the data SIM.
        TelephonyManager tm = getTelephonyManagerForActiveData();
        // Registers the callback late when start skipped it, for example because READ_PHONE_STATE
        // was granted afterwards. Its values arrive through later callbacks on the main executor,
        // so this report can still find a null cell list and null signal strength.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mTelephonyCallback == null
                && PermissionUtil.isPermissionGranted(mContext, Manifest.permission.READ_PHONE_STATE)) {
            mTelephonyCallback = new SafeMoveTelephonyCallback();
            mListenerSubscriptionId = getActiveDataSubscription();
            tm.registerTelephonyCallback(mContext.getMainExecutor(), mTelephonyCallback);
        }
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Cellular fields need both a listener and the preference. addSubscriptionsData at the end
        // still runs when either is missing.
        if (tm != null && cellListenerExists() && SP.getBoolean("location_on", false)) {
            data.put("wwan_provider", tm.getNetworkOperator());
            data.put("wwan_dataclass", Utils.getNetworkTypeString(mContext, tm));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // An empty string means there is no display info or the override type is not one
                // of the mapped values; the key is then left out.
                final String overrideNetworkType = getOverrideNetworkType();
                if (!overrideNetworkType.isEmpty())
                    data.put("wwan_override_network_type", overrideNetworkType);
            }
            data.put("wwan_roaming", tm.isNetworkRoaming());
            final List<CellInfo> cellInfoList;
            // From S the cell list is the callback's stored list. Below S it comes from the
            // listener's getCellInfo, which queries the platform again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                cellInfoList = mTelephonyCallback.getCellInfo();
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    final int dataSubscriptionId = getActiveDataSubscription();
                    // If the data SIM changed since registration, the listener is removed and
                    // added again on the manager scoped to the new subscription. Updating the
                    // stored id afterwards makes this happen once per change.
                    if (mListenerSubscriptionId != dataSubscriptionId) { // update subscription if not same
                        // re-register listener on new subscription
                        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_CELL_INFO);
                        mListenerSubscriptionId = dataSubscriptionId;
                    }
                }
                cellInfoList = mPhoneStateListener.getCellInfo();
            }
            // Stays empty unless a registered cell is found. When several cells are registered,
            // the last one in the list replaces the earlier ones.
            JSONObject currentCellData = new JSONObject();
            if (cellInfoList != null) {
                JSONArray cells = new JSONArray();
                // A cell object is built for every entry, but it is added to cells only for a
                // known type with a usable identity.
                for (CellInfo cellInfo : cellInfoList) {
                    JSONObject cell = new JSONObject();
                    cell.put("registered", cellInfo.isRegistered());
                    // Converts the cell timestamp, in nanoseconds since boot, to wall-clock
                    // milliseconds. Now minus elapsedRealtime gives the boot instant, and
                    // timestamp/1,000,000 is added to it. Example: now 1,000,000 ms,
                    // elapsedRealtime 400,000 ms, timestamp 300,000,000,000 ns gives 600,000 +
                    // 300,000 = 900,000 ms.
                    cell.put("timestamp", DateUtil.getTimeString(System.currentTimeMillis() - SystemClock.elapsedRealtime() + cellInfo.getTimeStamp() / 1000000));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        final String connectionStatus = getCellConnectionStatus(cellInfo);
                        if (!connectionStatus.isEmpty())
                            cell.put("connection_status", connectionStatus);
                    }
                    // NR is tested first, and only from Q on. A JSONException while filling NR
                    // fields drops just this cell, and the continue also skips the registered-cell
                    // check below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
                        final CellInfoNr nrci = (CellInfoNr) cellInfo;
                        try {
                            addNrCellInfo(cell, nrci);
                            cells.put(cell);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continue;
                        }
                    } else if (cellInfo instanceof CellInfoLte) {
                        CellInfoLte lte = (CellInfoLte) cellInfo;
                        CellIdentityLte lteIdent = lte.getCellIdentity();
                        // Integer.MAX_VALUE in the MCC marks an unknown identity, and such LTE
                        // cells stay out of the list.
                        if (lteIdent.getMcc() != Integer.MAX_VALUE) {
                            JSONObject cellident = new JSONObject();
                            cellident.put("type", "CellIdentityLte");
                            cellident.put("Ci", lteIdent.getCi());
                            cellident.put("Mcc", lteIdent.getMcc());
                            cellident.put("Mnc", lteIdent.getMnc());
                            cellident.put("Pci", lteIdent.getPci());
                            cellident.put("Tac", lteIdent.getTac());
                            // The id joins MCC, MNC, TAC, CI and PCI with dashes. For example 100,
                            // 20, 300, 4000 and 5 give "100-20-300-4000-5".
                            cell.put("id", lteIdent.getMcc() + "-" + lteIdent.getMnc() + "-" + lteIdent.getTac() + "-" + lteIdent.getCi() + "-" + lteIdent.getPci());
                            cell.put("cellident", cellident);
                            // Every strength goes through addIntJsonStrength, so an unavailable
                            // reading becomes a missing key rather than a marker number.
                            addIntJsonStrength(cell, "signal", lte.getCellSignalStrength().getAsuLevel());
                            addIntJsonStrength(cell, "signalDbm", lte.getCellSignalStrength().getDbm());
                            addIntJsonStrength(cell, "signalLevel", lte.getCellSignalStrength().getLevel());
                            addIntJsonStrength(cell, "timingAdvance", lte.getCellSignalStrength().getTimingAdvance());
                            cells.put(cell);
                        }
                    } else if (cellInfo instanceof CellInfoGsm) {
                        CellInfoGsm gsm = (CellInfoGsm) cellInfo;
                        CellIdentityGsm gsmIdent = gsm.getCellIdentity();
                        // GSM validity is judged by the MNC rather than the MCC. The id's last
                        // part is the PSC, which the cellident object does not carry.
                        if (gsmIdent.getMnc() != Integer.MAX_VALUE) {
                            JSONObject cellident = new JSONObject();
                            cellident.put("type", "CellIdentityGsm");
                            cellident.put("Cid", gsmIdent.getCid());
                            cellident.put("Lac", gsmIdent.getLac());
                            cellident.put("Mcc", gsmIdent.getMcc());
                            cellident.put("Mnc", gsmIdent.getMnc());
                            cell.put("id", gsmIdent.getMcc() + "-" + gsmIdent.getMnc() + "-" + gsmIdent.getLac() + "-" + gsmIdent.getCid() + "-" + gsmIdent.getPsc());
                            cell.put("cellident", cellident);
                            addIntJsonStrength(cell, "signal", gsm.getCellSignalStrength().getAsuLevel());
                            addIntJsonStrength(cell, "signalDbm", gsm.getCellSignalStrength().getDbm());
                            addIntJsonStrength(cell, "signalLevel", gsm.getCellSignalStrength().getLevel());
                            cells.put(cell);
                        }
                    } else if (cellInfo instanceof CellInfoCdma) {
                        CellInfoCdma cdma = (CellInfoCdma) cellInfo;
                        CellIdentityCdma cdmaIdent = cdma.getCellIdentity();
                        // CDMA cells have no MCC or MNC. Validity is judged by the base station
                        // id, and the id has three parts: SystemId-NetworkId-BasestationId.
                        if (cdmaIdent.getBasestationId() != Integer.MAX_VALUE) {
                            JSONObject cellident = new JSONObject();
                            cellident.put("type", "CellIdentityCdma");
                            cellident.put("Latitude", cdmaIdent.getLatitude());
                            cellident.put("Longitude", cdmaIdent.getLongitude());
                            cellident.put("BasestationId", cdmaIdent.getBasestationId());
                            cellident.put("NetworkId", cdmaIdent.getNetworkId());
                            cellident.put("SystemId", cdmaIdent.getSystemId());
                            cell.put("id", cdmaIdent.getSystemId() + "-" + cdmaIdent.getNetworkId() + "-" + cdmaIdent.getBasestationId());
                            cell.put("cellident", cellident);
                            addIntJsonStrength(cell, "signal", cdma.getCellSignalStrength().getAsuLevel());
                            addIntJsonStrength(cell, "signalDbm", cdma.getCellSignalStrength().getDbm());
                            addIntJsonStrength(cell, "signalLevel", cdma.getCellSignalStrength().getLevel());
                            addIntJsonStrength(cell, "signalCdmaDbm", cdma.getCellSignalStrength().getCdmaDbm());
                            addIntJsonStrength(cell, "signalCdmaEcio", cdma.getCellSignalStrength().getCdmaEcio());
                            addIntJsonStrength(cell, "signalCdmaLevel", cdma.getCellSignalStrength().getCdmaLevel());
                            addIntJsonStrength(cell, "signalEvdoDbm", cdma.getCellSignalStrength().getEvdoDbm());
                            addIntJsonStrength(cell, "signalEvdoEcio", cdma.getCellSignalStrength().getEvdoEcio());
                            addIntJsonStrength(cell, "signalEvdoLevel", cdma.getCellSignalStrength().getEvdoLevel());
                            addIntJsonStrength(cell, "signalEvdoSnr", cdma.getCellSignalStrength().getEvdoSnr());
                            cells.put(cell);
                        }
                    } else if (cellInfo instanceof CellInfoWcdma) {
                        CellInfoWcdma wcdma = (CellInfoWcdma) cellInfo;
                        CellIdentityWcdma wcdmaIdent = wcdma.getCellIdentity();
                        // WCDMA validity is judged by the MNC. The id is MCC-MNC-LAC-CID-PSC, and
                        // PSC is also stored in cellident.
                        if (wcdmaIdent.getMnc() != Integer.MAX_VALUE) {
                            JSONObject cellident = new JSONObject();
                            cellident.put("type", "CellIdentityWcdma");
                            cellident.put("Cid", wcdmaIdent.getCid());
                            cellident.put("Lac", wcdmaIdent.getLac());
                            cellident.put("Mcc", wcdmaIdent.getMcc());
                            cellident.put("Mnc", wcdmaIdent.getMnc());
                            cellident.put("Psc", wcdmaIdent.getPsc());
                            cell.put("id", wcdmaIdent.getMcc() + "-" + wcdmaIdent.getMnc() + "-" + wcdmaIdent.getLac() + "-" + wcdmaIdent.getCid() + "-" + wcdmaIdent.getPsc());
                            cell.put("cellident", cellident);
                            addIntJsonStrength(cell, "signal", wcdma.getCellSignalStrength().getAsuLevel());
                            addIntJsonStrength(cell, "signalDbm", wcdma.getCellSignalStrength().getDbm());
                            addIntJsonStrength(cell, "signalLevel", wcdma.getCellSignalStrength().getLevel());
                            cells.put(cell);
                        }
                    }
                    // The copy goes through toString, so the current basestation object does not
                    // share state with the one in cells. A registered cell with an unusable
                    // identity still becomes current, holding only registered, timestamp and
                    // connection status.
                    if (cellInfo.isRegistered())
                        currentCellData = new JSONObject(cell.toString());
                }
                // Both keys are written only when a cell list was available; a null list leaves
                // them out.
                data.put("cellList", cells);
                data.put("wwan_current_basestation", currentCellData);
            }

            // From S the callback's stored strength is used. Below S the listener's getter is
            // used, and from P it queries the manager again.
            SignalStrength signalStrength;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                signalStrength = mTelephonyCallback.getSignalStrength();
            else {
                signalStrength = mPhoneStateListener.getSignalStrength();
            }
            if (signalStrength != null) {
                JSONObject signalStrengthObj = new JSONObject();
                // These overall fields come straight from SignalStrength, and each one passes
                // through the marker filter.
                addIntJsonStrength(signalStrengthObj, "level", signalStrength.getLevel());
                addIntJsonStrength(signalStrengthObj, "cdmaDbm", signalStrength.getCdmaDbm());
                addIntJsonStrength(signalStrengthObj, "cdmaEcio", signalStrength.getCdmaEcio());
                addIntJsonStrength(signalStrengthObj, "gsmBitErrorRate", signalStrength.getGsmBitErrorRate());
                addIntJsonStrength(signalStrengthObj, "gsmSignalStrength", signalStrength.getGsmSignalStrength());
                addIntJsonStrength(signalStrengthObj, "EvdoSnr", signalStrength.getEvdoSnr());
                addIntJsonStrength(signalStrengthObj, "EvdoDbm", signalStrength.getEvdoDbm());
                // From Q the per-technology list is walked. LTE sets type "gsm|lte" only if
                // nothing has set it yet, but NR always sets "gsm|lte|nr", so NR's label wins in
                // either order. If several entries of one kind appear, the last one's values
                // remain.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    boolean updatedSignalType = false;
                    List<CellSignalStrength> css = signalStrength.getCellSignalStrengths();
                    for (CellSignalStrength cs : css) {
                        if (cs instanceof CellSignalStrengthLte) {
                            CellSignalStrengthLte lteSS = (CellSignalStrengthLte) cs;
                            addIntJsonStrength(signalStrengthObj, "LteSignalStrength", lteSS.getLevel());
                            addIntJsonStrength(signalStrengthObj, "LteRsrp", lteSS.getRsrp());
                            addIntJsonStrength(signalStrengthObj, "LteRsrq", lteSS.getRsrq());
                            addIntJsonStrength(signalStrengthObj, "LteRssnr", lteSS.getRssnr());
                            addIntJsonStrength(signalStrengthObj, "LteCqi", lteSS.getCqi());
                            if (!updatedSignalType) {
                                signalStrengthObj.put("type", "gsm|lte");
                                updatedSignalType = true;
                            }
                        } else if (cs instanceof CellSignalStrengthNr) {
                            CellSignalStrengthNr nrSS = (CellSignalStrengthNr) cs;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                // From S the CSI CQI report is a list, and it is written only when
                                // it is non-empty.
                                JSONArray jsonArray = new JSONArray(nrSS.getCsiCqiReport());
                                if (jsonArray.length() > 0)
                                    signalStrengthObj.put("NrCsiCqiReport", jsonArray);
                                addIntJsonStrength(signalStrengthObj, "NrCsiCqiTableIndex", nrSS.getCsiCqiTableIndex());
                            }
                            addIntJsonStrength(signalStrengthObj, "NrCsiRsrp", nrSS.getCsiRsrp());
                            addIntJsonStrength(signalStrengthObj, "NrCsiRsrq", nrSS.getCsiRsrq());
                            addIntJsonStrength(signalStrengthObj, "NrCsiSinr", nrSS.getCsiSinr());
                            addIntJsonStrength(signalStrengthObj, "NrSsRsrp", nrSS.getSsRsrp());
                            addIntJsonStrength(signalStrengthObj, "NrSsRsrq", nrSS.getSsRsrq());
                            addIntJsonStrength(signalStrengthObj, "NrSsSinr", nrSS.getSsSinr());
                            signalStrengthObj.put("type", "gsm|lte|nr");
                            updatedSignalType = true;
                        }
                    }
                } else {
                    // Below Q the LTE values are taken by position from the space-separated text
                    // of SignalStrength. Nothing is added unless there are at least 15 tokens.
                    String ssStr = signalStrength.toString();
                    String[] ssArr = ssStr.split(" ");
                    if (ssArr.length >= 15) {
                        addIntJsonStrength(signalStrengthObj, "LteSignalStrength", Integer.valueOf(ssArr[8]));
                        addIntJsonStrength(signalStrengthObj, "LteRsrp", Integer.valueOf(ssArr[9]));
                        addIntJsonStrength(signalStrengthObj, "LteRsrq", Integer.valueOf(ssArr[10]));
                        addIntJsonStrength(signalStrengthObj, "LteRssnr", Integer.valueOf(ssArr[11]));
                        addIntJsonStrength(signalStrengthObj, "LteCqi", Integer.valueOf(ssArr[12]));
                        // The token holding the type sits at a different position for P, for O and
                        // for older levels.
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                            signalStrengthObj.put("type", ssArr[18]);
                        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                            signalStrengthObj.put("type", ssArr[15]);
                        } else {
                            signalStrengthObj.put("type", ssArr[14]);
                        }
                    }
                }
                // Written only when a signal strength was available.
                data.put("signalStrength", signalStrengthObj);
            }

        }
        // Runs whether or not cellular fields were added, since it depends only on
        // READ_PHONE_STATE and the SDK level.
        addSubscriptionsData(data);
    }

    private void getWifiInfo(JSONObject data) throws JSONException {
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        // All Wi‑Fi fields and link_type depend on the connection info being non-null.
        if (wi != null) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mContext);
            // calculateSignalLevel maps the RSSI into 0..99. A result of 0 skips the
            // connected-network fields and the scan list, but link_type below is still set.
            if (SP.getBoolean("location_on", false) && WifiManager.calculateSignalLevel(wi.getRssi(), 100) > 0) {
                // SSIDs are reported with their surrounding double quotes removed, and an SSID
                // that ends up empty is left out.
                String ssid = wi.getSSID().replace("\"", "");
                if (!ssid.isEmpty())
                    data.put("wlan_ssid", ssid);
                data.put("wlan_mac", wi.getBSSID());
                data.put("wlan_speed", wi.getLinkSpeed());
                data.put("wlan_quality", WifiManager.calculateSignalLevel(wi.getRssi(), 100));
                // link_speed is left out when the speed is -1 or lower, while wlan_speed is always
                // written. wlan_quality and link_quality carry the same 0..99 level.
                if (wi.getLinkSpeed() > -1)
                    data.put("link_speed", wi.getLinkSpeed());
                data.put("link_quality", WifiManager.calculateSignalLevel(wi.getRssi(), 100));
                List<ScanResult> results = null;
                // Scan results are read only with coarse location granted. Otherwise results stays
                // null and no list is written.
                if (PermissionUtil.isPermissionGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION))
                    results = wm.getScanResults();
                if (results != null && !results.isEmpty()) {
                    JSONArray wifiList = new JSONArray();
                    for (ScanResult result : results) {
                        JSONObject netJ = new JSONObject();
                        netJ.put("mac", result.BSSID);
                        netJ.put("ssid", result.SSID);
                        // The scan timestamp is in microseconds since boot, so it is divided by
                        // 1,000 and added to the boot instant, as for cells. For example,
                        // 5,000,000 µs becomes 5,000 ms after boot.
                        netJ.put("signal", WifiManager.calculateSignalLevel(result.level, 100));
                        // The time in microseconds since boot when this result was last seen.
                        netJ.put("timestamp", DateUtil.getTimeString(System.currentTimeMillis() - SystemClock.elapsedRealtime() + result.timestamp / 1000));
                        netJ.put("freq", result.frequency);
                        netJ.put("capab", result.capabilities);
                        // Entries that the cache rejects are dropped, and "wlanlist" is written
                        // only if at least one entry remains.
                        if (mWifiCache.freshInfo(netJ))
                            wifiList.put(netJ);
                    }
                    if (wifiList.length() > 0)
                        data.put("wlanlist", wifiList);
                }
            }
            // link_type is "WiFi" or "Mobile" for those two types, absent for any other active
            // type, and "None" when there is no active network.
            ConnectivityManager connMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connMan.getActiveNetworkInfo();
            if (netInfo != null) {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    data.put("link_type", "WiFi");
                } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    data.put("link_type", "Mobile");
                }
            } else {
                data.put("link_type", "None");
            }
        }
    }

    /**
     * Used only by the data connection handlers. Adds the connection status and the platform's
     * type name, and adds nothing when there is no active network.
     */
    private void getLinkInfo(JSONObject data) throws JSONException {
        ConnectivityManager connMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMan.getActiveNetworkInfo();
        if (netInfo != null) {
            data.put("status", netInfo.isConnected() ? "connected" : "not connected");
            data.put("link_type", netInfo.getTypeName());
        }
    }

    /**
     * Leaves out any value equal to Integer.MAX_VALUE, Integer.MIN_VALUE, -120, -160 or 99,
     * whatever the metric's unit. For example, a dBm of -120 or an ASU of 99 is omitted, while
     * -119 is kept. A JSONException is only logged.
     */
    public static void addIntJsonStrength(JSONObject json, String key, int strength) {
        if (strength != Integer.MAX_VALUE && strength != Integer.MIN_VALUE
                && strength != NO_CDMA_SIGNAL && strength != NO_CDMA_ECIO && strength != NO_SIGNAL_STRENGTH) {
            try {
                json.put(key, strength);
            } catch (JSONException e) {
                Log.e(TAG, "addIntJsonStrength:" + e.getMessage());
            }
        }
    }

    /**
     * Only the field for the running SDK is checked, so an object of the other kind is not
     * counted.
     */
    private boolean cellListenerExists() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mTelephonyCallback != null)
                return true;
        } else {
            if (mPhoneStateListener != null)
                return true;
        }
        return false;
    }

    /**
     * Maps the data connection constants to labels. Any other value becomes "Unknown".
     */
    private String dataConnectionStateString(int data_connection_state) {
        final String state;
        if (data_connection_state == TelephonyManager.DATA_DISCONNECTED)
            state = "Disconnected";
        else if (data_connection_state == TelephonyManager.DATA_CONNECTING)
            state = "Connecting";
        else if (data_connection_state == TelephonyManager.DATA_CONNECTED)
            state = "Connected";
        else if (data_connection_state == TelephonyManager.DATA_SUSPENDED)
            state = "Suspended";
        else
            state = "Unknown";
        return state;
    }

    /**
     * Returns an empty string below P or for a status outside the three mapped ones; callers then
     * leave the key out.
     */
    private String getCellConnectionStatus(CellInfo cellInfo) {
        String connectionStatus = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            switch (cellInfo.getCellConnectionStatus()) {
                case CellInfo.CONNECTION_NONE:
                    connectionStatus = "none";
                    break;
                case CellInfo.CONNECTION_PRIMARY_SERVING:
                    connectionStatus = "primary";
                    break;
                case CellInfo.CONNECTION_SECONDARY_SERVING:
                    connectionStatus = "secondary";
                    break;
                default:
                    break;
            }
        }
        return connectionStatus;
    }

    /**
     * Builds the NR identity field by field and skips each unknown value: Long.MAX_VALUE for NCI,
     * Integer.MAX_VALUE for the int fields, null for the MCC and MNC strings. The MCC and MNC are
     * parsed to integers, so leading zeros are lost ("05" becomes 5), and a non-numeric string is
     * logged and left out.
     */
    private void addNrCellInfo(JSONObject cell, CellInfoNr nrci) throws JSONException {
        final CellIdentityNr nrIdent = (CellIdentityNr) nrci.getCellIdentity();
        JSONObject cellident = new JSONObject();
        cellident.put("type", "CellIdentityNr");
        if (nrIdent.getNci() != Long.MAX_VALUE)
            cellident.put("Nci", nrIdent.getNci());
        if (nrIdent.getMccString() != null) {
            try {
                cellident.put("Mcc", Integer.parseInt(nrIdent.getMccString()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (nrIdent.getMncString() != null) {
            try {
                cellident.put("Mnc", Integer.parseInt(nrIdent.getMncString()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (nrIdent.getPci() != Integer.MAX_VALUE)
            cellident.put("Pci", nrIdent.getPci());
        if (nrIdent.getTac() != Integer.MAX_VALUE)
            cellident.put("Tac", nrIdent.getTac());
        if (nrIdent.getNrarfcn() != Integer.MAX_VALUE)
            cellident.put("Nrarfcn", nrIdent.getNrarfcn());

        // Bands and additional PLMNs are read from R on, and each array is written only when it is
        // non-empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int[] bands = nrIdent.getBands();
            if (bands.length > 0) {
                JSONArray bandsArray = new JSONArray();
                for (int band : bands)
                    bandsArray.put(band);
                cellident.put("bands", bandsArray);
            }
            Set<String> additionalPlmns = nrIdent.getAdditionalPlmns();
            if (!additionalPlmns.isEmpty()) {
                JSONArray additionalPlmnsArray = new JSONArray();
                for (String additionalPlmn : additionalPlmns)
                    additionalPlmnsArray.put(additionalPlmn);
                cellident.put("additionalPlmns", additionalPlmnsArray);
            }
        }

        // The id uses the raw getters, so an unknown MCC appears as "null" and an unknown TAC as
        // 2147483647.
        cell.put("id", nrIdent.getMccString() + "-" + nrIdent.getMncString() + "-" + nrIdent.getTac() + "-" + nrIdent.getNci() + "-" + nrIdent.getPci());
        cell.put("cellident", cellident);
        // The NR signal fields go through the same marker filter as the other cell types.
        CellSignalStrengthNr nrss = (CellSignalStrengthNr) nrci.getCellSignalStrength();
        addIntJsonStrength(cell, "signal", nrss.getAsuLevel());
        addIntJsonStrength(cell, "signalDbm", nrss.getDbm());
        addIntJsonStrength(cell, "signalLevel", nrss.getLevel());
    }

    /**
     * Only the callback (S and later) holds display info. Four override types are mapped to
     * labels, and everything else, including no display info, gives an empty string.
     */
    private String getOverrideNetworkType() {
        if (mTelephonyCallback != null) {
            final TelephonyDisplayInfo displayInfo = mTelephonyCallback.getDisplayInfo();
            if (displayInfo != null) {
                final int overrideNetworkType = displayInfo.getOverrideNetworkType();
                if (overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO)
                    return "lte_advanced_pro";
                if (overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA)
                    return "lte_ca";
                if (overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED)
                    return "nr_advanced";
                if (overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA)
                    return "nr_nsa";
            }
        }
        return "";
    }

    /**
     * Falls back to the default manager below N or when the subscription id is -1.
     */
    private TelephonyManager getTelephonyManagerForActiveData() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        final int dataSubscriptionId = getActiveDataSubscription();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && dataSubscriptionId > -1)
            tm = tm.createForSubscriptionId(dataSubscriptionId);
        return tm;
    }

    /**
     * From R the active data subscription is used, from N to Q the default data subscription, and
     * below N -1.
     */
    private int getActiveDataSubscription() {
        int dataSubscriptionId = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            dataSubscriptionId = SubscriptionManager.getActiveDataSubscriptionId();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            dataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
        return dataSubscriptionId;
    }

    /**
     * Requires READ_PHONE_STATE and Q. For each active subscription it builds an object with an
     * optional imsi and msisdn. The object goes under "data_subscription" when its id matches the
     * listener's subscription, otherwise under "second_subscription", where a later entry replaces
     * an earlier one.
     */
    private void addSubscriptionsData(JSONObject data) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.i("SafeMoveAnalytics", "Cannot get subscription data, permission not granted");
            return;
        }
        if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.Q)
            return;
        SubscriptionManager sm = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        try {
            List<SubscriptionInfo> subInfo = sm.getActiveSubscriptionInfoList();
            if (subInfo == null)
                return;
            for (SubscriptionInfo info : subInfo) {
                try {
                    JSONObject subscriptionData = new JSONObject();
                    int subId = info.getSubscriptionId();
                    // The IMSI comes from the "safemove_imsi0" config item for slot 0 and
                    // "safemove_imsi1" for slot 1, read only when UpdaterService.mSafeMoveApi is
                    // set. Other slots and empty values get no imsi.
                    if (UpdaterService.mSafeMoveApi != null) {
                        String imsi0 = UpdaterService.mSafeMoveApi.itemString("safemove_imsi0", "");
                        String imsi1 = UpdaterService.mSafeMoveApi.itemString("safemove_imsi1", "");
                        int slotIndex = SubscriptionManager.getSlotIndex(subId);
                        if (slotIndex == 0 && !imsi0.isEmpty())
                            subscriptionData.put("imsi", imsi0);
                        else if (slotIndex == 1 && !imsi1.isEmpty())
                            subscriptionData.put("imsi", imsi1);
                    }
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                        String msisdn;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            msisdn = sm.getPhoneNumber(subId);
                        else {
                            final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                            msisdn = tm.createForSubscriptionId(subId).getLine1Number();
                        }
                        if (msisdn != null && !msisdn.isEmpty())
                            subscriptionData.put("msisdn", msisdn);
                    }
                    if (!subscriptionData.toString().isEmpty()) {
                        if (subId == mListenerSubscriptionId) {
                            data.put("data_subscription", subscriptionData);
                        } else {
                            data.put("second_subscription", subscriptionData);
                        }
                    }
                } catch (IllegalStateException | SecurityException | JSONException | NullPointerException e) {
                    // An error for one subscription is logged, and the loop moves on to the next
                    // one.
                    Log.e("SafeMoveAnalytics", "Error when obtaining subscription data: " + e.getMessage());
                }
            }
        }catch (UnsupportedOperationException e) {
            // An UnsupportedOperationException from listing subscriptions ends subscription data
            // for this report.
            Log.i("SafeMoveAnalytics", "Cannot obtain subscription data: " + e.getMessage());
        }
    }

    /**
     * Stores the cell list, signal strength and display info as they arrive, follows the active
     * data subscription, and turns data connection changes into an event. Each getter returns the
     * last stored value, or null before the first update.
     */
    private class SafeMoveTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CellInfoListener,
            TelephonyCallback.SignalStrengthsListener, TelephonyCallback.ActiveDataSubscriptionIdListener, TelephonyCallback.DataConnectionStateListener,
            TelephonyCallback.DisplayInfoListener {
        SignalStrength mSignalStrength = null;
        List<CellInfo> mCellInfo = null;
        private TelephonyDisplayInfo mDisplayInfo = null;

        @Override
        public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
            mDisplayInfo = telephonyDisplayInfo;
        }

        @Override
        public void onActiveDataSubscriptionIdChanged(int dataSubId) {
            // Reads the id from SubscriptionManager rather than the dataSubId argument, and
            // re-registers only when it differs from the stored id.
            final int subscriptionId = SubscriptionManager.getActiveDataSubscriptionId();
            if (mListenerSubscriptionId != subscriptionId) { // update subscription if not same
                // re-register listener on new subscription
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                // The same callback object is moved to the new subscription's manager, so its
                // stored values carry over until new ones arrive.
                tm.unregisterTelephonyCallback(mTelephonyCallback);
                tm = tm.createForSubscriptionId(subscriptionId);
                mListenerSubscriptionId = subscriptionId;
                tm.registerTelephonyCallback(mContext.getMainExecutor(), mTelephonyCallback);
            }
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> list) {
            mCellInfo = list;
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            // Each event gets its own JSON: cellular fields first, then the state label and the
            // raw network type number, then the link status.
            JSONObject data = new JSONObject();
            try {
                getCellularData(data);
                data.put("cell_data_connection_state", dataConnectionStateString(state));
                data.put("cell_data_connection_state_network_type", networkType);
                getLinkInfo(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The event is sent even after a JSONException, carrying whatever fields were added
            // before it.
            mCallBack.event("CellularData", data, "report_event_data_class_change"); //we detected changes called onDataConnectionStateChanged which passed changed networkType
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            mSignalStrength = signalStrength;
        }

        public List<CellInfo> getCellInfo() {
            return mCellInfo;
        }

        public TelephonyDisplayInfo getDisplayInfo() {
            return mDisplayInfo;
        }

        public SignalStrength getSignalStrength() {
            return mSignalStrength;
        }
    }

    /**
     * Handles the same roles below S. Its data connection events match the callback's; signal
     * strength and cell list are queried again in their getters.
     */
    private class SafeMovePhoneStateListener extends PhoneStateListener {
        private SignalStrength mSignalStrength = null;
        List<CellInfo> mCellInfo = null;

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
            JSONObject data = new JSONObject();
            try {
                getCellularData(data);
                data.put("cell_data_connection_state", dataConnectionStateString(state));
                data.put("cell_data_connection_state_network_type", networkType);
                getLinkInfo(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCallBack.event("CellularData", data, "report_event_data_class_change"); //we detected changes called onDataConnectionStateChanged which passed changed networkType
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            mSignalStrength = signalStrength;
        }

        public SignalStrength getSignalStrength() {
            // From P the stored strength is replaced by a direct query on every call, so the value
            // from onSignalStrengthsChanged is used only below P. The query can return null, which
            // getCellularData treats as no strength.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TelephonyManager tm = getTelephonyManagerForActiveData();
                mSignalStrength = tm.getSignalStrength();
            }
            return mSignalStrength;
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> list) {
            mCellInfo = list;
        }

        public List<CellInfo> getCellInfo() {
            // From Q an asynchronous update is requested and the list stored so far is returned.
            // The new list lands in mCellInfo later on the main thread and is seen by the next
            // call. Below Q the list is read directly, and a SecurityException keeps the previous
            // list.
            TelephonyManager tm = getTelephonyManagerForActiveData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                TelephonyManager.CellInfoCallback callback = new TelephonyManager.CellInfoCallback() {
                    @Override
                    public void onCellInfo(List<CellInfo> list) {
                        mCellInfo = list;
                    }
                };
                tm.requestCellInfoUpdate(mContext.getMainExecutor(), callback);
            } else {
                try {
                    mCellInfo = tm.getAllCellInfo();
                } catch (SecurityException e) {
                    Log.e(TAG, "SecurityException at SafeMovePhoneStateListener.getCellInfo(): ", e);
                }
            }
            return mCellInfo;
        }
    }
}
