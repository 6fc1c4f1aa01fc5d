/*
 * Draws an animated OpenGL ES 1.x droid scene with rotating gears, tilting dials, scrolling edge
 * strips and optional film scratches, blotches and flicker, and reacts to touch and preference
 * changes. onSurfaceChanged builds the one Scene's sprites and frame sequences when the scene list
 * is empty, loads the texture for the current color and sets up a pixel-space projection.
 * onDrawFrame then queues every sprite into renderBatch, flushes it and sleeps to hold the frame
 * rate near fps. Touches and randomly scheduled events drive Envelope states that set dial tilt,
 * part shift and gear flicker. A color change clears ready and sets reloadRequested, so the next
 * onDrawFrame rebuilds everything through onSurfaceChanged.
 */
package com.pririlix.jazzcat.steampunkdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLU;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.pririlix.a.Alignment;
import com.pririlix.a.Camera;
import com.pririlix.a.Envelope;
import com.pririlix.a.EnvelopeState;
import com.pririlix.a.FrameSequence;
import com.pririlix.a.Logger;
import com.pririlix.a.RenderBatch;
import com.pririlix.a.Scene;
import com.pririlix.a.SceneLoadException;
import com.pririlix.a.SceneRenderer;
import com.pririlix.a.ScaleMode;
import com.pririlix.a.ScrollDirection;
import com.pririlix.a.Sprite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public final class SteampunkDroidRenderer implements SceneRenderer {

	
	// ################### FIELDS ###################
	
	// Base bundles
	private ArrayList<Scene> scenes = new ArrayList<Scene>();
	/**
	 * Time origin for every scroll, frame sequence and cycle; elapsedMillis is measured from it.
	 */
	private long startMillis = System.currentTimeMillis();
	/**
	 * When false, onDrawFrame calls reloadTextures and draws nothing that frame, so a failed load
	 * is retried on the next frame.
	 */
	private boolean texturesLoaded = false;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Only when true are touch events passed to gestureDetector, so double taps are ignored
	 * otherwise.
	 */
	private boolean doubleTapBackground = false;
	private Camera camera = new Camera();
	private int fps = 24;
	/**
	 * Sleep target per frame, by integer division: 24 fps gives 41 ms, not 41.67.
	 */
	private long frameIntervalMillis = 1000/fps;
	/**
	 * Set when the color changes; release drops the scenes only when this is set, which makes
	 * onSurfaceChanged rebuild them with the new color's texture.
	 */
	private boolean needsReload = false;
	private boolean touchEnabled = true;
	private RenderBatch renderBatch = new RenderBatch();
	private Random random = new Random();
	private boolean isLandscape;
	/**
	 * Package-private so the static cycleColor can step it; applyColor maps it to colorIndex.
	 */
	DroidColor color = DroidColor.GREEN;
	/**
	 * Period of the cycle computed just before the main layer is drawn.
	 */
	private int cycleLengthMillis = 9000;
	Context context;
	private SceneHost host;
	private Logger logger;
	/**
	 * Indexed by colorIndex, so the order here must match the 0 to 5 mapping in applyColor.
	 */
	private static int[] droidDrawables = {
		R.drawable.droid_green,
		R.drawable.droid_blue,
		R.drawable.droid_red,
		R.drawable.droid_purple,
		R.drawable.droid_amber,
		R.drawable.droid_gray,
	};
	
	
	// Touch handling
	private boolean touchDown;
	/**
	 * Position of the last ACTION_DOWN; drags are measured from it.
	 */
	private float touchStartX = 1.0f;
	private float touchStartY = 1.0f;
	/**
	 * Gear rotation in degrees set while dragging, kept in [0, 360) by wrapDegrees.
	 */
	private float dragAngle;
	/**
	 * dragAngle saved at ACTION_UP, so the next drag starts from where the last one ended.
	 */
	private float releaseAngle;


	// Animation fields
	private Scene scene;
	/**
	 * Scratch values shared by several draw steps in one frame; each step overwrites them before
	 * reading.
	 */
	private float cycleTime;
	private float cycleProgress;
	private long frameTimeMillis;
	private float elapsedMillis;
	private int backgroundIndex;
	/**
	 * Each index is the sprite's position in the order onSurfaceChanged calls addSprite; changing
	 * that order means changing these values too.
	 */
	private int mainLayerIndex;
	private int wheelSpriteIndex;
	private int gearSpriteBase;
	private int smallGearSpriteIndex;
	private int edgeFillSpriteIndex;
	private int edgeSpriteIndex;
	private int scratchSpriteIndex;
	private int dialSpriteIndex;
	private int lowerDialSpriteIndex;
	private int pipeSpriteIndex;
	private int binaryTextSpriteIndex;
	private int cornerGearSpriteIndex;
	private int landscapeLayerIndex;
	private int mainLayerRightIndex;
	
	// Effect fields
	private long frameEndMillis;
	/**
	 * Time spent drawing the last frame, subtracted from frameIntervalMillis to get the sleep.
	 */
	private long frameWorkMillis;
	private float scratchX;
	/**
	 * First of six consecutive digit sprites used by sequences 0 and 1.
	 */
	private int binaryDigitBase;
	/**
	 * First of six consecutive flicker sprites used by sequences 2, 3 and 4.
	 */
	private int flickerSpriteBase;
	/**
	 * 14 slots, enough for the largest scratchCount ("Filthy").
	 */
	private long[] scratchEndMillis = new long[14];
	/**
	 * Per scratch slot: [0] lifetime in ms, [1] start x, [2] end x, [3] visible flag (0 or 1).
	 */
	private int[][] scratchEvents = new int[14][4];
	private int blotchSpriteBase;
	/**
	 * Per blotch slot: [0] sprite index, [1] x, [2] y, [3] angle in degrees, [4] visible flag; the
	 * "Filthy" setting uses 6 of the 7 rows.
	 */
	private int[][] blotchEvents = new int[7][5];
	private int blotchCount = 3;
	private int scratchCount = 7;
	/**
	 * -1 makes the first frame a flicker trigger.
	 */
	private long nextFlickerMillis = -1;
	/**
	 * Preference value; onDrawFrame copies it into filmEffectOn at the start of each frame.
	 */
	private boolean filmEffect = false;
	private boolean frameFlicker = true;
	/**
	 * Brightness multiplier applied to the whole frame, between 0.82 and 1.0 while flicker is on.
	 */
	private float flickerAlpha = 1.0f;
	/**
	 * True for at most one frame in every 41 ms; it also re-rolls the blotches.
	 */
	private boolean flickerTrigger = false;
	private boolean filmEffectOn = true;
	
	// Settings
	private boolean animateGears = true;
	/**
	 * Milliseconds for one full turn of the corner gears.
	 */
	private int gearSpeedMillis = 10000;
	private boolean gearsReverse = false;
	private boolean showGears = true;
	private BounceInterpolator bounceInterpolator = new BounceInterpolator();
	private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
	private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(1.5f);
	private Envelope gearFlickerEnvelope = new Envelope(400, 800, 500);
	private Envelope dialEnvelope = new Envelope(400, 800, 500);
	private Envelope alienEnvelope = new Envelope(700, 50, 300);
	private Envelope idleEnvelope = new Envelope(200, 0, 200);
	/**
	 * 0 selects idleEnvelope (a bounce shift), any other value selects alienEnvelope (a shake with
	 * dial tilt).
	 */
	private int eventIndex = 0;
	private boolean eventsEnabled = true;
	/**
	 * The next event starts at the end of the current one plus attackDelayMin plus a random 0 to
	 * attackDelayRange-1 ms; the spike fields work the same way.
	 */
	private int attackDelayMin = 8000;
	private int attackDelayRange = 15000;
	private int spikeDelayMin = 6000;
	private int spikeDelayRange = 13000;
	/**
	 * -1 means nothing is scheduled; touch states reset both fields to it.
	 */
	private long nextSpikeMillis = -1;
	private long nextAttackMillis = -1;
	/**
	 * When true, the next due check starts an event at once instead of scheduling one later.
	 * Starting true makes an event begin on the first idle frame.
	 */
	private boolean attackPending = true;
	
	/**
	 * Scroll settings read by onDrawFrame; the *Opposite flags make the mirrored strip scroll the
	 * other way.
	 */
	private ScrollDirection alienScroll = ScrollDirection.UP;
	private boolean alienOpposite = true;
	private int alienScrollMillis = 5000;
	private ScrollDirection textScroll = ScrollDirection.LEFT;
	private boolean textOpposite = true;
	private int textScrollMillis = 5000;
	private ScrollDirection binaryScroll = ScrollDirection.RIGHT;
	private int binaryScrollMillis = 5000;
	
	/**
	 * Envelopes that follow touch state, filled in the constructor.
	 */
	private List<Envelope> envelopes = new ArrayList<Envelope>();
	private boolean scrollEnabled = true;
	private long lastReleaseMillis = 0;
	/**
	 * Wheel rotation period; a third of it (1000 ms) while a finger is down.
	 */
	private int idlePeriodMillis = 3000;
	private int colorIndex = 0;
	/**
	 * Set by applyColor(false); it makes onDrawFrame rebuild the scene, and cycleColor ignores
	 * taps while it is set.
	 */
	boolean reloadRequested;

	private GestureDetector gestureDetector;
	
	/**
	 * The host must be a DroidSceneHost, or the cast below throws ClassCastException.
	 */
	public SteampunkDroidRenderer(Context context, SceneHost host) {
		this.context = context;
		this.host = host;
		logger = new Logger("SteampunkDroidRendererDelegate");
		// Only the dial and gear flicker envelopes react to touch. The alien and idle envelopes are
		// started by scheduled events.
		envelopes.add(gearFlickerEnvelope);
		envelopes.add(dialEnvelope);
		((DroidSceneHost) this.host).onRendererCreated();
		// Both listeners get this renderer so gestures can act on it, for instance through
		// cycleColor.
		gestureDetector = new GestureDetector(new GestureListener(this));
		gestureDetector.setOnDoubleTapListener(new DoubleTapListener(this));
	}
	
	
	/** Implementation **/
	
	private static float wrapDegrees(float v) {
		// Wraps any angle into [0, 360) using floor, so negatives work too: -30 gives -30 - (-1 *
		// 360) = 330, and 370 gives 10.
		return (float) (v - Math.floor(v / 360.0) * 360.0);
	}
	
	/**
	 * Sets the flag first and clears it on any SceneLoadException, so a single failing scene makes
	 * onDrawFrame try again next frame. Loaded scenes are refreshed, unloaded ones get their
	 * textures restored.
	 */
	private synchronized void reloadTextures(GL10 gl) {
		texturesLoaded = true;
		Iterator<Scene> iterator = scenes.iterator();
		while (iterator.hasNext()) {
			Scene otherScene = iterator.next();
			try {
				if (!otherScene.isLoaded()) {
					otherScene.restoreTextures(gl, context);
				} else {
					otherScene.refresh();
				}
			} catch (SceneLoadException e) {
				texturesLoaded = false;
			}
		}
	}
	
	/**
	 * Maps color to the index into droidDrawables. With preview true only the index changes; with
	 * preview false the scene is also marked for a full rebuild.
	 */
	private void applyColor(boolean preview) {
		switch (color) {
		case GREEN:
			colorIndex = 0;
			break;
		case BLUE:
			colorIndex = 1;
			break;
		case RED:
			colorIndex = 2;
			break;
		case PURPLE:
			colorIndex = 3;
			break;
		case AMBER:
			colorIndex = 4;
			break;
		case GRAY:
			colorIndex = 5;
			break;
		}
		if (!preview) {
			needsReload = true;
		}
		// Dropping ready and texturesLoaded stops drawing until onDrawFrame sees reloadRequested
		// and rebuilds through onSurfaceChanged.
		if (!preview && needsReload) {
			texturesLoaded = false;
			ready = false;
			reloadRequested = true;
		}
	}

	// Switches to the next droid color and starts reloading the scene
	static void cycleColor(SteampunkDroidRenderer renderer) {
		// Taps are ignored until the scene is ready and no reload is pending, so a second tap
		// cannot start another rebuild midway. Colors step GREEN, BLUE, RED, PURPLE, AMBER, GRAY
		// and back to GREEN.
		if (renderer.ready && !renderer.reloadRequested) {
			switch (renderer.color) {
			case GREEN:
				renderer.color = DroidColor.BLUE;
				break;
			case BLUE:
				renderer.color = DroidColor.RED;
				break;
			case RED:
				renderer.color = DroidColor.PURPLE;
				break;
			case PURPLE:
				renderer.color = DroidColor.AMBER;
				break;
			case AMBER:
				renderer.color = DroidColor.GRAY;
				break;
			case GRAY:
				renderer.color = DroidColor.GREEN;
				break;
			}
			renderer.applyColor(false);
			new ColorChangeTask(renderer).execute();
		}
	}

	
	/** SceneRenderer interface **/

	@Override
	public final synchronized void release() {
		// Every scene's textures are unloaded. Only a pending reload also empties the scene list,
		// which forces onSurfaceChanged to build new sprites and load the new color's texture.
		texturesLoaded = false;
		ready = false;
		Iterator<Scene> iterator0 = scenes.iterator();
		while (iterator0.hasNext()) {
			Scene otherScene = iterator0.next();
			otherScene.unload();
		}
		if (needsReload) {
			scenes.clear();
			scene = null;
			needsReload = false;
			touchDown = false;
			lastReleaseMillis = System.currentTimeMillis();
			// Held envelopes move to RELEASE_1 so touch effects wind down once the rebuilt scene
			// is drawn.
			Iterator<Envelope> iterator = envelopes.iterator();
			while (iterator.hasNext()) {
				Envelope envelope = iterator.next();
				switch (envelope.getState()) {
				case HOLD:
					envelope.start(EnvelopeState.RELEASE_1, System.currentTimeMillis());
					break;
				}
			}
		}
		renderBatch.clear();
	}

	@Override
	public final synchronized void onSurfaceChanged(int screenWidth, int screenHeight, GL10 gl) {
		// ready stays false during setup, so onTouchEvent and onDrawFrame skip their work until
		// the last line sets it again.
		ready = false;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		isLandscape = screenWidth > screenHeight;
		// A pending color change drops the old scenes here, so the empty-list branch below
		// rebuilds them.
		if (needsReload) {
			release();
			needsReload = false;
		}
		if (scenes.size() == 0) {
			// Set first and cleared by the catch if loading fails; onDrawFrame then retries
			// through reloadTextures.
			texturesLoaded = true;
			scene = new Scene();
			
			// Init scenes
			try {
				Sprite sprite;
				
				// Background
				backgroundIndex = 0;
				sprite = new Sprite(379, 499, 512, 524);
				sprite.verticalScale = ScaleMode.MATCH_HEIGHT;
				sprite.horizontalScale = ScaleMode.MATCH_WIDTH;
				sprite.horizontalAlign = Alignment.CENTER;
				sprite.verticalAlign = Alignment.CENTER;
				sprite.verticalFactor = 0.97f;
				sprite.horizontalFactor = 0.83f;
				scene.addSprite(sprite);
				
				// Main Layer
				mainLayerIndex = 1;
				sprite = new Sprite(0, 104, 267, 919);
				sprite.verticalScale = ScaleMode.FILL;
				sprite.horizontalScale = ScaleMode.MATCH_HALF_WIDTH;
				sprite.horizontalAlign = Alignment.RIGHT_EDGE_TO_CENTER;
				sprite.verticalAlign = Alignment.CENTER;
				scene.addSprite(sprite);
				
				// Main layer, right half
				mainLayerRightIndex = 2;
				sprite = new Sprite(0, 104, 267, 919);
				// Mirrored copy of the left half, aligned to the right edge, so the main layer is
				// symmetric in portrait.
				sprite.flip();
				sprite.verticalScale = ScaleMode.FILL;
				sprite.horizontalScale = ScaleMode.MATCH_HALF_WIDTH;
				sprite.horizontalAlign = Alignment.RIGHT;
				sprite.verticalAlign = Alignment.CENTER;
				scene.addSprite(sprite);
				
				// Landscape layer
				landscapeLayerIndex = 3;
				sprite = new Sprite(0, 105, 373, 916);
				sprite.verticalScale = ScaleMode.FILL_ROTATED;
				sprite.horizontalScale = ScaleMode.MATCH_HALF_WIDTH;
				scene.addSprite(sprite);
				
				// Wheel
				wheelSpriteIndex = 4;
				sprite = new Sprite(216, 4, 79, 79);
				sprite.horizontalAlign = Alignment.CENTER;
				sprite.verticalAlign = Alignment.CENTER;
				scene.addSprite(sprite);
				
				// Small gear
				smallGearSpriteIndex = 5;
				sprite = new Sprite(313, 4, 56, 56);
				sprite.horizontalAlign = Alignment.CENTER;
				sprite.verticalAlign = Alignment.CENTER;
				scene.addSprite(sprite);
				
				// Edge fill
				edgeFillSpriteIndex = 6;
				sprite = new Sprite(912, 0, 104, 1023);
				sprite.horizontalAlign = Alignment.LEFT;
				sprite.verticalAlign = Alignment.BOTTOM;
				scene.addSprite(sprite);
				// Second edge-fill sprite, index 7 (edgeFillSpriteIndex + 1), for the right edge.
				// Its source y and height are negated, e.g. srcY 0 and srcHeight 1023 become -1023
				// and -1023, and it is also flipped.
				sprite = new Sprite(912, 0, 104, 1023);
				sprite.srcY = -sprite.srcY - sprite.srcHeight;
				sprite.srcHeight = -sprite.srcHeight;
				sprite.flip();
				sprite.horizontalAlign = Alignment.LEFT;
				sprite.verticalAlign = Alignment.BOTTOM;
				scene.addSprite(sprite);
				
				// Edge texture
				edgeSpriteIndex = 8;
				sprite = new Sprite(536, 1, 375, 54);
				sprite.horizontalAlign = Alignment.LEFT;
				sprite.verticalAlign = Alignment.CENTER;
				scene.addSprite(sprite);
				
				// Binary text
				binaryTextSpriteIndex = 9;
				sprite = new Sprite(535, 55, 380, 53);
				sprite.horizontalAlign = Alignment.LEFT;
				sprite.verticalAlign = Alignment.CENTER;
				scene.addSprite(sprite);
				
				// Dial
				dialSpriteIndex = 10;
				sprite = new Sprite(755, 333, 61, 89);
				sprite.horizontalAlign = Alignment.CENTER;
				sprite.verticalAlign = Alignment.CENTER;
				scene.addSprite(sprite);
				
				// Lower Dial
				lowerDialSpriteIndex = 11;
				sprite = new Sprite(818, 333, 61, 89);
				sprite.horizontalAlign = Alignment.CENTER;
				sprite.verticalAlign = Alignment.CENTER;
				scene.addSprite(sprite);
				
				// Pipe
				pipeSpriteIndex = 12;
				sprite = new Sprite(377, 105, 27, 161);
				scene.addSprite(sprite);
				
				// Corner gear
				cornerGearSpriteIndex = 13;
				sprite = new Sprite(679, 117, 195, 195);
				sprite.horizontalAlign = Alignment.LEFT;
				sprite.verticalAlign = Alignment.BOTTOM;
				scene.addSprite(sprite);
				
				// Binary digit animation
				binaryDigitBase = 14;
				sprite = new Sprite(0, 35, 27, 39);
				scene.addSprite(sprite);
				sprite = new Sprite(27, 35, 27, 39);
				scene.addSprite(sprite);
				sprite = new Sprite(54, 35, 27, 39);
				scene.addSprite(sprite);
				sprite = new Sprite(81, 35, 27, 39);
				scene.addSprite(sprite);
				sprite = new Sprite(108, 35, 27, 39);
				scene.addSprite(sprite);
				sprite = new Sprite(135, 35, 27, 39);
				scene.addSprite(sprite);
				
				// Sequences are numbered by addSequence order: 0 slow digits, 1 fast digits, 2
				// flicker attack, 3 flicker release, 4 spike, 5 slow gears, 6 fast gears.
				// drawSequence calls use these numbers.
				FrameSequence fs = new FrameSequence(10);
				// Each frame lasts 1200 ms plus a random part, re-rolled every time the scene is
				// rebuilt.
				fs.addFrame(binaryDigitBase + 5, random.nextInt(2000) + 1200);
				fs.addFrame(binaryDigitBase + 2, random.nextInt(3000) + 1200);
				fs.addFrame(binaryDigitBase + 4, random.nextInt(4000) + 1200);
				fs.addFrame(binaryDigitBase + 1, random.nextInt(3000) + 1200);
				fs.addFrame(binaryDigitBase + 3, random.nextInt(6000) + 1200);
				fs.addFrame(binaryDigitBase, random.nextInt(2000) + 1200);
				fs.addFrame(binaryDigitBase + 2, random.nextInt(3000) + 1200);
				fs.addFrame(binaryDigitBase + 4, random.nextInt(2000) + 1200);
				fs.addFrame(binaryDigitBase + 3, random.nextInt(4000) + 1200);
				fs.addFrame(binaryDigitBase + 1, random.nextInt(6000) + 1200);
				scene.addSequence(fs);
				
				// Fast binary digit sequence
				fs = new FrameSequence(6);
				// Fast digit sequence (index 1), shown while touched: 75 ms per frame, with the
				// last frame held for 150 ms.
				int frameMillis = 75;
				fs.addFrame(binaryDigitBase + 5, frameMillis);
				fs.addFrame(binaryDigitBase + 4, frameMillis);
				fs.addFrame(binaryDigitBase + 3, frameMillis);
				fs.addFrame(binaryDigitBase + 2, frameMillis);
				fs.addFrame(binaryDigitBase + 1, frameMillis);
				fs.addFrame(binaryDigitBase, frameMillis * 2);
				scene.addSequence(fs);
				
				// Top flicking animation
				flickerSpriteBase = 20;
				sprite = new Sprite(0, 0, 34, 34);
				scene.addSprite(sprite);
				sprite = new Sprite(34, 0, 34, 34);
				scene.addSprite(sprite);
				sprite = new Sprite(68, 0, 34, 34);
				scene.addSprite(sprite);
				sprite = new Sprite(102, 0, 34, 34);
				scene.addSprite(sprite);
				sprite = new Sprite(136, 0, 34, 34);
				scene.addSprite(sprite);
				sprite = new Sprite(170, 0, 34, 34);
				scene.addSprite(sprite);
				
				fs = new FrameSequence(8);
				// Frame length is the gear flicker envelope's attack time divided by 8, so
				// sequence 2 is timed to that envelope.
				frameMillis = (int) (gearFlickerEnvelope.attackMillis() / 8d);
				fs.addFrame(flickerSpriteBase + 5, frameMillis);
				fs.addFrame(flickerSpriteBase + 4, frameMillis);
				fs.addFrame(flickerSpriteBase + 3, frameMillis);
				fs.addFrame(flickerSpriteBase + 2, frameMillis);
				fs.addFrame(flickerSpriteBase + 1, frameMillis);
				fs.addFrame(flickerSpriteBase, frameMillis * 2);
				fs.addFrame(flickerSpriteBase + 1, frameMillis * 2);
				scene.addSequence(fs);
				fs = new FrameSequence(6);
				// Frame length is the release time divided by 6; sequence 3 plays while the
				// envelope is in RELEASE_2.
				frameMillis = (int) (gearFlickerEnvelope.releaseMillis() / 6d);
				fs.addFrame(flickerSpriteBase + 1, frameMillis);
				fs.addFrame(flickerSpriteBase + 2, frameMillis);
				fs.addFrame(flickerSpriteBase + 3, frameMillis);
				fs.addFrame(flickerSpriteBase + 3, frameMillis);
				fs.addFrame(flickerSpriteBase + 3, frameMillis * 10);
				scene.addSequence(fs);
				// Spike sequence (index 4), played at random times while no touch effect is
				// running.
				fs = new FrameSequence(9);
				frameMillis = 75;
				fs.addFrame(flickerSpriteBase + 5, frameMillis);
				fs.addFrame(flickerSpriteBase + 3, frameMillis);
				fs.addFrame(flickerSpriteBase + 5, frameMillis);
				fs.addFrame(flickerSpriteBase + 3, frameMillis);
				fs.addFrame(flickerSpriteBase + 5, frameMillis * 4);
				fs.addFrame(flickerSpriteBase + 4, frameMillis);
				fs.addFrame(flickerSpriteBase + 3, frameMillis * 4);
				scene.addSequence(fs);
				
				// Screen scratches
				scratchSpriteIndex = 26;
				sprite = new Sprite(1018, 0, 5, 700);
				sprite.horizontalScale = ScaleMode.MATCH_HEIGHT;
				sprite.verticalScale = ScaleMode.MATCH_HEIGHT;
				sprite.horizontalAlign = Alignment.LEFT;
				sprite.verticalAlign = Alignment.BOTTOM;
				sprite.horizontalFactor = 1.1f;
				sprite.verticalFactor = 1.1f;
				scene.addSprite(sprite);
				sprite = new Sprite(1018, 510, 5, 512);
				sprite.horizontalScale = ScaleMode.MATCH_HEIGHT;
				sprite.verticalScale = ScaleMode.MATCH_HEIGHT;
				sprite.horizontalAlign = Alignment.LEFT;
				sprite.verticalAlign = Alignment.BOTTOM;
				sprite.horizontalFactor = 1.4f;
				sprite.verticalFactor = 1.4f;
				scene.addSprite(sprite);
				
				// Screen blotches
				blotchSpriteBase = 28;
				sprite = new Sprite(501, 0, 32, 54);
				scene.addSprite(sprite);
				sprite = new Sprite(501, 54, 27, 43);
				scene.addSprite(sprite);
				sprite = new Sprite(501, 99, 27, 33);
				scene.addSprite(sprite);
				sprite = new Sprite(501, 131, 27, 36);
				scene.addSprite(sprite);
				sprite = new Sprite(501, 167, 27, 24);
				scene.addSprite(sprite);
				sprite = new Sprite(501, 191, 27, 31);
				scene.addSprite(sprite);
				
				// Gears
				gearSpriteBase = 34;
				sprite = new Sprite(377, 105, 26, 88);
				scene.addSprite(sprite);
				sprite = new Sprite(404, 105, 26, 88);
				scene.addSprite(sprite);
				sprite = new Sprite(431, 105, 26, 88);
				scene.addSprite(sprite);
				sprite = new Sprite(377, 194, 26, 88);
				scene.addSprite(sprite);
				sprite = new Sprite(404, 194, 26, 88);
				scene.addSprite(sprite);
				sprite = new Sprite(431, 194, 26, 88);
				scene.addSprite(sprite);
				fs = new FrameSequence(6);
				frameMillis = 500;
				fs.addFrame(gearSpriteBase + 5, frameMillis);
				fs.addFrame(gearSpriteBase + 0, frameMillis / 2);
				fs.addFrame(gearSpriteBase + 1, frameMillis / 2);
				fs.addFrame(gearSpriteBase + 2, frameMillis / 2);
				fs.addFrame(gearSpriteBase + 3, frameMillis / 2);
				fs.addFrame(gearSpriteBase + 4, frameMillis / 2);
				scene.addSequence(fs);
				fs = new FrameSequence(6);
				frameMillis = 96;
				fs.addFrame(gearSpriteBase + 5, frameMillis);
				fs.addFrame(gearSpriteBase + 0, frameMillis / 2);
				fs.addFrame(gearSpriteBase + 1, frameMillis / 2);
				fs.addFrame(gearSpriteBase + 2, frameMillis / 2);
				fs.addFrame(gearSpriteBase + 3, frameMillis / 2);
				fs.addFrame(gearSpriteBase + 4, frameMillis / 2);
				scene.addSequence(fs);
				
				// The texture chosen here decides the droid color; colorIndex must already match
				// color.
				scene.loadTexture(gl, context, droidDrawables[colorIndex]);
			} catch (SceneLoadException e) {
				texturesLoaded = false;
				e.printStackTrace();
			}
			
			scenes.add(scene);
		} else {
			// Scenes already exist, so only their textures are reloaded; the batch is cleared
			// first.
			renderBatch.clear();
			reloadTextures(gl);
		}
		gl.glViewport(0, 0, screenWidth, screenHeight);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		// Top is 0 and bottom is screenHeight, so y grows downward and drawing uses the same pixel
		// coordinates as touch events.
		GLU.gluOrtho2D(gl, 0, screenWidth, screenHeight, 0);
		// With -1, every scratch slot is due and gets re-rolled on the first frame after a surface
		// change.
		for (int slot = 0; slot < scratchEndMillis.length; slot++) {
			scratchEndMillis[slot] = -1L;
		}
		reloadRequested = false;
		touchDown = false;
		// Set last so that other threads only act on a fully built scene.
		ready = true;
	}

	@Override
	public final void onPreferencesChanged(SharedPreferences preferences, String key) {
		String value;
		
		// Color
		if (key == null || "background".equals(key)) {
			value = preferences.getString("background", "Green");
			DroidColor color = null;
			if ("Gray".equals(value)) {
				color = DroidColor.GRAY;
			} else if ("Green".equals(value)) {
				color = DroidColor.GREEN;
			} else if ("Blue".equals(value)) {
				color = DroidColor.BLUE;
			} else if ("Amber".equals(value)) {
				color = DroidColor.AMBER;
			} else if ("Purple".equals(value)) {
				color = DroidColor.PURPLE;
			} else if ("Red".equals(value)) {
				color = DroidColor.RED;
			}
			// The index is refreshed for the current color first. A different color is stored and
			// marked with needsReload, so the next release and surface change rebuild with its
			// texture.
			applyColor(true);
			if (this.color != color) {
				this.color = color;
				needsReload = true;
				applyColor(true);
			}
		}
		
		// Droid events
		if (key == null || "event_frequency".equals(key)) {
			value = preferences.getString("event_frequency", "Sometimes");
			// "Never" only clears eventsEnabled; the delays from the last other choice are kept.
			eventsEnabled = true;
			if ("Very Frequent".equals(value)) {
				attackDelayMin = 3000;
				attackDelayRange = 6000;
				spikeDelayMin = 7000;
				spikeDelayRange = 4000;
			} else if ("Frequent".equals(value)) {
				attackDelayMin = 6000;
				attackDelayRange = 9000;
				spikeDelayMin = 12000;
				spikeDelayRange = 8000;
			} else if ("Sometimes".equals(value)) {
				attackDelayMin = 8000;
				attackDelayRange = 15000;
				spikeDelayMin = 16000;
				spikeDelayRange = 13000;
			} else if ("Rare".equals(value)) {
				attackDelayMin = 15000;
				attackDelayRange = 30000;
				spikeDelayMin = 30000;
				spikeDelayRange = 26000;
			} else if ("Never".equals(value)) {
				eventsEnabled = false;
			}
		}

		// Film blotches
		if (key == null || "film_blotches".equals(key)) {
			// The counts stay within the array sizes: 14 scratch slots and 7 blotch rows.
			value = preferences.getString("film_blotches", "Dirty");
			if ("Filthy".equals(value)) {
				blotchCount = 6;
				scratchCount = 14;
			} else if ("Dirty".equals(value)) {
				blotchCount = 3;
				scratchCount = 7;
			} else if ("Sparse".equals(value)) {
				blotchCount = 1;
				scratchCount = 3;
			}
		}
		
		// Binary scroll direction
		if (key == null || "binary_scroll_direction".equals(key)) {
			value = preferences.getString("binary_scroll_direction", "Right");
			if ("No Scrolling".equals(value)) {
				binaryScroll = ScrollDirection.NONE_FILL_RIGHT;
			} else if ("Left".equals(value)) {
				binaryScroll = ScrollDirection.LEFT;
			} else if ("Right".equals(value)) {
				binaryScroll = ScrollDirection.RIGHT;
			}
		}
		
		// Binary scroll speed
		if (key == null || "binary_scroll_speed".equals(key)) {
			value = preferences.getString("binary_scroll_speed", "Medium");
			if ("Fastest".equals(value)) {
				binaryScrollMillis = 2800;
			} else if ("Faster".equals(value)) {
				binaryScrollMillis = 5000;
			} else if ("Fast".equals(value)) {
				binaryScrollMillis = 7000;
			} else if ("Medium".equals(value)) {
				binaryScrollMillis = 14000;
			} else if ("Slow".equals(value)) {
				binaryScrollMillis = 24000;
			} else if ("Slower".equals(value)) {
				binaryScrollMillis = 38000;
			} else if ("Slowest".equals(value)) {
				binaryScrollMillis = 49000;
			}
		}
		
		// Text scroll direction
		if (key == null || "text_scroll_direction".equals(key)) {
			value = preferences.getString("text_scroll_direction", "Left");
			if ("No Scrolling".equals(value)) {
				textScroll = ScrollDirection.NONE_FILL_RIGHT;
			} else if ("Left".equals(value)) {
				textScroll = ScrollDirection.LEFT;
			} else if ("Right".equals(value)) {
				textScroll = ScrollDirection.RIGHT;
			}
		}
		
		// Text opposite scroll
		if (key == null || "text_opposite_scrolling".equals(key)) {
			textOpposite = preferences.getBoolean("text_opposite_scrolling", textOpposite);
		}
		
		// Text scroll speed
		if (key == null || "text_scroll_speed".equals(key)) {
			value = preferences.getString("text_scroll_speed", "Medium");
			if ("Fastest".equals(value)) {
				textScrollMillis = 800;
			} else if ("Faster".equals(value)) {
				textScrollMillis = 1600;
			} else if ("Fast".equals(value)) {
				textScrollMillis = 3200;
			} else if ("Medium".equals(value)) {
				textScrollMillis = 12000;
			} else if ("Slow".equals(value)) {
				textScrollMillis = 20000;
			} else if ("Slower".equals(value)) {
				textScrollMillis = 32000;
			} else if ("Slowest".equals(value)) {
				textScrollMillis = 48000;
			}
		}
		
		// Alien scroll direction
		if (key == null || "alien_scroll_direction".equals(key)) {
			value = preferences.getString("alien_scroll_direction", "Down");
			if ("No Scrolling".equals(value)) {
				alienScroll = ScrollDirection.NONE_FILL_UP;
			} else if ("Up".equals(value)) {
				alienScroll = ScrollDirection.UP;
			} else if ("Down".equals(value)) {
				alienScroll = ScrollDirection.DOWN;
			}
		}
		
		// Alien opposite scroll
		if (key == null || "alien_opposite_scrolling".equals(key)) {
			alienOpposite = preferences.getBoolean("alien_opposite_scrolling", alienOpposite);
		}
		
		// Alien scroll speed
		if (key == null || "alien_scroll_speed".equals(key)) {
			value = preferences.getString("alien_scroll_speed", "Medium");
			if ("Fastest".equals(value)) {
				alienScrollMillis = 3000;
			} else if ("Faster".equals(value)) {
				alienScrollMillis = 5000;
			} else if ("Fast".equals(value)) {
				alienScrollMillis = 14000;
			} else if ("Medium".equals(value)) {
				alienScrollMillis = 22000;
			} else if ("Slow".equals(value)) {
				alienScrollMillis = 40000;
			} else if ("Slower".equals(value)) {
				alienScrollMillis = 60000;
			} else if ("Slowest".equals(value)) {
				alienScrollMillis = 80000;
			}
		}
		
		// Film effect all
		if (key == null || "film_effect_all".equals(key)) {
			filmEffect = preferences.getBoolean("film_effect_all", filmEffect);
		}
		
		// Frame flicker
		if (key == null || "frame_flicker_effect".equals(key)) {
			frameFlicker = preferences.getBoolean("frame_flicker_effect", frameFlicker);
		}
		
		// Animate gears
		if (key == null || "animate_gears".equals(key)) {
			animateGears = preferences.getBoolean("animate_gears", animateGears);
		}
		
		// Gear speed
		if (key == null || "gear_speed".equals(key)) {
			value = preferences.getString("gear_speed", "Slower");
			if ("Fastest".equals(value)) {
				gearSpeedMillis = 1000;
			} else if ("Faster".equals(value)) {
				gearSpeedMillis = 3000;
			} else if ("Fast".equals(value)) {
				gearSpeedMillis = 5000;
			} else if ("Medium".equals(value)) {
				gearSpeedMillis = 10000;
			} else if ("Slow".equals(value)) {
				gearSpeedMillis = 30000;
			} else if ("Slower".equals(value)) {
				gearSpeedMillis = 60000;
			} else if ("Slowest".equals(value)) {
				gearSpeedMillis = 90000;
			}
		}
		
		// Show gears
		if (key == null || "show_gears".equals(key)) {
			showGears = preferences.getBoolean("show_gears", showGears);
		}
		
		// Gears reverse
		if (key == null || "gears_reverse".equals(key)) {
			gearsReverse = preferences.getBoolean("gears_reverse", gearsReverse);
		}
		
		// Touch enabled
		if (key == null || "touch_enabled".equals(key)) {
			touchEnabled = preferences.getBoolean("touch_enabled", touchEnabled);
		}
		
		// Double-tap background
		if (key == null || "doubletap_background".equals(key)) {
			doubleTapBackground = preferences.getBoolean("doubletap_background", doubleTapBackground);
		}

		// FPS setting
		if (key == null || "fps_setting".equals(key)) {
			value = preferences.getString("fps_setting", "Smooth (24 FPS)");
			if ("Maxed Out (Not Recommended)".equals(value)) {
				fps = 60;
			} else if ("Smoothest (30 FPS)".equals(value)) {
				fps = 30;
			} else if ("Smooth (24 FPS)".equals(value)) {
				fps = 24;
			} else if ("Medium (20 FPS)".equals(value)) {
				fps = 20;
			} else if ("Efficient (15 FPS)".equals(value)) {
				fps = 15;
			} else if ("Most Efficient (10 FPS)".equals(value)) {
				fps = 10;
			}
			// Recomputed whenever the fps setting is read: for example 15 fps gives 66 ms and 60
			// fps gives 16 ms.
			frameIntervalMillis = 1000/fps;
		}

		// Instruct host about changes
		host.setTouchEnabled(touchEnabled);
	}
	
	@Override
	public final void onTouchEvent(MotionEvent motionEvent) {
		// Touches are dropped while the scene is being built or reloaded.
		if (!ready) return;
		if (doubleTapBackground) gestureDetector.onTouchEvent(motionEvent);
		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if (scrollEnabled) {
				float y = motionEvent.getY();
				float x = motionEvent.getX();
				// The drag is a fraction of the screen size; the +1 keeps the divisor above zero.
				// Example: 270 px across a 1079 px wide screen gives 0.25, which adds 90 degrees
				// to releaseAngle.
				float dragX = (x - touchStartX) / (this.screenWidth + 1);
				float dragY = (y - touchStartY) / (this.screenHeight + 1);
				// Only the axis with the larger movement turns the gears.
				if (Math.abs(dragX) > Math.abs(dragY)) { // Horizontal
					dragAngle = wrapDegrees(releaseAngle + dragX * 360);
				} else { // Vertical
					dragAngle = wrapDegrees(releaseAngle + dragY * 360);
				}
			}
		} else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			touchStartY = motionEvent.getY();
			touchStartX = motionEvent.getX();
			touchDown = true;
			// Envelopes in ATTACK or HOLD are left as they are; RELEASE_1 returns to HOLD, and
			// NONE starts a new attack.
			Iterator<Envelope> iterator = envelopes.iterator();
			while (iterator.hasNext()) {
				Envelope envelope = iterator.next();
				switch (envelope.getState()) {
				case RELEASE_1:
					envelope.start(EnvelopeState.HOLD, System.currentTimeMillis());
					break;
				case RELEASE_2:
					long nowMillis = System.currentTimeMillis();
					// Restarts the attack backdated so the effect resumes from its current level.
					// Example: a 500 ms release that is 200 ms in gives 0.4; with a 400 ms attack
					// the start moves back 240 ms, so the attack resumes at 0.6.
					float releaseAt = (nowMillis - envelope.stateStartMillis()) / (float) envelope.releaseMillis();
					long attackStartMillis = nowMillis - (long) ((1 - releaseAt) * envelope.attackMillis());
					envelope.start(EnvelopeState.ATTACK, attackStartMillis);
					break;
				case NONE:
					envelope.start(EnvelopeState.ATTACK, System.currentTimeMillis());
					break;
				}
			}
		} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			// The drag is committed so the next drag starts from it.
			releaseAngle = dragAngle;
			touchDown = false;
			lastReleaseMillis = System.currentTimeMillis();
			Iterator<Envelope> iterator = envelopes.iterator();
			while (iterator.hasNext()) {
				Envelope envelope = iterator.next();
				switch (envelope.getState()) {
				case HOLD:
					envelope.start(EnvelopeState.RELEASE_1, System.currentTimeMillis());
					break;
				}
			}
		}
	}
	/**
	 * Package-private so gesture code and cycleColor can check it; it is false while building or
	 * reloading.
	 */
	boolean ready;
	
	@Override
	public final void onDrawFrame(GL10 gl, int screenWidth, int screenHeight) {
		float angle;
		// While not ready, only a requested reload does any work: it rebuilds the scene at the
		// current size, then this frame is skipped.
		if (!ready) {
			if (reloadRequested) {
				synchronized (this) {
					onSurfaceChanged(screenWidth, screenHeight, gl);
					reloadRequested = false;
				}
			}
			return;
		}
		// The frame is skipped while textures are missing; reloadTextures clears this flag again
		// if loading fails.
		if (!texturesLoaded) {
			reloadTextures(gl);
			return;
		}
		frameTimeMillis = System.currentTimeMillis();
		elapsedMillis = frameTimeMillis - startMillis;
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		camera.reset().setSize(screenWidth, screenHeight);
		this.scene.bind(gl);
		renderBatch.begin();
		this.filmEffectOn = filmEffect;
		
		// Fires at most once every 1000/24 = 41 ms, whatever the frame rate.
		flickerTrigger = false;
		if (nextFlickerMillis <= frameTimeMillis) {
			flickerTrigger = true;
			nextFlickerMillis = frameTimeMillis + ( 1000 / 24 );
		}
		// With flicker on, each trigger picks a new brightness half of the time, somewhere in
		// [0.82, 1.0); otherwise the previous value is kept.
		if (!filmEffectOn || !frameFlicker) {
			flickerAlpha = 1.0f;
		} else if (flickerTrigger && random.nextBoolean()) {
			flickerAlpha = 0.82f + random.nextFloat() * 0.18f;
		}
		// The tint applies to everything queued after this until the color is reset before the
		// blotches are drawn.
		renderBatch.setColor(flickerAlpha, flickerAlpha, flickerAlpha, 1.0f);
		
		// Draw the background
		this.scene.select(backgroundIndex, screenWidth, screenHeight);
		float backgroundScale = Math.abs(this.scene.height / this.scene.sourceHeight);
		float backgroundHeight = this.scene.height;
		float backgroundWidth = this.scene.width;
		// A 7% vertical correction applied both to the background and to the parts placed on it,
		// so they move together.
		float topCompensationY = -0.07f * backgroundHeight;
		float binaryOffsetY;
		float edgeScale;
		float alienOffsetX;
		float textScale;
		// In landscape the strips are sized from the landscape layer's width; in portrait from the
		// main layer's height, with the edges 1.23 times the text scale.
		if (isLandscape) {
			this.scene.select(landscapeLayerIndex, screenWidth, screenHeight);
			edgeScale = 0.65f * Math.abs(this.scene.width / this.scene.sourceWidth);
			binaryOffsetY = 0;
			alienOffsetX = 0.062f * screenHeight;
			textScale = edgeScale;
		} else {
			this.scene.select(mainLayerIndex, screenWidth, screenHeight);
			textScale = Math.abs(this.scene.height / this.scene.sourceHeight);
			binaryOffsetY = 0.38f * backgroundHeight;
			edgeScale = textScale * 1.23f;
			alienOffsetX = 0;
		}
		this.scene.selectScaled(binaryTextSpriteIndex, screenWidth, screenHeight, textScale);
		
		// Top line effect
		camera.offset(0, binaryOffsetY).scroll(renderBatch, scene, binaryScroll, binaryScrollMillis, startMillis, frameTimeMillis);
		camera.offset(0, this.scene.height + binaryOffsetY).scroll(renderBatch, scene, binaryScroll, binaryScrollMillis, startMillis, frameTimeMillis);
		camera.offset(0, binaryOffsetY - this.scene.height).scroll(renderBatch, scene, binaryScroll, binaryScrollMillis, startMillis, frameTimeMillis);
		
		// Top scrolling
		this.scene.selectScaled(edgeSpriteIndex, screenWidth, screenHeight, textScale);
		// In landscape four copies are stepped by a third of the strip width and one strip height
		// each.
		if (isLandscape) {
			this.scene.align(null, Alignment.BOTTOM, screenWidth, screenHeight);
			camera.offset(0, 0).scroll(renderBatch, scene, textScroll, textScrollMillis, startMillis, frameTimeMillis);
			camera.offset(-this.scene.width / 3, -this.scene.height).scroll(renderBatch, scene, textScroll, textScrollMillis, startMillis, frameTimeMillis);
			camera.offset(-this.scene.width / 3 * 2, -this.scene.height * 2).scroll(renderBatch, scene, textScroll, textScrollMillis, startMillis, frameTimeMillis);
			camera.offset(-this.scene.width, -this.scene.height * 3).scroll(renderBatch, scene, textScroll, textScrollMillis, startMillis, frameTimeMillis);
		} else {
			this.scene.align(null, Alignment.BOTTOM, screenWidth, screenHeight);
			camera.offset(0, 0).scroll(renderBatch, scene, textScroll, textScrollMillis, startMillis, frameTimeMillis);
			camera.offset(0, -scene.height).scroll(renderBatch, scene, textScroll, textScrollMillis, startMillis, frameTimeMillis);
			this.scene.align(null, Alignment.TOP, screenWidth, screenHeight);
			// In portrait the top copy scrolls the other way when textOpposite is set: LEFT
			// becomes RIGHT, RIGHT becomes LEFT, and NONE_FILL_RIGHT stays.
			camera.offset(0, 0).scroll(
				renderBatch, 
				scene, 
				textOpposite?(textScroll == ScrollDirection.NONE_FILL_RIGHT)?ScrollDirection.NONE_FILL_RIGHT:(textScroll == ScrollDirection.LEFT)? ScrollDirection.RIGHT:ScrollDirection.LEFT:textScroll, 
				textScrollMillis, 
				startMillis, 
				frameTimeMillis
			);
			camera.offset(0, scene.height).scroll(
				renderBatch,
				scene, 
				textOpposite?(textScroll == ScrollDirection.NONE_FILL_RIGHT)?ScrollDirection.NONE_FILL_RIGHT:(textScroll == ScrollDirection.LEFT)? ScrollDirection.RIGHT:ScrollDirection.LEFT:textScroll, 
				textScrollMillis, 
				startMillis, 
				frameTimeMillis
			);
		}
		this.scene.selectScaled(edgeFillSpriteIndex, screenWidth, screenHeight, edgeScale);
		
		// Left and right
		this.scene.align(Alignment.LEFT, Alignment.BOTTOM, screenWidth, screenHeight);
		// Left edge fill is shifted by alienOffsetX; the right one uses the mirrored sprite,
		// shifted the other way, and with alienOpposite set its direction is swapped between UP
		// and DOWN.
		camera.offset(alienOffsetX, 0).scroll(renderBatch, scene, alienScroll, alienScrollMillis, startMillis, frameTimeMillis);
		this.scene.selectScaled(edgeFillSpriteIndex + 1, screenWidth, screenHeight, edgeScale);
		this.scene.align(Alignment.RIGHT, Alignment.BOTTOM, screenWidth, screenHeight);
		camera.offset(-alienOffsetX, 0).scroll(
			renderBatch, 
			scene, 
			(alienOpposite)?(alienScroll == ScrollDirection.NONE_FILL_UP)?ScrollDirection.NONE_FILL_UP:(alienScroll == ScrollDirection.DOWN)?ScrollDirection.UP:ScrollDirection.DOWN:alienScroll,
			alienScrollMillis, 
			startMillis, 
			frameTimeMillis
		);
		
		// Main Layer
		cycleTime = elapsedMillis % cycleLengthMillis;
		cycleProgress = cycleTime / (float) cycleLengthMillis;
		if (isLandscape) {
			this.scene.select(landscapeLayerIndex, screenWidth, screenHeight);
			// The landscape layer is drawn turned -90 degrees; the x and y terms are each half the
			// width-height difference, with opposite signs.
			this.scene.drawRotated(renderBatch, this.scene.height / 2 - this.scene.width / 2, this.scene.width / 2 - this.scene.height / 2, this.scene.width, this.scene.height, -90);
		} else {
			this.scene.select(mainLayerIndex, screenWidth, screenHeight);
			this.scene.draw(renderBatch, this.scene.x, this.scene.y);
			this.scene.select(mainLayerRightIndex, screenWidth, screenHeight);
			this.scene.draw(renderBatch, this.scene.x, this.scene.y);
		}

		// Wheel
		cycleTime = elapsedMillis % ((touchDown) ? idlePeriodMillis / 3 : idlePeriodMillis);
		cycleProgress = cycleTime / ((touchDown) ? idlePeriodMillis / 3 : idlePeriodMillis);
		float wheelY = backgroundHeight * 0.098f + topCompensationY;
		
		this.scene.selectScaled(wheelSpriteIndex, screenWidth, screenHeight, backgroundScale);
		this.scene.drawRotated(renderBatch, backgroundWidth * 0.009f + this.scene.x, this.scene.y - wheelY, this.scene.width, this.scene.height, cycleProgress * 360);
		
		this.scene.selectScaled(smallGearSpriteIndex, screenWidth, screenHeight, backgroundScale);
		// The small gear uses the same progress but turns the opposite way.
		this.scene.drawRotated(renderBatch, backgroundWidth * 0.005f + this.scene.x, this.scene.y - wheelY, this.scene.width, this.scene.height, -cycleProgress * 360);
		
		float dialOffsetX = backgroundWidth * 0.095f;
		float shiftX = 0;
		float shiftY;
		
		int gearFlickerSpriteIndex = flickerSpriteBase + 3;
		boolean fallback = false;
		// 6 is the fast gear sequence used while touched or during an event; 5 is the slow one.
		int gearSequenceIndex = touchDown ? 6 : 5;
		
		// dialEnvelope drives the dial tilt and the shift of the middle parts. Every touch state
		// cancels scheduled events and spikes.
		if (touchEnabled) {
			dialEnvelope.update(frameTimeMillis, touchDown);
			cycleProgress = dialEnvelope.progress();
			
			switch (dialEnvelope.getState()) {
			case ATTACK:
				shiftY = (float) (topCompensationY - backgroundHeight * (0.014 * decelerateInterpolator.getInterpolation(cycleProgress)));
				shiftX = (float) (backgroundWidth * (0.017 * decelerateInterpolator.getInterpolation(cycleProgress)));
				angle = 20f * decelerateInterpolator.getInterpolation(cycleProgress);
				nextAttackMillis = -1;
				attackPending = false;
				nextSpikeMillis = -1;
				break;
			case HOLD:
			case RELEASE_1:
				shiftY = (float) (topCompensationY - backgroundHeight * 0.014);
				shiftX = (float) (backgroundWidth * 0.017);
				angle = 20f;
				nextAttackMillis = -1;
				attackPending = false;
				nextSpikeMillis = -1;
				break;
			case RELEASE_2:
				shiftY = (float) (topCompensationY - backgroundHeight * (0.014 - 0.014 * accelerateInterpolator.getInterpolation(cycleProgress)));
				shiftX = (float) (backgroundWidth * (0.017 - 0.017 * accelerateInterpolator.getInterpolation(cycleProgress)));
				angle = 20f - 20f * accelerateInterpolator.getInterpolation(cycleProgress);
				nextAttackMillis = -1;
				attackPending = false;
				nextSpikeMillis = -1;
				break;
			case NONE:
				// Scheduled events may run only when the dial envelope is idle and events are
				// enabled.
				fallback = eventsEnabled;
				angle = 0;
				shiftY = topCompensationY;
				break;
			default:
				angle = 0;
				shiftY = topCompensationY;
				break;
			}
		} else {
			// With touch disabled, scheduled events always run.
			fallback = true;
			angle = 0;
			shiftY = topCompensationY;
		}
		
		// Events are scheduled and run only while no finger is down.
		if (!touchDown) {
			if (fallback) {
				Envelope activeEnvelope;
				// The envelope of the event picked last is used to find out whether that event has
				// ended.
				if (eventIndex == 0) {
					activeEnvelope = idleEnvelope;
				} else {
					activeEnvelope = alienEnvelope;
				}
				int totalMillis = activeEnvelope.totalMillis();
				// True when nothing is scheduled (-1 plus the length is in the past) or the last
				// event has ended. A pending attack starts now with the same eventIndex; otherwise
				// a random event is picked and scheduled after its gap. Picking the idle event
				// sets attackPending, so it is followed at once by a second idle event.
				if (nextAttackMillis + totalMillis < frameTimeMillis) {
					if (attackPending) {
						nextAttackMillis = frameTimeMillis;
						gearFlickerSpriteIndex = flickerSpriteBase + 2;
						attackPending = false;
					} else {
						eventIndex = random.nextInt(2);
						if (eventIndex == 0) {
							activeEnvelope = idleEnvelope;
						} else {
							activeEnvelope = alienEnvelope;
						}
						nextAttackMillis = frameTimeMillis + totalMillis + attackDelayMin + random.nextInt(attackDelayRange);
						if (eventIndex == 0) {
							attackPending = true;
						}
					}
					// The start time may lie in the future; the envelope is only updated once that
					// time has passed, in the branch below.
					activeEnvelope.start(EnvelopeState.ATTACK, nextAttackMillis);
				} else if (nextAttackMillis < frameTimeMillis) {
					// While an event runs, the gears use the flickerSpriteBase + 2 sprite.
					gearFlickerSpriteIndex = flickerSpriteBase + 2;
					activeEnvelope.update(frameTimeMillis, touchDown);
					cycleProgress = activeEnvelope.progress();
					switch (activeEnvelope.getState()) {
					case ATTACK:
						if (eventIndex == 0) {
							// Idle event: a bounce-eased shift down and right of 2% of height and
							// 1% of width.
							shiftY = (float) (shiftY + backgroundHeight * (0.02 * bounceInterpolator.getInterpolation(cycleProgress)));
							shiftX = (float) (shiftX + backgroundWidth * (0.01 * bounceInterpolator.getInterpolation(cycleProgress)));
							gearSequenceIndex = 6;
						} else {
							// Shakes four times while easing in
							float bounceValue = 0.2f * accelerateInterpolator.getInterpolation(cycleProgress) + 0.8f * (float) (Math.sin(cycleProgress * 4.0f % 1.0f * Math.PI) / (Math.PI / 4));
							gearSequenceIndex = 6;
							shiftX = (float) (shiftX + backgroundWidth * (0.017 * bounceValue));
							shiftY = (float) (shiftY - backgroundHeight * (0.014 * bounceValue));
							angle = bounceValue * 20f;
						}
						break;
					case HOLD:
					case RELEASE_1:
						gearSequenceIndex = 6;
						if (eventIndex == 0) {
							shiftX = (float) (shiftX + backgroundWidth * 0.01);
							shiftY = (float) (shiftY + backgroundHeight * 0.02);
						} else {
							shiftX = (float) (shiftX + backgroundWidth * 0.017);
							shiftY = (float) (shiftY - backgroundHeight * 0.014);
							angle = 20f;
						}
						break;
					case RELEASE_2:
						if (eventIndex == 0) {
							shiftY = (float) (shiftY + backgroundHeight * (0.02 - 0.02 * bounceInterpolator.getInterpolation(cycleProgress)));
							shiftX = (float) (shiftX + backgroundWidth * (0.01 - 0.01 * bounceInterpolator.getInterpolation(cycleProgress)));
						} else {
							shiftY = (float) (shiftY - backgroundHeight * (0.014 - 0.014 * accelerateInterpolator.getInterpolation(cycleProgress)));
							shiftX = (float) (shiftX + backgroundWidth * (0.017 - 0.017 * accelerateInterpolator.getInterpolation(cycleProgress)));
							angle = 20f - 20f * accelerateInterpolator.getInterpolation(cycleProgress);
						}
						gearSequenceIndex = 6;
						break;
					}
				}
			}
		}
		
		// Dials
		float dialX = dialOffsetX + shiftX;
		float dialY = 0.495f * backgroundHeight + shiftY;
		this.scene.selectScaled(dialSpriteIndex, screenWidth, screenHeight, backgroundScale);
		this.scene.drawRotated(renderBatch, this.scene.x - dialX, this.scene.y - dialY, this.scene.width, this.scene.height, -angle);
		
		this.scene.selectScaled(lowerDialSpriteIndex, screenWidth, screenHeight, backgroundScale);
		this.scene.drawRotated(renderBatch, 0.11f * backgroundWidth + shiftX + this.scene.x, this.scene.y - (0.493f * backgroundHeight + shiftY), this.scene.width, this.scene.height, angle);
		
		// Background
		this.scene.select(backgroundIndex, screenWidth, screenHeight);
		// The background is queued after the dials, with the 7% correction added back.
		this.scene.draw(renderBatch, this.scene.x, this.scene.y - topCompensationY);
		
		// Gear sequence
		this.scene.drawSequence(gearSequenceIndex, renderBatch, startMillis, frameTimeMillis, backgroundWidth * 0.008f, backgroundHeight * 0.195f, screenWidth, screenHeight, backgroundScale);
		
		// Droid gears
		float gearX = backgroundWidth * 0.089f;
		float gearY = backgroundHeight * 0.362f + topCompensationY;
		// gearFlickerEnvelope drives the flicker over both gears. Sequences 2 and 3 are timed from
		// the start of the envelope state.
		if (touchEnabled) {
			gearFlickerEnvelope.update(frameTimeMillis, touchDown);
			cycleProgress = gearFlickerEnvelope.progress();
			switch (gearFlickerEnvelope.getState()) {
			case ATTACK:
				fallback = false;
				nextSpikeMillis = -1;
				this.scene.drawSequence(2, renderBatch, gearFlickerEnvelope.stateStartMillis(), frameTimeMillis, -gearX, -gearY, screenWidth, screenHeight, backgroundScale);
				gearX = backgroundWidth * 0.11f;
				this.scene.drawSequence(2, renderBatch, gearFlickerEnvelope.stateStartMillis(), frameTimeMillis, gearX, -gearY, screenWidth, screenHeight, backgroundScale);
				break;
			case HOLD:
			case RELEASE_1:
				fallback = false;
				nextSpikeMillis = -1;
				this.scene.selectScaled(flickerSpriteBase + 1, screenWidth, screenHeight, backgroundScale);
				this.scene.draw(renderBatch, this.scene.x - gearX, this.scene.y - gearY);
				gearX = backgroundWidth * 0.11f;
				this.scene.draw(renderBatch, this.scene.x + gearX, this.scene.y - gearY);
				break;
			case RELEASE_2:
				fallback = false;
				nextSpikeMillis = -1;
				this.scene.drawSequence(3, renderBatch, gearFlickerEnvelope.stateStartMillis(), frameTimeMillis, -gearX, -gearY, screenWidth, screenHeight, backgroundScale);
				gearX = backgroundWidth * 0.11f;
				this.scene.drawSequence(3, renderBatch, gearFlickerEnvelope.stateStartMillis(), frameTimeMillis, gearX, -gearY, screenWidth, screenHeight, backgroundScale);
				break;
			case NONE:
				fallback = true;
				break;
			default:
				fallback = false;
				break;
			}
		} else {
			fallback = true;
		}
		if (fallback) {
			if (eventsEnabled) {
				// A spike is scheduled when none is pending or the previous one has finished; the
				// gap is the current sequence's length plus spikeDelayMin plus a random part of
				// spikeDelayRange.
				if (nextSpikeMillis == -1 || nextSpikeMillis + scene.currentSequence().durationMillis() < frameTimeMillis) {
					nextSpikeMillis = frameTimeMillis + scene.currentSequence().durationMillis() + spikeDelayMin + random.nextInt(spikeDelayRange);
				}
				if (nextSpikeMillis < frameTimeMillis) {
					// Sequence 4 is timed from the spike's start, so it plays once from its first
					// frame.
					this.scene.drawSequence(4, renderBatch, nextSpikeMillis, frameTimeMillis, -gearX, -gearY, screenWidth, screenHeight, backgroundScale);
					this.scene.drawSequence(4, renderBatch, nextSpikeMillis, frameTimeMillis, backgroundWidth * 0.11f, -gearY, screenWidth, screenHeight, backgroundScale);
				} else {
					// gearFlickerSpriteIndex is flickerSpriteBase + 3 by default and
					// flickerSpriteBase + 2 while a scheduled event is running.
					this.scene.selectScaled(gearFlickerSpriteIndex, screenWidth, screenHeight, backgroundScale);
					this.scene.draw(renderBatch, this.scene.x - gearX, this.scene.y - gearY);
					this.scene.draw(renderBatch, this.scene.x + backgroundWidth * 0.11f, this.scene.y - gearY);
				}
			} else {
				// With events off the gears only show the static flicker sprite and spikes never
				// play.
				this.scene.selectScaled(gearFlickerSpriteIndex, screenWidth, screenHeight, backgroundScale);
				this.scene.draw(renderBatch, this.scene.x - gearX, this.scene.y - gearY);
				this.scene.draw(renderBatch, this.scene.x + backgroundWidth * 0.11f, this.scene.y - gearY);
			}
		}
		// gearX and gearY are reused as the position of the binary digits.
		gearX = backgroundWidth * 0.205f;
		gearY = backgroundHeight * -0.1f + topCompensationY;
		
		// Binary digits
		this.scene.selectScaled(binaryDigitBase, screenWidth, screenHeight, backgroundScale);
		// The fast digit sequence plays while touched and the slow one otherwise.
		this.scene.drawSequence((touchDown) ? 1 : 0, renderBatch, startMillis, frameTimeMillis, -gearX, -gearY, screenWidth, screenHeight, backgroundScale);

		// Gears animations
		if (showGears) {
			// Turn angle is the drag offset plus time: the left and right gears turn opposite
			// ways, and gearsReverse swaps them. Example: 10000 ms per turn and 2500 ms elapsed
			// gives 0.25, so left is 270 and right is 90 with dragAngle 0.
			cycleTime = elapsedMillis % gearSpeedMillis;
			cycleProgress = cycleTime / gearSpeedMillis;
			float leftAngle = -dragAngle;
			float rightAngle = dragAngle;
			if (animateGears) {
				if (!gearsReverse) {
					leftAngle = wrapDegrees(leftAngle - 360 * cycleProgress);
					rightAngle = wrapDegrees(rightAngle + 360 * cycleProgress);
				} else {
					leftAngle = wrapDegrees(leftAngle + 360 * cycleProgress);
					rightAngle = wrapDegrees(rightAngle - 360 * cycleProgress);
				}
			}
			
			// The corner gear is 1.4 times the background scale and is drawn once per screen
			// corner, each time with its own alignment and offset sign.
			this.scene.selectScaled(cornerGearSpriteIndex, screenWidth, screenHeight, backgroundScale * 1.4f);
			float cornerGearX = this.scene.width * 0.4f;
			float cornerGearY = topCompensationY + this.scene.height * 0.33f;
			this.scene.drawRotated(renderBatch, this.scene.x - cornerGearX, this.scene.y + cornerGearY, this.scene.width, this.scene.height, leftAngle);
			
			this.scene.align(Alignment.LEFT, Alignment.TOP, screenWidth, screenHeight);
			this.scene.drawRotated(renderBatch, this.scene.x - cornerGearX, this.scene.y - cornerGearY, this.scene.width, this.scene.height, rightAngle);
			this.scene.align(Alignment.RIGHT, Alignment.BOTTOM, screenWidth, screenHeight);
			this.scene.drawRotated(renderBatch, this.scene.x + cornerGearX, this.scene.y + cornerGearY, this.scene.width, this.scene.height, rightAngle);
			this.scene.align(Alignment.RIGHT, Alignment.TOP, screenWidth, screenHeight);
			this.scene.drawRotated(renderBatch, this.scene.x + cornerGearX, this.scene.y - cornerGearY, this.scene.width, this.scene.height, leftAngle);
		}
		
		// Film scratches and blotches
		if (filmEffectOn) {
			// Each slot is re-rolled when its lifetime ends: a 1000 to 4999 ms lifetime, start and
			// end x across the width, and a 50% chance of being visible.
			for (int slot = 0; slot < scratchCount; slot++) {
				if (scratchEndMillis[slot] <= frameTimeMillis) {
					scratchEvents[slot][0] = random.nextInt(4000) + 1000;
					scratchEvents[slot][1] = random.nextInt(screenWidth);
					scratchEvents[slot][2] = random.nextInt(screenWidth);
					scratchEvents[slot][3] = random.nextInt(2);
					scratchEndMillis[slot] = frameTimeMillis + scratchEvents[slot][0];
				}
				if (scratchEvents[slot][3] == 1) {
					this.scene.select(((slot % 2 == 0) ? scratchSpriteIndex : scratchSpriteIndex + 1), screenWidth, screenHeight);
					// Opacity is picked again each frame between 0.2 and 0.7, so the scratch
					// shimmers.
					renderBatch.setColor(1.0f, 1.0f, 1.0f, random.nextFloat() * 0.5f + 0.2f);
					// Runs from 0 to 1 over the slot's lifetime, and scratchX moves linearly from
					// the start x to the end x. Example: a 2000 ms slot from x=100 to x=500, 500
					// ms in, gives progress 0.25 and x=200.
					cycleProgress = 1 - (scratchEndMillis[slot] - frameTimeMillis) / (float) scratchEvents[slot][0];
					scratchX = scratchEvents[slot][1] + (int) (cycleProgress * (scratchEvents[slot][2] - scratchEvents[slot][1]));
					// Start time now and frame time now plus 0 to 999 ms, within a 1000 ms period,
					// give a new random phase each frame, so the scratch jumps vertically.
					camera.offset(scratchX, 0).scroll(
						renderBatch, 
						scene, 
						ScrollDirection.UP, 
						1000, 
						frameTimeMillis, 
						frameTimeMillis + random.nextInt(1000)
					);
				}
			}
			// Resets to opaque white so the blotches carry neither the flicker tint nor the last
			// scratch's opacity.
			renderBatch.setColor(1f, 1f, 1f, 1f);
			// Blotches are re-rolled on every flicker trigger (sprite, position, angle, 50%
			// visibility), and their size factor is picked again each frame between 0.5 and 2.0.
			for (int slot = 0; slot < blotchCount; slot++) {
				if (this.flickerTrigger) {
					blotchEvents[slot][0] = blotchSpriteBase + random.nextInt(6);
					blotchEvents[slot][1] = random.nextInt(screenWidth);
					blotchEvents[slot][2] = random.nextInt(screenHeight);
					blotchEvents[slot][3] = random.nextInt(360);
					blotchEvents[slot][4] = random.nextInt(2);
				}
				if (blotchEvents[slot][4] == 1) {
					this.scene.selectScaled(blotchEvents[slot][0], screenWidth, screenHeight, 0.5f + random.nextFloat() * 1.5f);
					this.scene.drawRotated(renderBatch, blotchEvents[slot][1], blotchEvents[slot][2], this.scene.width, this.scene.height, blotchEvents[slot][3]);
				}
			}
		}
		
		// Flush batch
		renderBatch.flush(gl);
		Scene.unbind(gl);
		
		frameEndMillis = System.currentTimeMillis();
		frameWorkMillis = frameEndMillis - frameTimeMillis;
		// Only the time left in the frame budget is slept: at 24 fps (41 ms) a frame that took 15
		// ms sleeps 26 ms, and a slow frame does not sleep.
		if (frameWorkMillis < frameIntervalMillis) {
			try {
				Thread.sleep(frameIntervalMillis - frameWorkMillis);
			} catch (InterruptedException e) {
				// Ignore
			}
		}
	}
	
}
