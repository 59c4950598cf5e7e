/*
 * Shows a one-time disclosure screen, then steps through location permission requests before
 * closing. Foreground permissions are requested first with code 2. On Android 11 and later, that
 * answer leads to a separate background request with code 1, but only if coarse or fine location
 * was granted. Each path that completes the flow ends in doFinish(), which stores the shown flag
 * so that a later onCreate closes the screen at once. Back is blocked, and rejecting closes the
 * task.
 */
package net.fenrirel.android.analytics;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class ProminentInAppDisclosureActivity extends AppCompatActivity
{
	private static final int REQUEST_FOREGROUND_PERMISSIONS_AT_PROMINENT_IN_APP_DISCLOSURE = 2;
	private static final int REQUEST_BACKGROUND_PERMISSIONS_AT_PROMINENT_IN_APP_DISCLOSURE = 1;
	
	/**
	 * If the request call reports that all permissions are already granted, the screen ends here.
	 * Otherwise onRequestPermissionsResult carries the flow on.
	 */
	public void continueByRequestingPermissions(View view)
	{
		// Ask necessary runtime permissions.
		final boolean permissionsAlreadyGranted = PermissionUtil.requestAllRuntimePermissions(this, getApplicationContext(), REQUEST_FOREGROUND_PERMISSIONS_AT_PROMINENT_IN_APP_DISCLOSURE);
		
		if(permissionsAlreadyGranted)
		{
			// Mark this screen is shown
			doFinish();
		}
	}

	// Receiving answer from user about permissions
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		if(requestCode == REQUEST_BACKGROUND_PERMISSIONS_AT_PROMINENT_IN_APP_DISCLOSURE)
		{
			// The background answer is not checked: whether it was granted or denied, the
			// disclosure counts as shown.
			doFinish();
		}
		else if(requestCode == REQUEST_FOREGROUND_PERMISSIONS_AT_PROMINENT_IN_APP_DISCLOSURE)
		{
			// Before Android 11 no separate background request is made, so the flow ends with the
			// foreground answer.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			{
				doFinish();
			}
			else
			{
				// Request background location only after foreground location has been granted.
				String[] foregroundPermissions = new String[2]; 
				foregroundPermissions[0] = "android.permission.ACCESS_COARSE_LOCATION"; 
				foregroundPermissions[1] = "android.permission.ACCESS_FINE_LOCATION";
				
				// Background location can only be requested once coarse or fine location is held;
				// either one is enough.
				if(PermissionUtil.isPermissionGranted(getApplicationContext(), foregroundPermissions[0]) || PermissionUtil.isPermissionGranted(getApplicationContext(), foregroundPermissions[1]))
				{
					PermissionUtil.requestPermissions(this, getApplicationContext(), REQUEST_BACKGROUND_PERMISSIONS_AT_PROMINENT_IN_APP_DISCLOSURE, PermissionUtil.BACKGROUND_RUNTIME_PERMISSIONS);
				}
				else
				{
					// Foreground location not granted -> continue without asking background location.
					doFinish();
				}
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Block.
	}
	
	/**
	 * finishAffinity() closes this activity and those below it in the task that share its
	 * affinity. The shown flag is not stored, so onCreate will not skip the screen next time.
	 */
	public void rejectAndClose(View view)
	{
		finishAffinity();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		EdgeToEdge.enable(this);
		final WindowInsetsControllerCompat windowInsetsController =
				WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		// Use dark status bar icons for a light status bar.
		windowInsetsController.setAppearanceLightStatusBars(true);
		
		super.onCreate(savedInstanceState);
		
		final boolean prominentInAppDisclosureScreenShown = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(GlobalDefinitions.SP_PROMINENT_IN_APP_DISCLOSURE_SCREEN_SHOWN, false);
		
		if(prominentInAppDisclosureScreenShown)
		{
			// finish() only schedules the close, so the layout below is still set up.
			finish();
		}
		
		setContentView(R.layout.activity_prominent_in_app_disclosure);
		
    	final TextView prominentInAppDisclosureText = findViewById(R.id.prominent_in_app_disclosure_textview);
    	prominentInAppDisclosureText.setText(Html.fromHtml(getString(R.string.prominent_in_app_disclosure_text)));
    	
	}
	
	private void doFinish()
	{
		// apply() writes the flag in the background, but the in-memory preferences hold it at
		// once, so a later onCreate reads true.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(GlobalDefinitions.SP_PROMINENT_IN_APP_DISCLOSURE_SCREEN_SHOWN, true).apply();
		finish();
	}
}
