/*
 * Gives each test a fresh app, a Device built over a push log in a per-test temporary folder, and
 * helpers that read back what the app sent. Before each test, resetApp clears the app's static
 * state and builds the Device. A test then starts UpdaterService through connect or startService,
 * each of which waits for the Device to settle, and reads the results with pushed or reported,
 * filtered by ofType, events or eventTypes.
 */
package net.fenrirel.android.analytics;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import net.fenrirel.device.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app on the device stand-in with the companion stand-ins, from the start's config items.
 * The app keeps singletons in static fields, which outlive a test under Robolectric; they are
 * cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so push.log starts out
     * absent.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    protected Application app;
    protected Device device;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Points Utils at this test's application rather than one left over from an earlier test.
        Utils.mCtx = app;
        UpdaterService.mSafeMoveApi = null;
        BatteryMonitor.chargerPlugged = -1;
        BatteryMonitor.sBatteryTechnology = "";
        // getDeclaredField throws if a class has no field named mInstance, which fails the test at
        // setup. The null target in set requires the field to be static, and setAccessible allows
        // the write whatever the field's access modifier.
        for (Class<?> singleton : new Class<?>[] {PhoneLocator.class, SafeMoveAnalyticsSensors.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Properties items = new Properties();
        // The path is resolved against the working directory the tests run in, and
        // try-with-resources closes the stream after loading.
        try (InputStream in = new FileInputStream("stubs/companion.properties")) {
            items.load(in);
        }
        // The Device writes to the same push.log that pushed reads.
        device = new Device(new File(temp.getRoot(), "push.log"), items);
    }

    /**
     * Starts UpdaterService as the settings screen does and lets it connect to the companion.
     */
    protected UpdaterService connect() {
        // The intent carries no action, unlike the ones built by startService.
        device.start(new Intent(app, UpdaterService.class));
        device.settle();
        return device.service();
    }

    protected void startService(String action) {
        // setClass keeps the given action but sends the intent to UpdaterService.
        device.start(new Intent(action).setClass(app, UpdaterService.class));
        device.settle();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected List<JSONObject> pushed() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        File log = new File(temp.getRoot(), "push.log");
        // An absent log gives an empty list; otherwise each line must be one JSON object.
        if (log.exists())
            for (String line : Files.readAllLines(log.toPath()))
                messages.add(new JSONObject(line));
        return messages;
    }

    /**
     * Every message in the report files; a file is a series of gzip members, one a message.
     */
    protected List<JSONObject> reported() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        // listFiles gives null when the directory does not exist, which yields an empty list.
        File[] files = new File(app.getFilesDir(), "analytics").listFiles();
        if (files != null)
            for (File file : files)
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))))) {
                    String line;
                    while ((line = reader.readLine()) != null)
                        messages.add(new JSONObject(line));
                }
        return messages;
    }

    protected static List<JSONObject> ofType(List<JSONObject> messages, String type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : messages)
            if (type.equals(message.optString("type")))
                found.add(message);
        return found;
    }

    /**
     * The data of the event messages of one event type.
     */
    protected static List<JSONObject> events(List<JSONObject> messages, String eventType) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : messages)
            if (eventType.equals(message.getJSONObject("data").optString("eventtype")))
                found.add(message.getJSONObject("data"));
        return found;
    }

    protected static List<String> eventTypes(List<JSONObject> messages) throws Exception {
        List<String> types = new ArrayList<>();
        for (JSONObject message : messages)
            types.add(message.getJSONObject("data").optString("eventtype"));
        return types;
    }
}
