/*
 * Checks how location fixes and sensor readings turn into Location events, message headers and
 * interval-report values. fix builds a Location at longitude 25.0, stamped with the current wall
 * time and elapsed-realtime clock; RulesTest reuses it. connectWithLocation grants both location
 * permissions and turns the network provider on before connect(), so they are in place when the
 * app connects. One test runs a fix round that ends on a GPS fix, one runs a round that times out
 * without one, and one checks sensor readings and the locator's moving state.
 */
package net.fenrirel.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * Location fixes and sensor readings.
 */
public class LocationAndSensorsTest extends AppTestBase {

    /**
     * The elapsed-realtime stamp is what gives a fix its age; RulesTest ages a fix by moving this
     * stamp back 400 s.
     */
    static Location fix(String provider, double latitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(25.0);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Connects with the location permissions granted and the network provider on.
     */
    private LocationManager connectWithLocation() {
        // Permissions and the provider are set before connect() so that they are already present
        // when the app connects.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        connect();
        return locations;
    }

    @Test
    public void fixesBecomeLocationEventsAndTheBetterOneTheLocationOfEveryMessage() throws Exception {
        LocationManager locations = connectWithLocation();

        // The two latitudes differ by 0.0002 degrees, about 22 m, which the test treats as within
        // the reporting distance, so only the first fix becomes an event.
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 60.0002, 50));
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 60.0, 5));
        device.settle();
        // The screen-on event serves only as a message whose header carries the current location,
        // here the GPS fix with accuracy 5 rather than the network fix with 50.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        device.settle();

        // The first fix is reported; the second is within the reporting distance of it.
        List<JSONObject> located = events(reported(), "Location");
        assertEquals(1, located.size());
        JSONObject fix = located.get(0).getJSONObject("event").getJSONObject("location");
        assertEquals(LocationManager.NETWORK_PROVIDER, fix.getString("provider"));
        assertEquals(1, events(pushed(), "Location").size());
        JSONObject header = events(reported(), Intent.ACTION_SCREEN_ON).get(0).getJSONObject("location");
        assertEquals(LocationManager.GPS_PROVIDER, header.getString("provider"));
        // The "loc" array holds longitude first: index 0 is 25.0 and index 1 is the latitude 60.0.
        assertEquals(25.0, header.getJSONArray("loc").getDouble(0), 0);
        assertEquals(60.0, header.getJSONArray("loc").getDouble(1), 0);
    }

    /**
     * Builds a reading from the device's default sensor of the given type, timestamped on the
     * elapsed-realtime clock like the fixes.
     */
    private SensorEvent reading(int type, float... values) {
        Sensor sensor = ((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
        return SensorEventBuilder.newBuilder(sensor, values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
    }

    @Test
    public void sensorReadingsGiveEventsMovementAndIntervalValues() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With this item set to "1", the proximity reading shows up as a filed event, as asserted
        // below.
        device.api.setItem("report_event_proximity", "1");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The sensors must exist before connect(), or the app would find no default sensor to
        // listen to.
        for (int type : new int[] {Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_PROXIMITY, Sensor.TYPE_LIGHT})
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        connect();

        // One acceleration reading gives exactly one Acceleration event; the light reading yields
        // no event and surfaces only in the interval report.
        shadowOf(sensors).sendSensorEventToListeners(reading(Sensor.TYPE_LINEAR_ACCELERATION, 3, 4, 0));
        shadowOf(sensors).sendSensorEventToListeners(reading(Sensor.TYPE_PROXIMITY, 5));
        shadowOf(sensors).sendSensorEventToListeners(reading(Sensor.TYPE_LIGHT, 120));
        device.settle();
        assertEquals(1, events(reported(), "Acceleration").size());
        assertEquals(5.0, events(reported(), "proximity").get(0).getJSONObject("event").getDouble("proximity"), 0);

        // Still for the moving timeout: the locator stops; an acceleration starts it again.
        device.advance(180);
        PhoneLocator locator = PhoneLocator.getInstance(app);
        // mNotMoving holds the elapsed-realtime time at which the device was taken as still, and 0
        // while it is moving.
        assertNotEquals(0, locator.mNotMoving);
        // A z-only reading of 2 restarts movement and is also the value that the next report gives
        // as acceleratorZ.
        shadowOf(sensors).sendSensorEventToListeners(reading(Sensor.TYPE_LINEAR_ACCELERATION, 0, 0, 2));
        device.settle();
        assertEquals(0, locator.mNotMoving);

        // The next interval report carries the latest light and acceleration values.
        device.advance(60);
        List<JSONObject> reports = ofType(reported(), "conndata");
        JSONObject report = reports.get(reports.size() - 1).getJSONObject("data");
        assertEquals(120.0, report.getDouble("light"), 0);
        assertEquals(2.0, report.getDouble("acceleratorZ"), 0);

        // Still again for the moving timeout: the locator stops again.
        device.advance(180);
        assertNotEquals(0, locator.mNotMoving);
    }

    @Test
    public void aRoundThatMissesAFixEndsAtTheTimeoutWithTheBestOfWhatCame() throws Exception {
        LocationManager locations = connectWithLocation();

        // No Play services here; a fused fix still comes to the passive listener from another app.
        shadowOf(locations).simulateLocation(fix(LocationManager.FUSED_PROVIDER, 60.0, 3));
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 60.0002, 50));
        device.settle();
        // Nothing is reported before the timeout, so a round does not end on the first fix that
        // arrives.
        assertEquals(0, events(reported(), "Location").size());

        // No gps fix comes, so the round ends at the location timeout.
        device.advance(180);
        List<JSONObject> located = events(reported(), "Location");
        assertEquals(1, located.size());
        // When the round ends, the most accurate fix it collected, the fused one, is the one
        // reported.
        assertEquals(LocationManager.FUSED_PROVIDER, located.get(0).getJSONObject("event").getJSONObject("location").getString("provider"));
    }
}
