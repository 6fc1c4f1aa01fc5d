/*
 * Gives Android a new DroidSceneHost engine each time one is asked for.
 */
package com.pririlix.jazzcat.steampunkdroid;

import android.service.wallpaper.WallpaperService;

public class SteampunkDroidWallpaper extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new DroidSceneHost(this);
	}
}
