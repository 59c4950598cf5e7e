package net.fenrirel.android.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports network traffic deltas and this app's own traffic for each interval.
 */
public class SafeMoveAnalyticsData implements SafeMoveAnalyticsReport 
{
	// Context
	private Context mContext;
	
	// Remote configuration (preferences)
	private RemoteConfigXmlParser mConfig;
	
	// Data caches
	private FreshInfo mAppInfoCache = null;
	private long mRx = 0;
	private long mTx = 0;
	private long mTime = 0;
	private long mMobileRx = 0;
	private long mMobileTx = 0;
	
	/**
	 * This app's UID; stays -1 if its package is not among the installed ones.
	 */
	private int mUid = -1;
	private long mAnalyticsTx = 0;
	private long mAnalyticsRx = 0;
	
	// Log
	private static final String TAG = "AnalyticsData";

	public SafeMoveAnalyticsData(Context context, RemoteConfigXmlParser config)
	{
		mContext = context;
		mConfig = config;
		List<ApplicationInfo> packages = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
	
		if(packages != null)
		{
			for(ApplicationInfo packageInfo: packages)
			{
				// Only this app's own package gives the UID whose traffic is reported as its own.
				if (packageInfo.packageName.equals(mContext.getPackageName()))
				{
					mUid = packageInfo.uid;
					mAnalyticsRx = TrafficStats.getUidRxBytes(packageInfo.uid);
					mAnalyticsTx = TrafficStats.getUidTxBytes(packageInfo.uid);
				}
			}
		}

		// First time traffic stats call is here to get the initial values.
		JSONObject allInfo = new JSONObject();
		try 
		{
			// Primes mRx, mTx and mTime; this first call adds no rate fields because mTime is
			// still 0.
			getTrafficStats(allInfo);
		} 
		catch (JSONException e) 
		{
			Log.i(TAG, "getTrafficStats:" + e.getMessage());
		}
	}

	private void getTrafficStats(JSONObject allInfo) throws JSONException
	{
		// TrafficStats totals since the previous call
		long rxBytesPerSec, txBytesPerSec;
		long rx = TrafficStats.getTotalRxBytes() - mRx;
		long tx = TrafficStats.getTotalTxBytes() - mTx;
		long time =  TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos());
		// Rates need a previous sample, over a second elapsed and traffic both ways; this also
		// keeps the divisor at least 1.
		if(mTime!=0 && ((time - mTime) > 1000) && rx > 0 && tx > 0)
		{
			// Rates use the elapsed milliseconds: 5000 bytes over 2500 ms reads as 2000 bytes/s.
			rxBytesPerSec = rx * 1000 / (time - mTime);
			txBytesPerSec = tx * 1000 / (time - mTime);
			allInfo.put("rx_bytes_per_sec", rxBytesPerSec);
			allInfo.put("tx_bytes_per_sec", txBytesPerSec);
			allInfo.put("rx_bytes", rx);
			allInfo.put("tx_bytes", tx);
		}

		// TrafficStats for mobile network since the previous call
		long mobileRxBytesPerSec, mobileTxBytesPerSec;
		long mrx = TrafficStats.getMobileRxBytes() - mMobileRx;
		long mtx = TrafficStats.getMobileTxBytes() - mMobileTx;
		if(mTime!=0 && ((time - mTime) > 1000) && mrx > 0 && mtx > 0)
		{
			mobileRxBytesPerSec = mrx * 1000 / (time - mTime);
			mobileTxBytesPerSec = mtx * 1000 / (time - mTime);
			allInfo.put("mobile_rx_bytes_per_sec", mobileRxBytesPerSec);
			allInfo.put("mobile_tx_bytes_per_sec", mobileTxBytesPerSec);
			allInfo.put("mobile_rx_bytes", mrx);
			allInfo.put("mobile_tx_bytes", mtx);
		}

		// TrafficStats total bytes
		allInfo.put("rx_bytes_max", TrafficStats.getTotalRxBytes());
		allInfo.put("tx_bytes_max", TrafficStats.getTotalTxBytes());
		
		// The baseline is reset every call, so the next call measures only new traffic.
		mRx =  TrafficStats.getTotalRxBytes();
		mTx =  TrafficStats.getTotalTxBytes();

		// TrafficStats total bytes (MOBILE)
		allInfo.put("mobile_rx_bytes_max", TrafficStats.getMobileRxBytes());
		allInfo.put("mobile_tx_bytes_max", TrafficStats.getMobileTxBytes());
		
		// Keep the previous mobile RX value if the device reports none.
		long rxbytes = TrafficStats.getMobileRxBytes();
		// A zero reading keeps the old baseline so the next delta is not the whole counter.
		if(rxbytes > 0) mMobileRx = rxbytes;
		
		// Keep the previous mobile TX value if the device reports none.
		long txbytes = TrafficStats.getMobileTxBytes();
		if(txbytes > 0) mMobileTx =  txbytes;
		
		mTime = time;
	}

	@Override
	public void intervalReport(JSONObject allInfo) 
	{
		try 
		{	
			getTrafficStats(allInfo);

			getApplicationData(allInfo);

		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public void start() 
	{		
		if(ESLog.on) Log.d(TAG, "SafeMoveAnalyticsData.start()");
		
		// The cache is built only in start(), so it stays null before start() is called.
		mAppInfoCache = new FreshInfo("app_name", mConfig.itemInt("report_cache_time_apptxrx"));
	
	}

	@Override
	public void stop() 
	{
		if(ESLog.on) Log.d(TAG, "SafeMoveAnalyticsData.stop()");
		
	}

	@Override
	public void moving()
	{
		
	}
	
	private JSONArray getApplicationData() throws JSONException 
	{
		JSONArray applications = new JSONArray();

		JSONObject  row = new JSONObject();
		row.put("app_name", "net.fenrirel.android.analytics");
		// Each report gives bytes since the previous report for mUid and then moves the baseline
		// forward.
		row.put("app_rxbytes", TrafficStats.getUidRxBytes(mUid) - mAnalyticsRx);
		row.put("app_txbytes", TrafficStats.getUidTxBytes(mUid) - mAnalyticsTx);
		
		mAnalyticsRx = TrafficStats.getUidRxBytes(mUid);
		mAnalyticsTx = TrafficStats.getUidTxBytes(mUid);
		
		applications.put(row);				

		return applications;
	}

	private void getApplicationData(JSONObject allInfo) 
	{
		try 
		{
			
			allInfo.put("application_info", getApplicationData());

		} 
		catch (JSONException e) 
		{
			Log.e(TAG, "getApplicationData:" + e.getMessage());
		}
	}
}
