/*
 * Turns an Android Location into JSON for analytics records. Both public methods do nothing for a
 * null location. Otherwise they attach the object built by getLocationObject under "location", and
 * the timestamped variant also adds "@locationTimestamp", formatted by DateUtil.
 */
package net.fenrirel.android.analytics;

import android.location.Location;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    public static void getLocation(JSONObject info, Location location) throws JSONException {
        if (location != null) {
            JSONObject json = getLocationObject(location);
            info.put("location", json);
        }
    }

    public static void getLocationWithTimestamp(JSONObject info, Location location, long timeStamp) throws JSONException {
        if (location != null) {
            JSONObject json = getLocationObject(location);
            info.put("@locationTimestamp", DateUtil.getTimeString(timeStamp));
            info.put("location", json);
        }
    }

    private static JSONObject getLocationObject(Location location) throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray loc = new JSONArray();
        // Longitude comes first, as in [lon, lat] GeoJSON order; swapping the two puts every point
        // in the wrong place.
        loc.put(location.getLongitude());
        loc.put(location.getLatitude());
        json.put("loc", loc);
        // Optional fields are written only when the fix has them; accuracy is rounded to whole
        // metres, e.g. 12.6 gives 13.
        if (location.hasAccuracy()) json.put("rad", Math.round(location.getAccuracy()));
        if (location.hasAltitude()) json.put("altitude", location.getAltitude());
        if (location.hasBearing()) json.put("bearing", location.getBearing());
        json.put("provider", location.getProvider());
        if (location.hasSpeed()) json.put("speed", location.getSpeed());
        // Age of the fix in whole seconds on the boot clock, truncated, e.g. 2.9 s gives 2.
        long old = TimeUnit.NANOSECONDS.toSeconds(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos());

        json.put("old", old);
        return json;
    }

}
