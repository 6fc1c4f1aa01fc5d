/*
 * Camera.scroll's choices; the NONE_FILL values tile the screen without moving.
 */
package com.pririlix.a;

public enum ScrollDirection {
	LEFT, RIGHT, UP, DOWN, NONE_FILL_RIGHT, NONE_FILL_UP
}
