package jp.drarino.DrarinoCamera;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The four switches the camera and editor read from the default preferences, then the entries that
 * open the share settings and the tutorial.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order of these calls is the order on screen: the switches, then share, then info.
		addPreferencesFromResource(R.xml.pref_other);
		addPreferencesFromResource(R.xml.pref_share);
		addPreferencesFromResource(R.xml.pref_info);
	}
}
