/*
 * Scene.position treats LEFT like TOP and RIGHT like BOTTOM.
 */
package com.pririlix.a;

public enum Alignment {
	LEFT, RIGHT, CENTER, RIGHT_EDGE_TO_CENTER, TOP, BOTTOM
}
