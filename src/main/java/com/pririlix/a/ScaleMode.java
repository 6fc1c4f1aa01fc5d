/*
 * How Scene.ratio scales a sprite on one axis from the screen.
 */
package com.pririlix.a;

public enum ScaleMode {
	MATCH_WIDTH, MATCH_HEIGHT, MATCH_HALF_WIDTH, FILL, FILL_ROTATED
}
