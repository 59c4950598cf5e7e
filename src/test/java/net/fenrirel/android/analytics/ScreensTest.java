/*
 * Drives the About, privacy policy and prominent disclosure screens under Robolectric. The About
 * text follows the analytics_on preference as it is when the activity is built. The privacy policy
 * WebView shows either a default address or the companion's policy item, loaded as HTML or as
 * plain text. The disclosure screen asks for the foreground permissions first and then for
 * background location, and it records that it was shown. The answer helper plays the system
 * permission screen by replying to the activity's pending request.
 */
package net.fenrirel.android.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The About, privacy policy and disclosure screens.
 */
public class ScreensTest extends AppTestBase {

    @Test
    public void aboutShowsTheVersionAndWhetherDataIsCollected() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView collecting = about.findViewById(R.id.collectingSensitiveData);

        assertEquals("Version 16.0.11", ((TextView) about.findViewById(R.id.versionNumber)).getText().toString());
        assertTrue(collecting.getText().toString().startsWith(about.getString(R.string.not_collecting_sensitive_data)));

        prefs().edit().putBoolean("analytics_on", true).commit();
        // A new activity is built because the text reflects the preference at setup, and the first
        // one was built before the change.
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        collecting = about.findViewById(R.id.collectingSensitiveData);
        String text = collecting.getText().toString();
        assertTrue(text.startsWith(about.getString(R.string.collecting_sensitive_data)));
        assertTrue(text.contains(about.getString(R.string.privacy_policy_link_description)));

        Spanned spanned = (Spanned) collecting.getText();
        // The first clickable span in the text is the privacy policy link, and clicking it starts
        // PrivacyPolicyActivity.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(collecting);
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a new activity on each call, so each result reflects the config the companion holds
     * at that moment.
     */
    private ShadowWebView privacyPolicy() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.privacyPolicyWebView));
    }

    @Test
    public void privacyPolicyShowsTheCompanionsTextOrElseTheDefaultAddress() throws Exception {
        // Without a connection the WebView loads the default policy address rather than data.
        assertEquals("https://www.vendor.example/text/app-privacy-policy/", privacyPolicy().getLastLoadedUrl());

        connect();
        // "#", "%" and "?" are text here, not parts of an address.
        String policy = "<html><body style=\"color:#333\">100% yours? <a href=\"#top\">Top</a></body></html>";
        // Setting the item tells any registered client; each new activity reads it again anyway.
        device.api.setItem("privacy_policy_analytics", policy);
        ShadowWebView.LoadDataWithBaseURL html = privacyPolicy().getLastLoadDataWithBaseURL();
        // The policy reaches the WebView unchanged, with its mark-up intact.
        assertEquals(policy, html.data);
        assertEquals("text/html", html.mimeType);

        device.api.setItem("privacy_policy_analytics", "Plain policy");
        // Text without HTML mark-up is loaded as plain text.
        assertEquals("text/plain", privacyPolicy().getLastLoadDataWithBaseURL().mimeType);
    }

    /**
     * Answers the pending permission request as the system's permission screen does.
     */
    private static String[] answer(Activity activity, int result) {
        // The pending permission request is the next activity started for a result; its intent
        // carries the names being asked for.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Every requested permission gets the same result, one entry per name.
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Returning the names lets a test check which permissions were asked for at that step.
        return names;
    }

    @Test
    public void disclosureAsksForegroundThenBackgroundPermissionsAndIsShownOnce() {
        ProminentInAppDisclosureActivity disclosure =
                Robolectric.buildActivity(ProminentInAppDisclosureActivity.class).setup().get();
        TextView text = disclosure.findViewById(R.id.prominent_in_app_disclosure_textview);
        assertTrue(text.getText().toString().startsWith("Data collection"));

        disclosure.findViewById(R.id.disclosure_continue).performClick();
        // The grant is also recorded with the application, so permission checks made after the
        // result agree with it.
        shadowOf(app).grantPermissions(PermissionUtil.FOREGROUND_RUNTIME_PERMISSIONS);
        assertArrayEquals(PermissionUtil.FOREGROUND_RUNTIME_PERMISSIONS, answer(disclosure, PackageManager.PERMISSION_GRANTED));
        // The activity stays open after the foreground grant because it goes on to ask for
        // background location.
        assertFalse(disclosure.isFinishing());

        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                answer(disclosure, PackageManager.PERMISSION_DENIED));
        assertTrue(disclosure.isFinishing());
        assertTrue(PermissionUtil.prominentInAppDisclosureScreenShown(app));

        // Once the disclosure has been marked as shown, a new disclosure activity finishes itself
        // during setup.
        assertTrue(Robolectric.buildActivity(ProminentInAppDisclosureActivity.class).setup().get().isFinishing());
    }

    @Test
    public void disclosureRejectClosesTheTask() {
        ProminentInAppDisclosureActivity disclosure =
                Robolectric.buildActivity(ProminentInAppDisclosureActivity.class).setup().get();

        disclosure.findViewById(R.id.disclosure_reject).performClick();
        assertTrue(disclosure.isFinishing());
        // Rejecting finishes the screen without marking the disclosure as shown.
        assertFalse(PermissionUtil.prominentInAppDisclosureScreenShown(app));
    }
}
