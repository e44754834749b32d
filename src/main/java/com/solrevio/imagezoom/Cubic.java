package com.solrevio.imagezoom;

public class Cubic {
	public static float easeOut(float time, float start, float change, float duration) {
		// Returns start at time 0 and start + change at time = duration; halfway gives start +
		// 0.875 * change.
		float f = (time = time / duration - 1) * time * time + 1;
		return change * f + start;
	}
}
