/*
 * Turns a system property holding the privacy status into analytics data. A broadcast of the
 * status-change action sends a "PrivacyMode" event through the callback, and each interval report
 * gets the same "privacy_mode_on" flag. The value "1" maps to true and "0" maps to false; any
 * other value, or a failed read, adds nothing. start() registers the receiver and stop() removes
 * it.
 */
package net.fenrirel.android.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyStatusListener extends BroadcastReceiver implements SafeMoveAnalyticsReport
{
	private static final String ACTION_PRIVACY_STATUS_CHANGED = "bittium.intent.action.ACTION_PRIVACY_STATUS_CHANGED";
	private SafeMoveAnalyticsCallback mCallBack;
	private Context mContext;
	
	public PrivacyStatusListener(SafeMoveAnalyticsCallback callBack, Context context)
	{
		mCallBack = callBack;
		mContext = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if (action == null) return;

		if(action.equals(ACTION_PRIVACY_STATUS_CHANGED))
		{
			String privacyStatus = getPrivacyStatus();
			
			if(privacyStatus == null) return;

			JSONObject privacyInfo = new JSONObject();
		       
			try 
			{
				if(privacyStatus.equals("1"))
				{
					privacyInfo.put("privacy_mode_on", true);
				}
				else if(privacyStatus.equals("0"))
				{
					privacyInfo.put("privacy_mode_on", false);
				}
				else
				{
					// Values other than "1" and "0" send no event, so the callback only ever sees
					// a definite on or off.
					return;
				}
				mCallBack.event("PrivacyMode", privacyInfo, "report_event_privacy_mode_change");
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}	
		}
	}

	@Override
	public void intervalReport(JSONObject allInfo) 
	{
		String privacyStatus = getPrivacyStatus();
		
		if(privacyStatus == null) return;
	    
		try 
		{
			if(privacyStatus.equals("1"))
			{
				allInfo.put("privacy_mode_on", true);
			}
			else if(privacyStatus.equals("0"))
			{
				allInfo.put("privacy_mode_on", false);
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}	
	}

	@Override
	public void start() 
	{	
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_PRIVACY_STATUS_CHANGED);
		
	    // From Android 13 a registration flag can be passed; RECEIVER_EXPORTED lets this receiver
	    // get the broadcast from outside the app.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) 
	    {
	      mContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
	    } 
	    else 
	    {
		    mContext.registerReceiver(this, filter);
	    } 
	}

	@Override
	public void stop() 
	{
		try
		{
			// Unregistering a receiver that is not registered throws IllegalArgumentException. It
			// is swallowed, so stop() may run before start() or run twice.
			mContext.unregisterReceiver(this);
		}
		catch(IllegalArgumentException e)
		{
			/* Ignored */
		}
	}

	/**
	 * Movement has no effect on the privacy status, so nothing happens here.
	 */
	@Override
	public void moving()
	{
		
	}
	
	/**
	 * Reads "sys.privacy.status" by loading android.os.SystemProperties through the app's class
	 * loader and calling its static get(String) by reflection. It returns null when the class or
	 * method cannot be found, or when the call throws.
	 */
	private String getPrivacyStatus()
	{
		Class<?> SystemProperties = null;
	    ClassLoader classLoader = mContext.getClassLoader();

	    try 
	    {
	    	 SystemProperties = classLoader.loadClass("android.os.SystemProperties");
		} 
	    catch (ClassNotFoundException e) 
	    {
			e.printStackTrace();
			return null;
		}

	    Method getMethod = null;

	    try 
	    {
	    	getMethod  = SystemProperties.getMethod("get", new Class[] { String.class });
		} 
	    catch (NoSuchMethodException e) 
	    {
			e.printStackTrace();
			return null;
		}

	    String privacyStatus = null;
		try 
		{
			privacyStatus = (String) getMethod.invoke(SystemProperties, new Object[] { "sys.privacy.status" });
		} 
		catch (IllegalAccessException | InvocationTargetException e) 
		{
			e.printStackTrace();
		}
		
		return privacyStatus;
	}
}
