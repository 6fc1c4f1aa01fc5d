/*
 * Declares the calls a host makes on a renderer: release on a new context, the surface size,
 * setting changes, touches, and one call per frame.
 */
package com.pririlix.a;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

/**
 * What a host calls on a scene's renderer: the GL surface's life and the user's input.
 */
public interface SceneRenderer {

	/** The GL context is new or gone, so every texture must be loaded again. */
	void release();

	/**
	 * Gives the surface's new size in pixels.
	 */
	void onSurfaceChanged(int screenWidth, int screenHeight, GL10 gl);

	/** key is null when every setting is applied at once. */
	void onPreferencesChanged(SharedPreferences preferences, String key);

	void onTouchEvent(MotionEvent motionEvent);

	void onDrawFrame(GL10 gl, int screenWidth, int screenHeight);
}
