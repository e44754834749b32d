package com.solrevio.plot;

import android.graphics.PointF;

public class Data {

	/**
	 * Index of the point being dragged in PlotView, shared by all instances; -1 means none.
	 */
	public static int picked = -1;
	/**
	 * 2D plot용 기본정보
	 * 
	 */
	float x;
	float y;

	/**
	 * View coordinates, filled by PlotView.setPosData and used for touch hit testing.
	 */
	public PointF point = new PointF(); // which point where plotted on canvas.

	public long dbId = -1; // linked database record index for changes

	public Data(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Data(float x, float y, long dbId) {
		this.x = x;
		this.y = y;
		this.dbId = dbId;
	}

	public String getValue() {
		String res = null;
		try {
			res = Float.toString(y);
		} catch (Exception e) {

		}
		return res;
	}

	@Override
	public String toString() {
		return "Data [x=" + x + ", y=" + y + ", dbId=" + dbId + "]";
	}

}
