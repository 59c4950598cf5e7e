/*
 * Shows the about screen: the installed version name and a sentence saying whether analytics
 * collection is on, followed by an inline link to the privacy policy screen. onCreate sets up the
 * action bar and the version text, then builds the collection sentence. onResume builds that
 * sentence again, so a change to the "analytics_on" preference made on another screen shows when
 * the user comes back.
 */
package net.fenrirel.android.analytics;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends Activity {
    
    /**
     * Reads the "analytics_on" key from the default shared preferences; a missing key counts as
     * off.
     */
    private boolean isCollectingSensitiveData() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        if (sp.getBoolean("analytics_on", false)) {
            return true;
        }
        
        return false;
    }
    
    private void updateCollectingState() {
        TextView txtCollectingState = findViewById(R.id.collectingSensitiveData);
        
        // The span covers the whole link text, so a tap anywhere on it opens the privacy policy
        // screen.
        SpannableString privacyPolicyString = new SpannableString(getString(R.string.privacy_policy_link_description));
        privacyPolicyString.setSpan(new ClickableSpan() {
            
            @Override
            public void onClick(View widget) {
                // The intent is built from the application context but started from the view's
                // context.
                Intent pp = new Intent(widget.getContext().getApplicationContext(), PrivacyPolicyActivity.class);
                widget.getContext().startActivity(pp);
            }
        }, 0, privacyPolicyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        
        if (isCollectingSensitiveData()) {
            builder.append(getString(R.string.collecting_sensitive_data));
        } else {
            builder.append(getString(R.string.not_collecting_sensitive_data));
        }
        builder.append(" (");
        builder.append(privacyPolicyString);
        builder.append(").");
        
        txtCollectingState.setText(builder);
        // Without LinkMovementMethod the ClickableSpan is drawn but does not react to taps.
        txtCollectingState.setMovementMethod(LinkMovementMethod.getInstance());
        
    }
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getActionBar().setTitle(getString(R.string.about_title));
        getActionBar().setDisplayShowTitleEnabled(true);
        // A transparent drawable stands in for the action bar icon, leaving only the title
        // visible.
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(android.R.color.transparent));
        getActionBar().setIcon(colorDrawable);
        
        // Stays empty if the package lookup fails, so the version line is still formatted, just
        // with an empty value.
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView txtVersion = findViewById(R.id.versionNumber);
        txtVersion.setText(String.format(getString(R.string.version_number), version));
        
        updateCollectingState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateCollectingState();
    }
    
    
}
