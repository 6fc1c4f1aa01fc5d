/*
 * Thrown by Scene.loadTexture when a resource will not decode into a bitmap.
 */
package com.pririlix.a;

public class SceneLoadException extends Exception {

	public SceneLoadException(String message) {
		super(message);
	}
}
