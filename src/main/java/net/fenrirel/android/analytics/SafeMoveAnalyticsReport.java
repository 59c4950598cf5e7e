/*
 * Lifecycle and periodic-report contract shared by analytics components.
 */
package net.fenrirel.android.analytics;

import org.json.JSONObject;

interface SafeMoveAnalyticsReport
{
	public void intervalReport(JSONObject allInfo);	
	public void moving();
	public void start();
	public void stop();
	
}
