package com.telrezo.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; each key is read by the service or the activity.
 */
public class Preferences extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
