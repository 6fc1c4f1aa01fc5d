/*
 * Holds a texture atlas, its sprites and frame sequences, and the one sprite currently selected.
 * select or selectScaled copies a sprite's source size, works out its drawn size from its
 * ScaleModes and factors, aligns it, and writes the result to the public fields. draw, drawRotated
 * and drawSequence then queue that sprite into a RenderBatch. Texture coordinates are divided by
 * the bitmap's size, so loadTexture must run on the GL thread before any drawing. restoreTextures
 * loads the same resource again after the context is lost.
 */
package com.pririlix.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Sprites and frame sequences on one texture. Selecting a sprite sizes and places it on the
 * screen in the public fields, which the draw methods then use.
 */
public class Scene {

	public float x;
	public float y;
	public float width;
	public float height;
	/**
	 * Signed: negative for a flipped sprite, while width stays positive.
	 */
	public int sourceWidth;
	public int sourceHeight;

	private ArrayList<Sprite> sprites = new ArrayList<Sprite>();
	private ArrayList<FrameSequence> sequences = new ArrayList<FrameSequence>();
	private Sprite selected;
	private FrameSequence currentSequence;
	/**
	 * Kept so that restoreTextures can load the same resource again.
	 */
	private int resourceId;
	private int textureName;
	private int bitmapWidth;
	private int bitmapHeight;
	private boolean loaded;

	public void addSprite(Sprite sprite) {
		sprites.add(sprite);
	}

	public void addSequence(FrameSequence sequence) {
		sequences.add(sequence);
	}

	public void select(int index, int screenWidth, int screenHeight) {
		selectScaled(index, screenWidth, screenHeight, 1);
	}

	/**
	 * scale applies to each axis that has no ScaleMode. The drawn size stays positive for a
	 * mirrored source, whose negative size only turns the texture round.
	 */
	public void selectScaled(int index, int screenWidth, int screenHeight, float scale) {
		selected = sprites.get(index);
		// These are set first because ratio reads these fields for the MATCH modes.
		sourceWidth = selected.srcWidth;
		sourceHeight = selected.srcHeight;
		// The MATCH modes use the sprite's own sides, not the axis, so MATCH_HEIGHT on both axes
		// keeps the shape: 100 by 400 on a 1000 by 2000 screen gives a ratio of 5, so 500 by 2000.
		// abs undoes a flipped width: -100 with MATCH_HALF_WIDTH gives 1000 / 2 / -100, which is
		// -5, and the drawn width is 500.
		width = Math.abs(sourceWidth * ratio(selected.horizontalScale, scale, sourceWidth, screenWidth, screenHeight, screenWidth, screenHeight) * selected.horizontalFactor);
		height = Math.abs(sourceHeight * ratio(selected.verticalScale, scale, sourceHeight, screenHeight, screenWidth, screenWidth, screenHeight) * selected.verticalFactor);
		align(selected.horizontalAlign, selected.verticalAlign, screenWidth, screenHeight);
	}

	private float ratio(ScaleMode mode, float scale, int source, int screen, int otherScreen, int screenWidth, int screenHeight) {
		if (mode == null) {
			return scale;
		}
		switch (mode) {
		case MATCH_WIDTH:
			return screenWidth / (float) sourceWidth;
		case MATCH_HEIGHT:
			return screenHeight / (float) sourceHeight;
		case MATCH_HALF_WIDTH:
			return screenWidth / 2f / sourceWidth;
		// FILL stretches to the screen side of the same axis; FILL_ROTATED, the default, stretches
		// to the other side, so a sprite 400 high on a 1000 wide screen gets 2.5.
		case FILL:
			return screen / (float) source;
		default:
			return otherScreen / (float) source;
		}
	}

	/** Places the selected sprite again; a null alignment leaves that axis as it is. */
	public void align(Alignment horizontal, Alignment vertical, int screenWidth, int screenHeight) {
		if (horizontal != null) {
			x = position(horizontal, screenWidth, width);
		}
		if (vertical != null) {
			y = position(vertical, screenHeight, height);
		}
	}

	private static float position(Alignment alignment, int screen, float size) {
		switch (alignment) {
		case LEFT:
		case TOP:
			return 0;
		case RIGHT:
		case BOTTOM:
			return screen - size;
		// Puts the sprite's right edge on the middle: 500 wide on 1000 gives 0.
		case RIGHT_EDGE_TO_CENTER:
			return screen / 2f - size;
		// CENTER and any other value centre it: 30 on 1000 gives 485.
		default:
			return (screen - size) / 2;
		}
	}

	public void draw(RenderBatch batch, float x, float y) {
		drawRotated(batch, x, y, width, height, 0);
	}

	public void drawRotated(RenderBatch batch, float x, float y, float width, float height, float degrees) {
		// Source pixels divided by the bitmap size give texture fractions; a flipped sprite's
		// right edge comes first, so the quad shows it mirrored.
		batch.add(x, y, width, height, degrees,
			selected.srcX / (float) bitmapWidth, selected.srcY / (float) bitmapHeight,
			(selected.srcX + selected.srcWidth) / (float) bitmapWidth, (selected.srcY + selected.srcHeight) / (float) bitmapHeight);
	}

	public void drawSequence(int index, RenderBatch batch, long startMillis, long nowMillis, float offsetX, float offsetY, int screenWidth, int screenHeight, float scale) {
		currentSequence = sequences.get(index);
		// Selecting the frame's sprite overwrites x, y, width and height; the offset then moves
		// only the drawn copy.
		selectScaled(currentSequence.spriteAt(nowMillis - startMillis), screenWidth, screenHeight, scale);
		draw(batch, x + offsetX, y + offsetY);
	}

	public FrameSequence currentSequence() {
		return currentSequence;
	}

	public void loadTexture(GL10 gl, Context context, int resourceId) throws SceneLoadException {
		this.resourceId = resourceId;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Without scaling, the bitmap keeps the pixel size that the source rectangles are measured
		// in.
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
		if (bitmap == null) {
			throw new SceneLoadException("Cannot decode resource " + resourceId);
		}
		int[] names = new int[1];
		gl.glGenTextures(1, names, 0);
		textureName = names[0];
		// Bound first, because the parameters and texImage2D apply to the bound texture.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
		bitmap.recycle();
		// Set only after the upload; a failed decode throws and leaves the flag as it was.
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** The GL context that held the texture is gone. */
	public void unload() {
		// Only clears the flag; the texture name and resourceId stay for restoreTextures.
		loaded = false;
	}

	public void restoreTextures(GL10 gl, Context context) throws SceneLoadException {
		// Goes through loadTexture, so a new texture name is generated.
		loadTexture(gl, context, resourceId);
	}

	/** Keeps the texture and forgets what was selected on the old surface. */
	public void refresh() {
		// The draw methods need a select before they run again.
		selected = null;
		currentSequence = null;
	}

	public void bind(GL10 gl) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
	}

	public static void unbind(GL10 gl) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
	}
}
