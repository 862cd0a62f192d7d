// Stand-in for the pen SDK's shape recogniser. It joins the points of the input strokes into one
// path and answers, posted to the main thread, with one container: a closed round path becomes a
// 65-point circle stroke ending on its first point, any other closed path its bounding rectangle
// as four 3-point strokes, an open path a 3-point stroke from its first to its last point. A request
// without strokes gets no answer.
package com.samsung.android.sdk.pen.recognition;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectContainer;
import com.samsung.android.sdk.pen.document.SpenObjectStroke;

import java.util.ArrayList;
import java.util.List;

public class SpenShapeRecognition extends SpenRecognitionBase {
	/** A path is closed when its ends are nearer than this share of its larger side. */
	static final float CLOSED_GAP = 0.25f;
	/** A closed path is round when its mean distance from the inscribed ellipse, in half-sides, is below this. */
	static final float ROUND_ERROR = 0.08f;
	private static final int SAMPLES = 64;

	SpenShapeRecognition() {
	}

	@Override
	public void request(List<SpenObjectBase> input) {
		final List<SpenObjectBase> in = new ArrayList<>(input);
		final List<SpenObjectBase> out = recognize(in);
		// A request without strokes (as after a selection drag) gets no answer.
		if (out.isEmpty()) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onResult(in, out);
			}
		});
	}

	static List<SpenObjectBase> recognize(List<SpenObjectBase> input) {
		List<SpenObjectBase> out = new ArrayList<>();
		List<PointF> path = new ArrayList<>();
		SpenObjectStroke pen = null;
		for (SpenObjectBase obj : input) {
			if (!(obj instanceof SpenObjectStroke)) continue;
			if (pen == null) pen = (SpenObjectStroke) obj;
			for (PointF p : ((SpenObjectStroke) obj).getPoints()) path.add(p);
		}
		if (path.isEmpty()) return out;

		PointF first = path.get(0), last = path.get(path.size() - 1);
		RectF b = new RectF(first.x, first.y, first.x, first.y);
		for (PointF p : path) b.union(p.x, p.y);
		boolean closed = path.size() > 2 && b.width() >= 1 && b.height() >= 1
				&& dist(first, last) <= CLOSED_GAP * Math.max(b.width(), b.height());

		SpenObjectContainer result = new SpenObjectContainer();
		if (!closed) {
			result.appendObject(line(pen, first, last));
		} else if (isRound(path, b)) {
			PointF[] points = new PointF[65];
			float r = (b.width() + b.height()) / 4;
			for (int i = 0; i < 64; i++) {
				double a = 2 * Math.PI * i / 64;
				points[i] = new PointF(b.centerX() + (float) Math.cos(a) * r, b.centerY() + (float) Math.sin(a) * r);
			}
			points[64] = new PointF(points[0].x, points[0].y);
			result.appendObject(stroke(pen, points));
		} else {
			PointF[] c = { new PointF(b.left, b.top), new PointF(b.right, b.top),
					new PointF(b.right, b.bottom), new PointF(b.left, b.bottom) };
			for (int i = 0; i < 4; i++) result.appendObject(line(pen, c[i], c[(i + 1) % 4]));
		}
		out.add(result);
		return out;
	}

	/** Samples the closed path evenly along its length and compares it with the ellipse inscribed in b. */
	private static boolean isRound(List<PointF> path, RectF b) {
		List<PointF> ring = new ArrayList<>(path);
		ring.add(path.get(0));
		float length = 0;
		for (int i = 1; i < ring.size(); i++) length += dist(ring.get(i - 1), ring.get(i));
		if (length == 0) return false;
		float error = 0, step = length / SAMPLES, walked = 0, next = 0;
		int count = 0;
		for (int i = 1; i < ring.size() && count < SAMPLES; i++) {
			PointF p = ring.get(i - 1), q = ring.get(i);
			float d = dist(p, q);
			while (d > 0 && next <= walked + d && count < SAMPLES) {
				float t = (next - walked) / d;
				float u = (p.x + (q.x - p.x) * t - b.centerX()) / (b.width() / 2);
				float v = (p.y + (q.y - p.y) * t - b.centerY()) / (b.height() / 2);
				error += Math.abs((float) Math.hypot(u, v) - 1);
				count++;
				next += step;
			}
			walked += d;
		}
		return count > 0 && error / count < ROUND_ERROR;
	}

	private static SpenObjectStroke line(SpenObjectStroke pen, PointF a, PointF b) {
		PointF mid = new PointF((a.x + b.x) / 2, (a.y + b.y) / 2);
		return stroke(pen, new PointF[] { new PointF(a.x, a.y), mid, new PointF(b.x, b.y) });
	}

	private static SpenObjectStroke stroke(SpenObjectStroke pen, PointF[] points) {
		float[] pressures = new float[points.length];
		int[] times = new int[points.length];
		java.util.Arrays.fill(pressures, 1);
		SpenObjectStroke s = new SpenObjectStroke(pen.getPenName(), points, pressures, times, false);
		s.setColor(pen.getColor());
		s.setPenSize(pen.getPenSize());
		return s;
	}

	private static float dist(PointF a, PointF b) {
		return PointF.length(a.x - b.x, a.y - b.y);
	}
}
