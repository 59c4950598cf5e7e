package net.fenrirel.android.analytics;

import org.json.JSONObject;

interface SafeMoveAnalyticsCallback 
{
	/**
	 * The timeout argument is a configuration key name, such as "report_event_location".
	 */
	public void event (String category, JSONObject list, String timeout);
	public void moving();
}
