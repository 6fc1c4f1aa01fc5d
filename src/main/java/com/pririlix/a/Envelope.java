/*
 * Tracks which timed phase an animation is in and how far through it. start() sets a phase and its
 * start time. update() is then called with the current time and whether a touch is down, and
 * progress() gives the fraction of the current phase. Each phase ends at its start plus its
 * length, so update gives the same result however long it has been since the last call.
 */
package com.pririlix.a;

/**
 * Timed states of an animation: ATTACK, then HOLD while touched or RELEASE_1 when not, then
 * RELEASE_2 and NONE. HOLD lasts until start() moves it on.
 */
public class Envelope {

	private int attackMillis;
	private int holdMillis;
	private int releaseMillis;
	private EnvelopeState state = EnvelopeState.NONE;
	private long stateStartMillis;
	private float progress;

	public Envelope(int attackMillis, int holdMillis, int releaseMillis) {
		this.attackMillis = attackMillis;
		this.holdMillis = holdMillis;
		this.releaseMillis = releaseMillis;
	}

	public void start(EnvelopeState state, long startMillis) {
		this.state = state;
		stateStartMillis = startMillis;
		progress = 0;
	}

	public EnvelopeState getState() {
		return state;
	}

	/** Moves through every state whose time has passed, each starting where the last one ended. */
	public void update(long nowMillis, boolean touchDown) {
		while (true) {
			int lengthMillis;
			EnvelopeState next;
			switch (state) {
			case ATTACK:
				lengthMillis = attackMillis;
				// The update call that sees the attack end decides through touchDown whether the
				// next phase is HOLD.
				next = touchDown ? EnvelopeState.HOLD : EnvelopeState.RELEASE_1;
				break;
			case RELEASE_1:
				// RELEASE_1 lasts holdMillis.
				lengthMillis = holdMillis;
				next = EnvelopeState.RELEASE_2;
				break;
			case RELEASE_2:
				lengthMillis = releaseMillis;
				next = EnvelopeState.NONE;
				break;
			// HOLD and NONE have no length, so the loop stops there with zero progress.
			default:
				progress = 0;
				return;
			}
			long elapsedMillis = nowMillis - stateStartMillis;
			if (elapsedMillis < lengthMillis) {
				progress = Math.max(0, elapsedMillis / (float) lengthMillis);
				return;
			}
			// Adding the length, rather than using nowMillis, keeps later phases on time: start
			// 1000, attack 400 and hold 800 put RELEASE_2 at 2200.
			stateStartMillis += lengthMillis;
			state = next;
		}
	}

	public float progress() {
		return progress;
	}

	public long stateStartMillis() {
		return stateStartMillis;
	}

	public int attackMillis() {
		return attackMillis;
	}

	public int releaseMillis() {
		return releaseMillis;
	}

	public int totalMillis() {
		return attackMillis + holdMillis + releaseMillis;
	}
}
