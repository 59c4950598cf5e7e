/*
 * Connects a PhoneLocator to analytics events. start() creates and configures the locator only
 * when the "location_on" preference is true and coarse or fine location is granted. stop()
 * detaches it, so a later start() builds it anew. Fixes arrive through currentLocation and are
 * sent as "Location" events when they differ from the previous one. Calls to moving() keep a timer
 * on the shared handler that switches the locator to not-moving mode after a quiet period.
 */
package net.fenrirel.android.analytics;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeMoveAnalyticsLocation implements SafeMoveAnalyticsReport, PhoneLocatorListener
{
	// Context
	private Context mContext;
	
	// Log
	private static final String TAG = "AnalyticsLocation";	

	// Location
	public static final int DISCARD_LOCATION_TIMEOUT = 60*5;
	/**
	 * Both timeouts are in seconds and serve as defaults when the matching "_s" configuration
	 * items are absent.
	 */
	private static final int LOCATION_TIMEOUT = 60*3;
	private static final int MOVING_TIMEOUT = 60*3;
	private PhoneLocator mPhoneLocator = null;
	
	// Last reported location, used to skip reporting unchanged locations
	private Location mLocation = null;
	
	// Not moving
	private boolean mNotMoving = false;
	Runnable mNotMovingTimeout = new Runnable() 
	{
	    public void run()
	    {
			// No movement reported within the timeout
			Log.i(TAG, "Moving timeout");
			mNotMoving = true;
			if(mPhoneLocator!=null) mPhoneLocator.notMoving();
	    }		
	};	
	
	// Callbacks
	private SafeMoveAnalyticsCallback mCallBack;
	
	// Handler
	private Handler mHandler;
	private RemoteConfigXmlParser mConfig;
	/**
	 * Because this field is static, the value set by one instance's start() applies to every
	 * instance. It holds milliseconds and is 180000 until start() reads another value.
	 */
	private static long mMovingTimeout = MOVING_TIMEOUT*1000;

	public SafeMoveAnalyticsLocation (Context context, Handler handler, SafeMoveAnalyticsCallback callBack, RemoteConfigXmlParser config)
	{
		mContext = context;
		mCallBack = callBack;
		mHandler = handler;
		mConfig = config;
	}  
	
	@Override
	public void start()
	{
		if(ESLog.on) Log.d(TAG, "SafeMoveAnalyticsLocation.start()");
		try
		{
			if(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("location_on", false) &&
			  (PermissionUtil.isPermissionGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) || PermissionUtil.isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION)))
			{			
				// An existing locator is kept, so a second start() neither registers again nor
				// re-reads the configuration.
				if(mPhoneLocator==null)
				{
					mPhoneLocator = PhoneLocator.getInstance(mContext);
					mPhoneLocator.requestUpdates(this, mHandler);
					
					mPhoneLocator.reportLocationChange(mConfig.itemInt("report_event_location_changes"));

					mPhoneLocator.reportInterval(mConfig.itemInt("report_location_interval_milliseconds"));
					                         
					mPhoneLocator.setLocationTimeout(mConfig.itemInt("location_timeout_s", LOCATION_TIMEOUT));
					mMovingTimeout = mConfig.itemInt("location_moving_timeout_s", MOVING_TIMEOUT)*1000;
	        	
					// Each bit of "location_mode" disables one provider: bit 0 is GPS, bit 1 is
					// network and bit 2 is fused. For example, 5 (binary 101) turns off GPS and
					// fused and leaves network on. An absent item reads as 0 and enables all
					// three.
					mPhoneLocator.useGps(!BigInteger.valueOf(mConfig.itemInt("location_mode")).testBit(0));
					mPhoneLocator.useNetwork(!BigInteger.valueOf(mConfig.itemInt("location_mode")).testBit(1));
					mPhoneLocator.useFused(!BigInteger.valueOf(mConfig.itemInt("location_mode")).testBit(2));
	        	
					mPhoneLocator.useFirst(mConfig.itemBoolean("location_use_first"));
					
					mPhoneLocator.setDiscardLocationTime(mConfig.itemInt("location_discard_old_time_s", DISCARD_LOCATION_TIMEOUT));
				} 
			}		
		}
		catch(Exception e)
		{
			// Any exception is logged and not rethrown, so start() never fails its caller.
			Log.e(TAG, "Exception at SafeMoveAnalyticsLocation.start(): ", e);
		}		
	}
	
	@Override
	public void stop()
	{   
		if(ESLog.on) Log.d(TAG, "SafeMoveAnalyticsLocation.stop()");
		if(mPhoneLocator!=null)
		{
			mPhoneLocator.removeUpdates(this);
			mPhoneLocator = null;
		}
	}
	
	@Override
	public void moving()
	{
		// If not-moving state is active, leave it when movement is reported again.
		if(mPhoneLocator!=null && mNotMoving)
		{
			Log.i(TAG, "Moving");
			mNotMoving = false;
			mPhoneLocator.moving();
		}
		// Restart the not-moving timer, also on leaving not-moving mode.
		mHandler.removeCallbacks(mNotMovingTimeout);
		// With the default value, the not-moving callback fires 180 s after the last moving()
		// call.
		mHandler.postDelayed(mNotMovingTimeout, mMovingTimeout);
	}

	@Override
	public void currentLocation(Location location) 
	{
		// The comparison below is exact on latitude, longitude and altitude, so a new fix that
		// differs only in other fields sends no event.
		JSONObject locationInfo = null;

		// If first time -> assing & send. Otherwise if location is changed -> assign and then send.
		if(mLocation==null || (location!=null && (location.getLatitude()!=mLocation.getLatitude() || location.getLongitude()!=mLocation.getLongitude() || location.getAltitude()!=mLocation.getAltitude())))
		{
			// Assign.
			mLocation = location;
			// Send.
			locationInfo = new JSONObject();
			try 
			{
				JsonUtil.getLocation(locationInfo, location);
				mCallBack.event("Location", locationInfo, "report_event_location");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Location data leaves only as events, so the periodic report gets nothing from here.
	 */
	@Override
	public void intervalReport(JSONObject allInfo) 
	{
	}
}
