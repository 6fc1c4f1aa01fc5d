/*
 * Describes one atlas rectangle and how Scene should size and place it; Scene reads every field on
 * select.
 */
package com.pririlix.a;

/**
 * A rectangle of the scene's texture in source pixels, with the rules that size and place it on
 * the screen.
 */
public class Sprite {

	public int srcX;
	public int srcY;
	public int srcWidth;
	public int srcHeight;
	/** null keeps the plain scale on that axis. */
	public ScaleMode horizontalScale;
	public ScaleMode verticalScale;
	public Alignment horizontalAlign = Alignment.CENTER;
	public Alignment verticalAlign = Alignment.CENTER;
	/**
	 * Multiplies the size after the ScaleMode ratio, so 0.5 halves it.
	 */
	public float horizontalFactor = 1;
	public float verticalFactor = 1;

	public Sprite(int srcX, int srcY, int srcWidth, int srcHeight) {
		this.srcX = srcX;
		this.srcY = srcY;
		this.srcWidth = srcWidth;
		this.srcHeight = srcHeight;
	}

	/** Mirrors left to right: the source runs from its right edge back to its left. */
	public void flip() {
		// srcX 0 with width 100 becomes srcX 100 with width -100.
		srcX += srcWidth;
		srcWidth = -srcWidth;
	}
}
