/*
 * Runs the live wallpaper. The engine builds a SteampunkDroidRenderer, applies every setting to
 * it, and drives it from a GLSurfaceView whose GL thread draws into the wallpaper's surface.
 * onCreate must run before the other callbacks, because it makes the renderer and view they use.
 * The GL callbacks pass the surface size and each frame to the renderer, while touches and setting
 * changes reach it through the engine's callbacks.
 */
package com.pririlix.jazzcat.steampunkdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The wallpaper's engine: it runs the renderer on a GL thread that draws into the wallpaper's
 * surface, and hands it touches and setting changes.
 */
public class DroidSceneHost extends WallpaperService.Engine implements SceneHost, GLSurfaceView.Renderer, SharedPreferences.OnSharedPreferenceChangeListener {

	private Context context;
	private SharedPreferences preferences;
	private SteampunkDroidRenderer renderer;
	private WallpaperSurfaceView surfaceView;
	private int screenWidth;
	private int screenHeight;

	DroidSceneHost(SteampunkDroidWallpaper wallpaper) {
		// Engine is an inner class of WallpaperService, so its constructor needs the enclosing
		// service.
		wallpaper.super();
		context = wallpaper;
	}

	/** A GLSurfaceView that draws into the engine's surface instead of a window's. */
	private class WallpaperSurfaceView extends GLSurfaceView {

		WallpaperSurfaceView(Context context) {
			super(context);
		}

		@Override
		public SurfaceHolder getHolder() {
			// GLSurfaceView builds its GL surface from getHolder, so this makes it draw into the
			// wallpaper.
			return getSurfaceHolder();
		}

		void destroy() {
			onDetachedFromWindow();
		}
	}

	@Override
	public void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		renderer = new SteampunkDroidRenderer(context, this);
		// A null key applies every setting before setRenderer starts the GL thread.
		renderer.onPreferencesChanged(preferences, null);
		surfaceView = new WallpaperSurfaceView(context);
		surfaceView.setRenderer(this);
	}

	void onRendererCreated() {
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		renderer.onPreferencesChanged(preferences, key);
	}

	@Override
	public void setTouchEnabled(boolean enabled) {
		setTouchEventsEnabled(enabled);
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
		renderer.onTouchEvent(event);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		if (visible) {
			// The GL thread stops drawing while the wallpaper is hidden.
			surfaceView.onResume();
		} else {
			surfaceView.onPause();
		}
	}

	@Override
	public void onDestroy() {
		// Unregistered first, so that no setting change reaches a renderer whose GL thread is
		// stopping.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		surfaceView.destroy();
		super.onDestroy();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new GL context: the textures of the old one are gone.
		renderer.release();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Kept because the onDrawFrame GL callback carries no size.
		screenWidth = width;
		screenHeight = height;
		renderer.onSurfaceChanged(width, height, gl);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		renderer.onDrawFrame(gl, screenWidth, screenHeight);
	}
}
