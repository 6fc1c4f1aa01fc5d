/*
 * Phases of an Envelope; update leaves HOLD and NONE as they are.
 */
package com.pririlix.a;

public enum EnvelopeState {
	NONE, ATTACK, HOLD, RELEASE_1, RELEASE_2
}
