// Replacement for the pen SDK's stroke: points with pressures and times, pen name, colour, size
// and curve flag. Its rect is the bounds of its points; setRect moves and scales the points.
package com.samsung.android.sdk.pen.document;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class SpenObjectStroke extends SpenObjectBase {
	private final ArrayList<PointF> points = new ArrayList<>();
	private final ArrayList<Float> pressures = new ArrayList<>();
	private final ArrayList<Integer> times = new ArrayList<>();
	private String penName;
	private int color = Color.BLACK;
	private float penSize = 10;
	private boolean curve;

	public SpenObjectStroke() {
		super(TYPE_STROKE);
	}

	public SpenObjectStroke(String penName) {
		this();
		this.penName = penName;
	}

	public SpenObjectStroke(String penName, boolean curve) {
		this(penName);
		this.curve = curve;
	}

	public SpenObjectStroke(String penName, PointF[] points, float[] pressures, int[] timeStamps, boolean curve) {
		this(penName, curve);
		setPoints(points, pressures, timeStamps);
	}

	public void addPoint(PointF point, float pressure, int timeStamp) {
		points.add(new PointF(point.x, point.y));
		pressures.add(pressure);
		times.add(timeStamp);
	}

	public void setPoints(PointF[] points, float[] pressures, int[] timeStamps) {
		this.points.clear();
		this.pressures.clear();
		this.times.clear();
		for (int i = 0; i < points.length; i++) {
			addPoint(points[i], pressures[i], timeStamps[i]);
		}
	}

	/** Copies of the points. */
	public PointF[] getPoints() {
		PointF[] ret = new PointF[points.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new PointF(points.get(i).x, points.get(i).y);
		}
		return ret;
	}

	public float[] getPressures() {
		float[] ret = new float[pressures.size()];
		for (int i = 0; i < ret.length; i++) ret[i] = pressures.get(i);
		return ret;
	}

	public int[] getTimeStamps() {
		int[] ret = new int[times.size()];
		for (int i = 0; i < ret.length; i++) ret[i] = times.get(i);
		return ret;
	}

	@Override
	public RectF getRect() {
		if (points.isEmpty()) return super.getRect();
		PointF p = points.get(0);
		RectF ret = new RectF(p.x, p.y, p.x, p.y);
		for (PointF q : points) ret.union(q.x, q.y);
		return ret;
	}

	@Override
	boolean hasContent() {
		return !points.isEmpty();
	}

	@Override
	void map(RectF from, RectF to) {
		for (PointF p : points) {
			p.set(mapX(p.x, from, to), mapY(p.y, from, to));
		}
		super.map(from, to);
	}

	public String getPenName() {
		return penName;
	}

	public void setPenName(String penName) {
		this.penName = penName;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getPenSize() {
		return penSize;
	}

	public void setPenSize(float penSize) {
		this.penSize = penSize;
	}

	public boolean isCurveEnabled() {
		return curve;
	}

	public void setCurveEnabled(boolean curve) {
		this.curve = curve;
	}
}
