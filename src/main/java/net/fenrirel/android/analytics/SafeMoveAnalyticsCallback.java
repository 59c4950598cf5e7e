package net.fenrirel.android.analytics;

import org.json.JSONObject;

interface SafeMoveAnalyticsCallback 
{
	/**
	 * The configuration item, such as "report_event_location", decides where the event goes.
	 */
	public void event (String eventType, JSONObject event, String configurationItem);
	public void moving();
}
