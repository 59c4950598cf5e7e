package net.fenrirel.device;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;

import net.fenrirel.upload.UploadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric as the device would, with the companion app and the
 * upload server being the stand-ins in stubs/. Run it by name, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        File out = new File("target/start").getAbsoluteFile();
        out.mkdirs();
        File pushLog = new File(out, "push.log");
        pushLog.delete();
        UploadServer server = new UploadServer(new File(out, "uploads"));
        Properties items = new Properties();
        try (InputStream in = new FileInputStream("stubs/companion.properties")) {
            items.load(in);
        }
        items.setProperty("report_upload_url", server.getUrl());
        Device device = new Device(pushLog, items);

        Intent launcher = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
        Activity settings = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        device.settle();

        // The first interval report only sets the baseline; the second is written and pushed.
        int interval = Integer.parseInt(items.getProperty("report_interval"));
        device.advance(interval);
        device.advance(interval);

        System.out.println("Settings screen:");
        print(settings);
        // The app's files live in a folder that Robolectric removes at the end, so they are copied.
        File reports = new File(out, "reports");
        reports.mkdirs();
        for (File old : reports.listFiles())
            old.delete();
        for (File file : new File(device.app.getFilesDir(), "analytics").listFiles())
            Files.copy(file.toPath(), new File(reports, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Report files (gzip), copied to " + reports + ": " + Arrays.toString(reports.list()));
        System.out.println("Uploads go to " + server.getUrl() + " and are kept in " + new File(out, "uploads"));
        System.out.println("Pushed messages (" + pushLog + "):");
        if (pushLog.exists())
            Files.readAllLines(pushLog.toPath()).forEach(line -> System.out.println("  " + line));
        server.stop();
    }

    /**
     * The preferences with their states when the settings are shown, else the visible texts.
     */
    private static void print(Activity activity) {
        Fragment shown = activity.getFragmentManager().findFragmentById(android.R.id.content);
        if (shown instanceof PreferenceFragment) {
            PreferenceScreen screen = ((PreferenceFragment) shown).getPreferenceScreen();
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference preference = screen.getPreference(i);
                String state = preference instanceof TwoStatePreference
                        ? (((TwoStatePreference) preference).isChecked() ? " [on]" : " [off]") : "";
                System.out.println("  " + preference.getTitle() + state + (preference.isEnabled() ? "" : " (greyed out)"));
            }
        } else {
            printTexts(shown.getView());
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
