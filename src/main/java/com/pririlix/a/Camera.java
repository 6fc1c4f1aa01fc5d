/*
 * Tiles the Scene's selected sprite along one screen axis into a RenderBatch, sliding the copies
 * with time or holding them still. setSize gives the screen extent the copies must cover, and
 * offset or reset gives a shift added to the sprite's aligned place. scroll reads both, so set
 * them before it runs. The Scene must already have a sprite selected, because scroll reads its x,
 * y, width and height.
 */
package com.pririlix.a;

/**
 * Draws the scene's selected sprite as strips that cover the screen and scroll with time.
 */
public class Camera {

	private float offsetX;
	private float offsetY;
	private int width;
	private int height;

	public Camera reset() {
		return offset(0, 0);
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Camera offset(float x, float y) {
		offsetX = x;
		offsetY = y;
		return this;
	}

	/**
	 * Repeats the selected sprite edge to edge along the direction's axis, through the sprite's
	 * place plus the offset, moved by one sprite length each period.
	 */
	public void scroll(RenderBatch batch, Scene scene, ScrollDirection direction, int periodMillis, long startMillis, long nowMillis) {
		// NONE_FILL_RIGHT counts as horizontal, so the still fill runs along the width;
		// NONE_FILL_UP falls with UP and DOWN along the height.
		boolean horizontal = direction == ScrollDirection.LEFT || direction == ScrollDirection.RIGHT || direction == ScrollDirection.NONE_FILL_RIGHT;
		float length = horizontal ? scene.width : scene.height;
		// With period 1000, start 0, now 1250 and length 300: 250 / 1000 * 300 gives 75.
		float shift = (nowMillis - startMillis) % periodMillis / (float) periodMillis * length;
		// RIGHT and DOWN keep the positive shift, LEFT and UP reverse it, and the NONE modes drop
		// it.
		switch (direction) {
		case LEFT:
		case UP:
			shift = -shift;
			break;
		case NONE_FILL_RIGHT:
		case NONE_FILL_UP:
			shift = 0;
			break;
		}
		float x = scene.x + offsetX;
		float y = scene.y + offsetY;
		float position = (horizontal ? x : y) + shift;
		// The first copy starts at or before the screen's edge.
		position -= (float) Math.ceil(position / length) * length;
		float end = horizontal ? width : height;
		// Each copy starts one sprite length after the last, so the copies meet edge to edge; a
		// length of 300 from 0 on a 1000 wide screen draws at 0, 300, 600 and 900.
		for (; position < end; position += length) {
			scene.draw(batch, horizontal ? position : x, horizontal ? y : position);
		}
	}
}
