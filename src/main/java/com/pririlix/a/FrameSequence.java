/*
 * Chooses which sprite index to show at a given time in a looping animation. The frames are added
 * with addFrame, up to the capacity given at construction.
 */
package com.pririlix.a;

/**
 * Sprite indices, each shown for its own duration, looping.
 */
public class FrameSequence {

	private int[] spriteIndices;
	private int[] durations;
	private int frameCount;
	private int totalMillis;

	public FrameSequence(int capacity) {
		spriteIndices = new int[capacity];
		durations = new int[capacity];
	}

	public void addFrame(int spriteIndex, int durationMillis) {
		spriteIndices[frameCount] = spriteIndex;
		durations[frameCount] = durationMillis;
		frameCount++;
		totalMillis += durationMillis;
	}

	public int durationMillis() {
		return totalMillis;
	}

	/** The sprite shown elapsedMillis after the start; the first one before the start. */
	int spriteAt(long elapsedMillis) {
		// Times before the start show frame 0. With durations 100, 50 and 50, a time of 199 leaves
		// 99 after the first frame and 49 after the second, so it lands on the third.
		long time = (elapsedMillis < 0) ? 0 : elapsedMillis % totalMillis;
		int frame = 0;
		while (time >= durations[frame]) {
			time -= durations[frame];
			frame++;
		}
		return spriteIndices[frame];
	}
}
