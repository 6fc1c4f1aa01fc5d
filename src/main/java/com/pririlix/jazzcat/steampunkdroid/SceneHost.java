/*
 * DroidSceneHost implements it by switching the engine's touch events.
 */
package com.pririlix.jazzcat.steampunkdroid;

/**
 * What the renderer asks of the surface that shows it.
 */
public interface SceneHost {

	void setTouchEnabled(boolean enabled);
}
