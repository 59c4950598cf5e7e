package net.fenrirel.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void notConnectedShowsTheNotConnectedText() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        ShadowLooper.idleMainLooper();

        TextView details = activity.findViewById(R.id.detailsText);
        assertNotNull(details);
        assertEquals(activity.getString(R.string.not_connected), details.getText().toString());
    }
}
