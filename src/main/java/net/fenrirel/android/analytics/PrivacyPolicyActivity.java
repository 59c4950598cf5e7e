package net.fenrirel.android.analytics;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.webkit.WebView;

public class PrivacyPolicyActivity extends Activity
{    
	private static final String DEFAULT_PRIVACY_POLICY_URL = "https://www.vendor.example/text/app-privacy-policy/";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_privacy_policy);
		getActionBar().setTitle(getString(R.string.privacy_policy_title));
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		// Load the privacy policy from the remote configuration if available.
		String privacyPolicyContent = null;
		// The remote text is read only while the updater service holds an API instance; otherwise
		// the fixed URL below is used.
		if(UpdaterService.mSafeMoveApi!=null) privacyPolicyContent = UpdaterService.mSafeMoveApi.itemString("privacy_policy_analytics", null);
		final WebView webView = findViewById(R.id.privacyPolicyWebView);
		if(privacyPolicyContent!=null)
		{
			// Content holding an "<html" tag is rendered as markup; anything else is shown as
			// plain text. Unlike loadData, this takes the text as it is, so "#", "%" and "?" stay.
			if(privacyPolicyContent.contains("<html")) webView.loadDataWithBaseURL(null, privacyPolicyContent, "text/html", "UTF-8", null);
			else webView.loadDataWithBaseURL(null, privacyPolicyContent, "text/plain", "UTF-8", null);
		}
		else
		{
			// Fall back to the default privacy policy URL.
			webView.loadUrl(DEFAULT_PRIVACY_POLICY_URL);
		}
	}
}
