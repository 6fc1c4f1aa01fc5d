/*
 * The colours ColorChangeTask saves by name, such as "Purple" for PURPLE.
 */
package com.pririlix.jazzcat.steampunkdroid;

public enum DroidColor {
	GREEN, BLUE, RED, PURPLE, AMBER, GRAY
}
