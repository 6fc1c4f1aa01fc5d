/*
 * Keeps the tag it is built with in a final field.
 */
package com.pririlix.a;

public class Logger {

	private final String tag;

	public Logger(String tag) {
		this.tag = tag;
	}
}
