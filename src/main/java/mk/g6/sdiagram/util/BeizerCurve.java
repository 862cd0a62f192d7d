package mk.g6.sdiagram.util;

import android.graphics.PointF;

/**
 * Cubic Bezier curve defined by four control points: first and last are the endpoints, and second
 * and thrid only pull the curve's shape.
 */
public class BeizerCurve {

	PointF first;
	PointF second;
	PointF thrid;
	PointF last;
	
	/**
	 * Construct between points
	 */
	public BeizerCurve(PointF a, PointF b, PointF c, PointF d) {
		first = a;
		second = b;
		thrid = c;
		last = d;
	}
	
	/**
	 * Construct between points and handles
	 * 
	 * @param a
	 *            point
	 * @param b
	 *            handle
	 * @param s1
	 *            size of first point's handle
	 * @param c
	 *            point
	 * @param d
	 *            handle
	 * @param s2
	 *            size of second point's handle
	 */
	public BeizerCurve(PointF a, PointF b, float s1, PointF c, PointF d, float s2) {
		// The inner control points sit 70% of the endpoint distance out along each handle. For
		// example, endpoints 100 apart give inner points 70 from each endpoint.
		float len = PointF.length(a.x - c.x, a.y - c.y);
		
		first = calcPoint(a, b, s1);
		second = calcPoint(a, b, len * 0.7f);
		thrid = calcPoint(c, d, len * 0.7f);
		last = calcPoint(c, d, s2);
	}
	
	/**
	 * Returns the point at distance size from m in the direction from h to m, that is, away from
	 * the handle. If h equals m the length is zero and the coordinates come out NaN.
	 */
	private static PointF calcPoint(PointF m, PointF h, float size) {
		float len, dx, dy;
		PointF p;
		dx = m.x - h.x;
		dy = m.y - h.y;
		len = PointF.length(dx, dy);
		size = size / len;
		p = new PointF(m.x + dx * size, m.y + dy * size);
		return p;
	}

	// Curve Representation
	public PointF getFirst() {
		return first;
	}

	public PointF getSecond() {
		return second;
	}
	
	public PointF getLast() {
		return last;
	}
	
	public PointF getThrid() {
		return thrid;
	}
	
	//Info methods:
	public float getLength() {
		// This is the length of the control polygon, which is never shorter than the curve itself.
		float d1, d2, d3;
		d1 = PointF.length(first.x - second.x, first.y - second.y);
		d2 = PointF.length(second.x - thrid.x, second.y - thrid.y);
		d3 = PointF.length(thrid.x - last.x, thrid.y - last.y);
		return d1 + d2 + d3;
	}
	
	//Calculation methods:
	
	/**
	 * Get point at (0..1)
	 * 
	 * @param pos
	 *            from 0 to 1
	 * @return point of beizer curve
	 */
	public PointF getPoint(float pos) {
		// De Casteljau evaluation: pos 0 yields first and pos 1 yields last.
		float x1, y1, x2, y2, x3, y3;
		float _pos = 1 - pos;

		x1 = (first.x * _pos + second.x * pos) * _pos + 
				(second.x * _pos + thrid.x * pos) * pos;
		y1 = (first.y * _pos + second.y * pos) * _pos + 
				(second.y * _pos + thrid.y * pos) * pos;

		x2 = (second.x * _pos + thrid.x * pos) * _pos + 
				(thrid.x * _pos + last.x * pos) * pos;
		y2 = (second.y * _pos + thrid.y * pos) * _pos + 
				(thrid.y * _pos + last.y * pos) * pos;

		x3 = x1 * _pos + x2 * pos;
		y3 = y1 * _pos + y2 * pos;

		return new PointF(x3, y3);
	}
}
