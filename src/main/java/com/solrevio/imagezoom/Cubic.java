package com.solrevio.imagezoom;

public class Cubic {
	public static float easeOut(float time, float start, float end, float duration) {
		// Returns start at time 0 and start + end at time = duration; halfway gives start + 0.875
		// * end.
		float f = (time = time / duration - 1) * time * time + 1;
		return end * f + start;
	}
}
