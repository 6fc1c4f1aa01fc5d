/*
 * Gives the renderer's GestureDetector the listener it requires; the inherited methods answer
 * every gesture with their defaults.
 */
package com.pririlix.jazzcat.steampunkdroid;

import android.view.GestureDetector;

/**
 * The renderer's gesture detector needs a listener; the double tap has its own.
 */
class GestureListener extends GestureDetector.SimpleOnGestureListener {

	private SteampunkDroidRenderer renderer;

	GestureListener(SteampunkDroidRenderer renderer) {
		this.renderer = renderer;
	}
}
