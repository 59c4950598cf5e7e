/*
 * Receives each location a locator hands over, one per call.
 */
package net.fenrirel.android.analytics;

import android.location.Location;

public interface PhoneLocatorListener 
{
	public void currentLocation (Location location);
}
