/*
 * Checks what SettingsActivity shows depending on whether the companion service can be bound and
 * on its config items. Tests that need a connection use launch, which builds the activity as the
 * launcher would and settles before returning. The helper shown returns the fragment placed in the
 * content view. The cases cover the not-connected text with the disclosure and UpdaterService
 * starts, the two switches and a stored change, switches greyed out by config, the hidden-switch
 * explanation with its privacy link, and the About menu.
 */
package net.fenrirel.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTestBase {

    /**
     * Starts the activity with the launcher's main intent, then settles so the connection and
     * config are in place before the caller inspects the fragment.
     */
    private SettingsActivity launch() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        device.settle();
        return activity;
    }

    private static Fragment shown(SettingsActivity activity) {
        // The settings screen puts its fragment into the activity's content view, so that is where
        // the tests look for it.
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void notConnectedShowsTheNotConnectedTextStartsTheServiceAndTheDisclosure() {
        // Making the bind action unbindable keeps the activity in its not-connected state.
        shadowOf(app).declareActionUnbindable("safemove.intent.action.bindToApi");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertEquals(ProminentInAppDisclosureActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(UpdaterService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        TextView details = activity.findViewById(R.id.detailsText);
        assertEquals(activity.getString(R.string.not_connected), details.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.privacy_policy_title).getVisibility());
    }

    @Test
    public void connectedShowsTheSwitchesAndRemembersTheUsersChange() {
        // Marking the disclosure as already shown keeps the activity from starting it, which is
        // what the first assert relies on.
        prefs().edit().putBoolean(GlobalDefinitions.SP_PROMINENT_IN_APP_DISCLOSURE_SCREEN_SHOWN, true).commit();
        SettingsActivity activity = launch();

        assertTrue(shadowOf(app).getNextStartedActivity() == null);
        PreferenceFragment settings = (PreferenceFragment) shown(activity);
        TwoStatePreference analytics = (TwoStatePreference) settings.findPreference("analytics_on");
        TwoStatePreference location = (TwoStatePreference) settings.findPreference("location_on");
        // With no config items restricting them, both switches are checked and enabled.
        assertTrue(analytics.isChecked() && analytics.isEnabled());
        assertTrue(location.isChecked() && location.isEnabled());

        settings.findPreference("privacy_policy").getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference("privacy_policy"));
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A switch calls the change listener, then stores its new value.
        if (analytics.getOnPreferenceChangeListener().onPreferenceChange(analytics, false))
            analytics.setChecked(false);
        // A change made through the analytics switch sets only its own user-changed flag; the
        // location flag stays absent.
        assertTrue(prefs().getBoolean(GlobalDefinitions.SP_USER_CHANGED_ONOFF, false));
        assertFalse(prefs().getBoolean("analytics_on", true));
        assertFalse(prefs().contains(GlobalDefinitions.SP_USER_CHANGED_LOCATION_ONOFF));
    }

    @Test
    public void configWithoutUserControlGreysTheSwitchesOut() throws Exception {
        // The items are set before launch so the fragment is built with user control already taken
        // away.
        device.api.setItem("disable_user_control_analytics", "true");
        device.api.setItem("disable_user_control_analytics_location", "true");
        SettingsActivity activity = launch();

        PreferenceFragment settings = (PreferenceFragment) shown(activity);
        assertFalse(settings.findPreference("analytics_on").isEnabled());
        assertFalse(settings.findPreference("location_on").isEnabled());
    }

    @Test
    public void hiddenSwitchShowsTheExplanationAndThePrivacyPolicyLink() throws Exception {
        device.api.setItem("analytics_setting_hide", "true");
        SettingsActivity activity = launch();

        View content = shown(activity).getView();
        assertEquals(activity.getString(R.string.setting_onoff_hidden),
                ((TextView) content.findViewById(R.id.detailsText)).getText().toString());
        View link = content.findViewById(R.id.privacy_policy_title);
        assertEquals(View.VISIBLE, link.getVisibility());
        // Earlier starts, such as the disclosure, are cleared so the assert sees only what the
        // link click starts.
        shadowOf(app).clearNextStartedActivities();
        link.performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutMenuOpensTheAboutScreen() {
        SettingsActivity activity = launch();
        // Cleared so that starts made while launching can't be mistaken for the menu's result.
        shadowOf(app).clearNextStartedActivities();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
        assertEquals(AboutActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
