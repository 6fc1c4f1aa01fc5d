/*
 * Writes the renderer's current colour into the default SharedPreferences on an AsyncTask worker
 * thread.
 */
package com.pririlix.jazzcat.steampunkdroid;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

/**
 * Saves the renderer's new colour as its "background" setting, so that it stays after a restart.
 */
class ColorChangeTask extends AsyncTask<Void, Void, Void> {

	private SteampunkDroidRenderer renderer;

	ColorChangeTask(SteampunkDroidRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Reads renderer.color when the task runs, not when it was made.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		// The setting's values are the names with only the first letter upper case, e.g. "Green".
		String name = renderer.color.name();
		String value = name.charAt(0) + name.substring(1).toLowerCase();
		// commit waits for the write to finish, and running it on the task's thread keeps that
		// wait off the caller.
		PreferenceManager.getDefaultSharedPreferences(renderer.context).edit().putString("background", value).commit();
		return null;
	}
}
