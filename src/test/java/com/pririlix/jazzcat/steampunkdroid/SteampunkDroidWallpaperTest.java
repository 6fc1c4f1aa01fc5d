/*
 * Runs the real wallpaper under Robolectric. start() makes the service and engine, then calls
 * onCreate, onSurfaceCreated, onSurfaceChanged and onDrawFrame in the order Android uses, all
 * against a recording GLStandIn. The helpers read the last frame's texture coordinate and vertex
 * buffers to find which atlas rectangles were drawn and how they were turned. Settings go into the
 * same default SharedPreferences the wallpaper reads, either before start() or while it runs.
 */
package com.pririlix.jazzcat.steampunkdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the wallpaper as Android does, with the GL stand-in for a surface, and reads what the
 * frames drew.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GLStandIn.Uploads.class)
public class SteampunkDroidWallpaperTest {

	private SharedPreferences preferences;
	private DroidSceneHost host;
	private GLStandIn gl = new GLStandIn();

	@Before
	public void setUp() {
		preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private void start(int width, int height) {
		SteampunkDroidWallpaper wallpaper = Robolectric.setupService(SteampunkDroidWallpaper.class);
		host = (DroidSceneHost) wallpaper.onCreateEngine();
		host.onCreate(host.getSurfaceHolder());
		host.onSurfaceCreated(gl.gl, null);
		host.onSurfaceChanged(gl.gl, width, height);
		host.onDrawFrame(gl.gl);
	}

	private Bitmap lastTexture() {
		List<Object[]> uploads = gl.calls("texImage2D");
		// Element 3 of a recorded texImage2D call is the uploaded Bitmap.
		return (Bitmap) uploads.get(uploads.size() - 1)[3];
	}

	private FloatBuffer lastPointer(String name) {
		List<Object[]> pointers = gl.calls(name);
		return (FloatBuffer) pointers.get(pointers.size() - 1)[4];
	}

	/** The first vertex of the last frame's first quad whose source starts at those pixels, or -1. */
	private int vertexAt(int srcX, int srcY) {
		FloatBuffer coords = lastPointer("glTexCoordPointer");
		// Steps by 6 vertices, so only each quad's first, top left corner is compared.
		for (int vertex = 0; vertex < coords.limit() / 2; vertex += 6) {
			// Does the same division as Scene.drawRotated, so equal floats mean the same source
			// corner.
			if (coords.get(vertex * 2) == srcX / (float) lastTexture().getWidth() && coords.get(vertex * 2 + 1) == srcY / (float) lastTexture().getHeight()) {
				return vertex;
			}
		}
		return -1;
	}

	private boolean drewColumn(int srcX) {
		FloatBuffer coords = lastPointer("glTexCoordPointer");
		// Checks every vertex, so a column matches at either edge of a quad.
		for (int vertex = 0; vertex < coords.limit() / 2; vertex++) {
			if (coords.get(vertex * 2) == srcX / (float) lastTexture().getWidth()) {
				return true;
			}
		}
		return false;
	}

	/** The turn of the first corner gear: the direction of its top edge, in degrees. */
	private double cornerGearDegrees() {
		int vertex = vertexAt(679, 117);
		FloatBuffer vertices = lastPointer("glVertexPointer");
		// Vertex 0 to vertex 1 is the quad's top edge, so the angle of that edge is the gear's
		// turn.
		return Math.toDegrees(Math.atan2(vertices.get(vertex * 2 + 3) - vertices.get(vertex * 2 + 1), vertices.get(vertex * 2 + 2) - vertices.get(vertex * 2)));
	}

	private void touch(int action, long eventMillis, float x, float y) {
		// Down time 0, then the event time, action, position and a meta state of 0.
		host.onTouchEvent(MotionEvent.obtain(0, eventMillis, action, x, y, 0));
	}

	@Test
	public void startsAndDrawsTheSavedColour() {
		// Saved before start, so the first full apply in onCreate reads it.
		preferences.edit().putString("background", "Purple").commit();
		start(1080, 1920);
		host.onDrawFrame(gl.gl);
		// One texture upload serves both frames.
		assertEquals(1, gl.calls("texImage2D").size());
		assertEquals(0xFF8E3CC8, lastTexture().getPixel(0, 0));
		List<Object[]> draws = gl.calls("glDrawArrays");
		// One batch draw for each of the two frames, each made of more than one whole quad.
		assertEquals(2, draws.size());
		for (Object[] draw : draws) {
			assertEquals(GL10.GL_TRIANGLES, draw[1]);
			assertTrue((Integer) draw[3] > 6 && (Integer) draw[3] % 6 == 0);
		}
	}

	@Test
	public void landscapeDrawsItsOwnLayer() {
		start(1080, 1920);
		// The left half, and the right one mirrored.
		assertTrue(vertexAt(0, 104) >= 0);
		// A flipped sprite's first corner carries its source's right edge, so the mirrored half is
		// found by its right column.
		assertTrue(vertexAt(267, 104) >= 0);
		assertEquals(-1, vertexAt(0, 105));
		// Swapping width and height makes the next frame draw the landscape layer instead.
		host.onSurfaceChanged(gl.gl, 1920, 1080);
		host.onDrawFrame(gl.gl);
		assertEquals(-1, vertexAt(0, 104));
		assertTrue(vertexAt(0, 105) >= 0);
	}

	@Test
	public void touchTurnsTheGearsAndStartsTheirEnvelopes() {
		preferences.edit().putBoolean("animate_gears", false).commit();
		start(1080, 1920);
		// Unturned, the top edge runs level.
		assertEquals(0, cornerGearDegrees(), 0.1);
		assertEquals(-1, vertexAt(170, 0));
		assertEquals(-1, vertexAt(136, 0));
		touch(MotionEvent.ACTION_DOWN, 0, 100, 500);
		host.onDrawFrame(gl.gl);
		// The gear flicker's attack shows its first frame, or its second after 50 ms.
		assertTrue(vertexAt(170, 0) >= 0 || vertexAt(136, 0) >= 0);
		// 270 px is a quarter of 1080.
		touch(MotionEvent.ACTION_MOVE, 100, 370, 500);
		touch(MotionEvent.ACTION_UP, 200, 370, 500);
		host.onDrawFrame(gl.gl);
		// A drag over a quarter of the width turns the gears a quarter.
		assertEquals(-90, cornerGearDegrees(), 0.5);

		// mWindowFlags is the Engine's private field; FLAG_NOT_TOUCHABLE being clear means touches
		// arrive.
		int flags = ReflectionHelpers.getField(host, "mWindowFlags");
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		// Only the commit runs before the next check, so the change reaches setTouchEnabled while
		// the commit notifies listeners.
		preferences.edit().putBoolean("touch_enabled", false).commit();
		flags = ReflectionHelpers.getField(host, "mWindowFlags");
		assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
	}

	@Test
	public void doubleTapMovesTheColourOnAndSavesIt() {
		preferences.edit().putBoolean("doubletap_background", true).commit();
		start(1080, 1920);
		// Runs AsyncTask work at once, so ColorChangeTask has saved the colour before the check.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		touch(MotionEvent.ACTION_DOWN, 1000, 300, 300);
		touch(MotionEvent.ACTION_UP, 1050, 300, 300);
		// The second down comes 100 ms after the first up, which is within the gesture detector's
		// double-tap time.
		touch(MotionEvent.ACTION_DOWN, 1150, 300, 300);
		touch(MotionEvent.ACTION_UP, 1200, 300, 300);
		assertEquals("Blue", preferences.getString("background", null));
		host.onDrawFrame(gl.gl);
		// The new colour needs a second upload.
		assertEquals(2, gl.calls("texImage2D").size());
		assertEquals(0xFF216EE0, lastTexture().getPixel(0, 0));
	}

	@Test
	public void changedSettingReachesTheRunningWallpaper() {
		preferences.edit().putString("film_blotches", "Filthy").commit();
		start(1080, 1920);
		assertFalse(drewColumn(1018) || drewColumn(501));
		// Committed while the wallpaper runs, so the setting must reach the renderer through a
		// change listener rather than the apply in onCreate.
		preferences.edit().putBoolean("film_effect_all", true).commit();
		host.onDrawFrame(gl.gl);
		// Scratches (column 1018) and blotches (column 501) each show by chance: with 14
		// scratch and 6 blotch slots, none showing is one chance in a million.
		assertTrue(drewColumn(1018) || drewColumn(501));
	}

	@Test
	public void lostContextUploadsTheTextureAgain() {
		start(1080, 1920);
		// A second onSurfaceCreated is a new GL context to the renderer.
		host.onSurfaceCreated(gl.gl, null);
		host.onSurfaceChanged(gl.gl, 1080, 1920);
		host.onDrawFrame(gl.gl);
		// Each context gets its own texture name and upload.
		assertEquals(2, gl.calls("glGenTextures").size());
		assertEquals(2, gl.calls("texImage2D").size());
		// Still one draw per frame.
		assertEquals(2, gl.calls("glDrawArrays").size());
	}

	@Test
	public void settingsScreenHoldsEachKeyAndReachesTheWallpaper() {
		start(1080, 1920);
		// Builds and resumes the real settings screen.
		PreferenceActivity settings = Robolectric.buildActivity(SteampunkDroidSettings.class).setup().get();
		String[] keys = {"background", "event_frequency", "film_blotches", "binary_scroll_direction", "binary_scroll_speed",
			"text_scroll_direction", "text_scroll_speed", "alien_scroll_direction", "alien_scroll_speed", "gear_speed", "fps_setting",
			"text_opposite_scrolling", "alien_opposite_scrolling", "film_effect_all", "frame_flicker_effect", "animate_gears",
			"show_gears", "gears_reverse", "touch_enabled", "doubletap_background"};
		for (String key : keys) {
			// The key is the failure message.
			assertNotNull(key, settings.findPreference(key));
		}
		((CheckBoxPreference) settings.findPreference("touch_enabled")).setChecked(false);
		assertFalse(preferences.getBoolean("touch_enabled", true));
		int flags = ReflectionHelpers.getField(host, "mWindowFlags");
		assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
	}
}
