/*
 * Shows one of two fragments in the content area, picked from two shared-preference flags: a
 * preference fragment with the analytics, location and privacy policy entries, or a fallback
 * fragment. onCreate may first open a disclosure activity, then installs a system-bar insets
 * listener, builds both fragments, runs updateScreen to pick one and starts UpdaterService. While
 * resumed, the activity listens to the default shared preferences; each change refreshes the
 * fallback fragment's text and reruns the choice. Both fragments keep the last insets they were
 * given, so padding sent before their view exists is applied in onViewCreated.
 */
package net.fenrirel.android.analytics;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * Settings screen: shows the general preferences when SafeMove is connected and the on/off switch is not
 * hidden, otherwise the NoSafeMove content.
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private GeneralPreferenceFragment mGeneralFragment = null;
    private NoSafeMoveFragment mNoSafeMove = null;
    /**
     * Last system bar insets seen by the root listener; stays null until the first insets
     * dispatch, and until then neither fragment gets padding.
     */
    private Insets mInsets = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Multi-pane is reported only when isXLargeTablet finds an extra-large screen size.
        return isXLargeTablet(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // The mask keeps only the size bits of screenLayout, and the size constants rise from
        // small to extra-large, so the comparison is true for extra-large and any larger size
        // value.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // startActivity returns at once and onCreate carries on, so the settings screen is still
        // built beneath the disclosure activity.
        if(!PermissionUtil.prominentInAppDisclosureScreenShown(getApplicationContext())) {
            Intent intent = new Intent(getApplicationContext(), ProminentInAppDisclosureActivity.class);
            startActivity(intent);
        }

        setContentView(R.layout.activity_settings);

        // Pass the system bar insets to the fragments so they can pad their views
        final View settingsActivityRootView = findViewById(R.id.settings_activity_root);
        // Runs on each insets dispatch: it stores the insets for fragments shown later, pushes
        // them to any fragment already built, and returns them unconsumed so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(settingsActivityRootView, (view, windowInsets) -> {
            Insets insets =
                    windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // save insets so fragments shown later get the current insets
            mInsets = insets;
            if(mGeneralFragment != null) {
                mGeneralFragment.setWindowInsets(insets);
            }
            if(mNoSafeMove != null) {
                mNoSafeMove.setWindowInsets(mInsets);
            }
            return windowInsets;
        });

        // Both fields are null on a fresh activity, so these checks create each fragment once per
        // instance before updateScreen needs them.
        if (mGeneralFragment == null)
            mGeneralFragment = new GeneralPreferenceFragment();

        if (mNoSafeMove == null) {
            mNoSafeMove = new NoSafeMoveFragment();
        }
        // onResume calls updateScreen again, so the fragment chosen here is chosen again right
        // after creation.
        updateScreen();

        Intent safeMoveIntent =
                new Intent(this, UpdaterService.class);
        // The service intent has no action, unlike the battery-check request the screen receiver
        // sends, and it is started each time the activity is created.
        Utils.startService(getApplicationContext(), safeMoveIntent);
    }

    /**
     * Rebuilds the content choice from the current flags. For example, connected true and hide
     * false shows the general fragment, while connected false (whatever the hide flag) or hide
     * true shows the fallback.
     */
    private void updateScreen() {
        // A new fragment is made on each call, so its isAdded check below sees an unattached
        // instance and the replace transaction is committed.
        mGeneralFragment = new GeneralPreferenceFragment();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // General preferences only when SafeMove is connected and the on/off switch is not hidden
        if (sharedPref.getBoolean(GlobalDefinitions.SP_SAFEMOVE_CONNECTED, false) && !sharedPref.getBoolean(GlobalDefinitions.SP_HIDE_ANALYTICS_ONOFF, false)) {
            if (mGeneralFragment != null) {
                if (mGeneralFragment.isAdded() == false)
                    getFragmentManager().beginTransaction()
                            .replace(android.R.id.content, mGeneralFragment).commit();
                // The new fragment missed earlier insets dispatches, so the stored insets are
                // handed over here; if its view does not exist yet, onViewCreated applies them.
                if(mInsets != null) {
                    mGeneralFragment.setWindowInsets(mInsets);
                }
            }
        } else {
            if (mNoSafeMove != null) {
                if (mGeneralFragment.isAdded() == false)
                    getFragmentManager().beginTransaction()
                            .replace(android.R.id.content, mNoSafeMove).commit();
                if(mInsets != null) {
                    // Gives the fallback fragment the stored insets in case it was added after the
                    // last dispatch.
                    mNoSafeMove.setWindowInsets(mInsets);
                }

            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause; changes made while paused
        // are covered by the updateScreen call that follows.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .registerOnSharedPreferenceChangeListener(this);
        updateScreen();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // Unregistering before super.onPause mirrors the registration in onResume, so no change
        // callback reaches a paused activity.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these two fragment class names may be launched by name through this activity; the
        // fallback fragment is not in the list and is only added directly by updateScreen.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * This fragment shows the analytics, location and privacy policy preferences.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener
    {
            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // The findPreference null checks below let the resource leave out any of the three
                // keys.
                addPreferencesFromResource(R.xml.pref_general);
                
                Preference pref = findPreference("analytics_on");
                if(pref != null) {
                    // Grey out the switch if changing it is disabled
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getPreferenceScreen().getContext());
                    // The flag defaults to false, so the switch stays enabled unless the flag is
                    // stored as true.
                    boolean disable = sp.getBoolean(GlobalDefinitions.SP_DISABLE_ANALYTICS_ONOFF, false);
                    pref.setEnabled(!disable);
                    // The change listener always returns true, so the switch's new value is always
                    // saved.
                    pref.setOnPreferenceChangeListener(this);
                }

                pref = findPreference("location_on");
                if(pref != null) {
                    // Grey out the switch if changing it is disabled
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getPreferenceScreen().getContext());
                    boolean disable = sp.getBoolean("disableLocationOnOff", false);
                    pref.setEnabled(!disable);

                    pref.setOnPreferenceChangeListener(this);
                }

                pref = findPreference("privacy_policy");
                if(pref != null) {
                    // Returning true marks the click as handled after the privacy policy activity
                    // is started.
                    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), PrivacyPolicyActivity.class);
                            getActivity().startActivity(intent);
                            return true;
                        }
                    });
                }
        }

        /**
         * Accepts every change and only records, once per key, that the user changed it. The
         * marker is written only while absent, so the first toggle stores true and later toggles
         * leave it alone. Keys are matched with contains, so any key containing "analytics_on"
         * counts for the analytics marker.
         */
        public boolean onPreferenceChange(Preference p, Object newValue) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(p.getContext());

            // Remember that the user changed the setting themselves
            if(p.getKey().contains("analytics_on") && !sharedPrefs.contains(GlobalDefinitions.SP_USER_CHANGED_ONOFF)) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean(GlobalDefinitions.SP_USER_CHANGED_ONOFF, true);
                editor.apply();
            } else if(p.getKey().contains("location_on") && !sharedPrefs.contains("userChangedLocationOnOff")) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("userChangedLocationOnOff", true);
                editor.apply();
            }

            return true;
        }

        private Insets mInsets = null;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            if(mInsets != null) {
                view.setPadding(mInsets.left, mInsets.top, mInsets.right, mInsets.bottom);
            }
        }

        /**
         * Applies the insets as padding at once if the view exists; otherwise the stored value is
         * used by onViewCreated. Callers pass non-null insets, since the padding line reads all
         * four sides.
         */
        private void setWindowInsets(Insets insets) {
            // save insets so they are applied when the view is created later
            mInsets = insets;

            View view = getView();
            if(view != null) {
                view.setPadding(mInsets.left, mInsets.top, mInsets.right, mInsets.bottom);
            }
        }
    }

    /**
     * Plain fragment shown instead of the general preferences; its layout keeps its default text
     * unless configChange finds the connected and hidden flags both set.
     */
    public static class NoSafeMoveFragment
            extends Fragment
    {
        View mView = null;
        Context mContext = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            super.onCreateView(inflater, container, savedInstanceState);

            // Inflated without attaching, since the fragment manager adds the returned view to the
            // container itself.
            mView = inflater.inflate(R.layout.layout, container, false);

            mContext = container.getContext();
            // configChange runs only after mView and mContext are set, because it looks up views
            // inside mView.
            configChange();

            return mView;
        }

        private Insets mInsets = null;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            if(mInsets != null) {
                view.setPadding(mInsets.left, mInsets.top, mInsets.right, mInsets.bottom);
            }
        }

        private void setWindowInsets(Insets insets) {
            // save insets so they are applied when the view is created later
            mInsets = insets;

            View view = getView();
            if(view != null) {
                view.setPadding(mInsets.left, mInsets.top, mInsets.right, mInsets.bottom);
            }
        }

        /**
         * Does nothing until onCreateView has set mContext. It changes views only when both flags
         * are true, setting the hidden-switch text and showing the privacy policy link with its
         * dividers.
         */
        public void configChange() {
            if(mContext != null) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                // When the on/off switch is hidden, explain that and show the privacy policy link
                if (sp.getBoolean(GlobalDefinitions.SP_SAFEMOVE_CONNECTED, false) &&
                        sp.getBoolean(GlobalDefinitions.SP_HIDE_ANALYTICS_ONOFF, false)) {
                    TextView details = mView.findViewById(R.id.detailsText);
                    TextView ppTitle = mView.findViewById(R.id.privacy_policy_title);
                    View pptd = mView.findViewById(R.id.privacy_policy_divider_top);
                    View ppbd = mView.findViewById(R.id.privacy_policy_divider_bottom);

                    if (details != null) {
                        details.setText(R.string.setting_onoff_hidden);
                    }
                    // All three views must exist; if any is missing, the link and dividers keep
                    // their state from the layout.
                    if (ppTitle != null && pptd != null && ppbd != null) {
                        pptd.setVisibility(View.VISIBLE);
                        ppbd.setVisibility(View.VISIBLE);

                        ppTitle.setVisibility(View.VISIBLE);
                        ppTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(mContext.getApplicationContext(), PrivacyPolicyActivity.class);
                                getActivity().startActivity(intent);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Called for any changed key: the fallback text is refreshed first, so it is up to date before
     * updateScreen may show that fragment.
     */
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        mNoSafeMove.configChange();

        updateScreen();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Only the about item is handled here; any other item goes to the default handling, which
        // returns its own result.
        if (id == R.id.about) {
            Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(intent);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.safemove_menu, menu);

        // Returning true lets the inflated menu be displayed.
        return true;
    }
}
