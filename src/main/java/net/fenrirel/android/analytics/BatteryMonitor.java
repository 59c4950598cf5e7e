/*
 * Receives battery-change broadcasts and caches the latest readings in public static fields that
 * other classes read; BootData, for example, checks the level at shutdown. Health, plug and status
 * codes are mapped to readable strings. Only when the plug state differs from the last one seen
 * does it forward the broadcast's extras to UpdaterService, as a power connected or disconnected
 * action.
 */
package net.fenrirel.android.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

public class BatteryMonitor extends BroadcastReceiver {
	/**
	 * -1 matches no plug value, so the first broadcast is always treated as a change and reports
	 * the current state.
	 */
	public static int chargerPlugged = -1;
	/**
	 * Each int reading stays -1 until a broadcast arrives, and also when a broadcast lacks that
	 * extra.
	 */
	public static int sBatteryLevel = -1;
	public static String sBatteryHealth = "";
	public static String sBatteryPlugged = "";
	public static boolean sBatteryPresent = false;
	public static int sBatteryScale = -1;
	public static int sBatteryStatus = -1;
	public static String sBatteryStatusEx = "";
	public static String sBatteryTechnology = "";
	public static int sBatteryTemperature = -1;
	public static int sBatteryVoltage = -1;


	@Override
	public void onReceive(Context context, Intent intent) {
		// Level is a count out of sBatteryScale: level 45 with scale 100 means 45 percent.
		sBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		sBatteryHealth = getHealthString(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1));
		sBatteryPlugged = getPluggedString(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
		sBatteryPresent = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
		sBatteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		sBatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		sBatteryTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
		// BatteryManager gives temperature in tenths of a degree Celsius and voltage in
		// millivolts.
		sBatteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
		sBatteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
		sBatteryStatusEx = getStatusString(sBatteryStatus);
		
		// This compare defaults to 0 rather than -1, so a broadcast without the plug extra counts
		// as unplugged.
		if (chargerPlugged != intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) {
			chargerPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			
			if (ESLog.on) Log.i("SafeMoveAnalytics", "Read battery level : " + sBatteryLevel);
			if (ESLog.on) Log.i("SafeMoveAnalytics", "Read battery plugged : " + chargerPlugged);

			Intent uIntent = new Intent(context, UpdaterService.class);
			// Any nonzero plug type (AC, USB or wireless) counts as connected.
			uIntent.setAction( (chargerPlugged != 0) ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED);
			uIntent.putExtras(intent.getExtras());
			Utils.startService(context, uIntent);
		}

	}
	
	private String getPluggedString(int code) {
		// Codes not listed, including 0 and the -1 used for a missing extra, give "Not Plugged".
		String plugged = "Not Plugged";
		
		switch (code) {
			case BatteryManager.BATTERY_PLUGGED_AC:
				plugged = "AC";
				break;
				
			case BatteryManager.BATTERY_PLUGGED_USB:
				plugged = "USB";
				break;
				
			case BatteryManager.BATTERY_PLUGGED_WIRELESS:
				plugged = "WIRELESS";
				break;
		}
		
		return plugged;
	}
	
	private String getHealthString(int code) {
		// Codes not listed, including a missing extra's -1, give an empty string.
		String health = "";
		
		switch(code) {
		case BatteryManager.BATTERY_HEALTH_COLD:
			health = "Cold";
			break;
			
		case BatteryManager.BATTERY_HEALTH_DEAD:
			health = "Dead";
			break;
			
		case BatteryManager.BATTERY_HEALTH_GOOD:
			health = "Good";
			break;
			
		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			health = "Overheat";
			break;
			
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			health = "Over voltage";
			break;
			
		case BatteryManager.BATTERY_HEALTH_UNKNOWN:
			health = "Unknown";
			break;
			
		}

		return health;
	}

	private String getStatusString(int code) {
		String status = "";
		
		switch (code) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
				status = "Charging";
				break;
				
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				status = "Discharging";
				break;
				
			case BatteryManager.BATTERY_STATUS_FULL:
				status = "Full";
				break;
				
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				status = "Not charging";
				break;
				
			case BatteryManager.BATTERY_STATUS_UNKNOWN:
				status = "Unknown";
				break;
		}
		
		return status;
	}

	
}
