/*
 * Shows the wallpaper's preference screen.
 */
package com.pririlix.jazzcat.steampunkdroid;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings, saved in the default SharedPreferences that the wallpaper listens to.
 */
public class SteampunkDroidSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built from the settings XML, whose keys the wallpaper test looks up one by one.
		addPreferencesFromResource(R.xml.settings);
	}
}
