/*
 * Answers the GestureDetector's double taps by asking the renderer to change colour.
 */
package com.pririlix.jazzcat.steampunkdroid;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A double tap moves the droid on to its next colour.
 */
class DoubleTapListener implements GestureDetector.OnDoubleTapListener {

	private SteampunkDroidRenderer renderer;

	DoubleTapListener(SteampunkDroidRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		// Returning true marks the double tap as handled.
		SteampunkDroidRenderer.cycleColor(renderer);
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		// Returning false leaves the events inside a double tap, and single taps, unhandled here.
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}
}
