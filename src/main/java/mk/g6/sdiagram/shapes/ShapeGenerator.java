/*
 * Builds Samsung Pen document objects for diagram shapes. Circles and rectangles become one
 * SpenObjectStroke whose points all share pressure 1 and a single ShapeTools timestamp, styled
 * from the given pen settings. Filled polygons are painted into a bitmap sized to the points'
 * bounding rect and wrapped in a SpenObjectImage placed over that rect. makeArrow puts a polygon
 * fill and an outline stroke into one container. loadImages must run before getImage, because
 * getImage reads the static bitmap cache that loadImages fills.
 */
package mk.g6.sdiagram.shapes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.SparseArray;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectContainer;
import com.samsung.android.sdk.pen.document.SpenObjectImage;
import com.samsung.android.sdk.pen.document.SpenObjectStroke;

import mk.g6.sdiagram.R;

public class ShapeGenerator {
	
	
	// Метод создает massiv в виде Окружности для создания объекта Контейнера точек, которые формируют окружность
	public static SpenObjectStroke makeCircle(SpenSettingPenInfo penInfo, float x, float y, float r) {
		PointF[] points = new PointF[65];
		float[] pressure = new float[points.length];
		int[] times = new int[points.length];
		int timestamp = ShapeTools.getTimestamp();
		for (int i = 0; i < points.length; i++) {
			// The step 5.625° is 360/64, so i = 64 gives 360° and the last point lands on the
			// first, closing the outline; angle 0 sits at (x+r, y).
			double angle = Math.toRadians(i * 5.625);
			points[i] = new PointF((float)(x+Math.cos(angle)*r), (float)(y+Math.sin(angle)*r));
			pressure[i] = 1;
			times[i] = timestamp;
		}
		SpenObjectStroke stroke = new SpenObjectStroke(penInfo.name, points, pressure, times, true);
		stroke.setPenSize(penInfo.size);
		stroke.setColor(penInfo.color);
		// Curve mode smooths the path between the 65 samples so that it reads as a round circle.
		stroke.setCurveEnabled(true);
		return stroke;
	}
	
	// Метод создает massiv в виде закругленного квадрата для создания объекта Контейнера точек, которые формируют закругленный квадрат
		public static SpenObjectStroke makeRoundedRect(SpenSettingPenInfo penInfo, int x, int y, int w, int h, int r) {
			int timestamp = ShapeTools.getTimestamp();
			// The 21 pressure entries and 21 times must match the 21 points below; the outline
			// starts on the top edge, runs clockwise on screen (y pointing down) and ends on its
			// first point.
			int i = 0;
			float[] pressure = {
					1, 1, 1, 1,
					1, 1, 1, 1,
					1, 1, 1, 1, 
					1, 1, 1, 1, 1,
					1, 1, 1, 1
			};
			int[] times = {
					timestamp, timestamp, timestamp, timestamp,
					timestamp, timestamp, timestamp, timestamp,
					timestamp, timestamp, timestamp, timestamp,
					timestamp, timestamp, timestamp, timestamp,
					timestamp, timestamp, timestamp, timestamp, timestamp
			};
			PointF[] points = new PointF[21];
			// Each straight edge gets points at 25%, 50% and 75% of the span between corners,
			// w-2r; for example, x=0, w=100, r=10 gives top points at x 30, 50 and 70, then corner
			// points (90,0) and (100,10).
			points[i++] = new PointF(x + (w-2*r)*0.25f + r, y);
			points[i++] = new PointF(x + (w-2*r)*0.50f + r, y);
			points[i++] = new PointF(x + (w-2*r)*0.75f + r, y);

			// Each corner is just the two points where its edges end, r apart on each axis; curve
			// mode rounds the turn between them.
			points[i++] = new PointF(x + w - r, y);
			points[i++] = new PointF(x + w, y + r);

			points[i++] = new PointF(x + w, y + (h-2*r)*0.25f + r);
			points[i++] = new PointF(x + w, y + (h-2*r)*0.50f + r);
			points[i++] = new PointF(x + w, y + (h-2*r)*0.75f + r);

			points[i++] = new PointF(x + w, y + h - r);
			points[i++] = new PointF(x + w - r, y + h);

			points[i++] = new PointF(x + (w-2*r)*0.75f + r, y + h);
			points[i++] = new PointF(x + (w-2*r)*0.50f + r, y + h);
			points[i++] = new PointF(x + (w-2*r)*0.25f + r, y + h);


			points[i++] = new PointF(x + r, y + h);
			points[i++] = new PointF(x, y + h - r);

			points[i++] = new PointF(x, y + (h-2*r)*0.75f + r);
			points[i++] = new PointF(x, y + (h-2*r)*0.50f + r);
			points[i++] = new PointF(x, y + (h-2*r)*0.25f + r);

			points[i++] = new PointF(x, y + r);
			points[i++] = new PointF(x + r, y);
			points[i++] = points[0];

			SpenObjectStroke stroke = new SpenObjectStroke(penInfo.name, points, pressure, times, true);
			stroke.setPenSize(penInfo.size);
			stroke.setColor(penInfo.color);
			stroke.setCurveEnabled(true);
			return stroke;
		}
		
		// Метод создает Массив точек - 5 точек нужно чтобы соединить все точки для создания Rect
				public static SpenObjectStroke makeRect(SpenSettingPenInfo penInfo, int x, int y, int w, int h) {
					int timestamp = ShapeTools.getTimestamp();	
					float[] pressure = {
							1, 1, 1, 1, 1
					};
					int[] times = {
							timestamp, timestamp, timestamp, timestamp, timestamp
					};
					// Four corners plus the first corner again, so the last edge is drawn back to
					// the start; curves are off below so the edges stay straight.
					PointF[] points = new PointF[5];
					points[0] = new PointF(x, y);
					points[1] = new PointF(x+w, y);
					points[2] = new PointF(x+w, y+h);
					points[3] = new PointF(x, y+h);
					points[4] = points[0];

					SpenObjectStroke stroke = new SpenObjectStroke(penInfo.name, points, pressure, times, true);
					stroke.setPenSize(penInfo.size);
					stroke.setColor(penInfo.color);
					stroke.setCurveEnabled(false);
					return stroke;
				}

	/**
	 * Cache of decoded drawables keyed by resource id; loadImages stores only the triangle, so
	 * getImage with any other id gets null and throws at getWidth.
	 */
	private static SparseArray<Bitmap> images = new SparseArray<Bitmap>();

	public static void loadImages(Context context) {
		images.put(R.drawable.triangle, BitmapFactory.decodeResource(context.getResources(), R.drawable.triangle));
	}
	
// Метод позволяет изменить цвет изображения, заполнить его определенным цветом без других градиентов
	public static Bitmap getImage(int id, int color) {
		Bitmap orgBmp = images.get(id);
		// Drawing into a new bitmap leaves the cached one unchanged for later tints.
		Bitmap bmp = Bitmap.createBitmap(orgBmp.getWidth(), orgBmp.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// MULTIPLY scales each source channel by the colour's channel over 255: white pixels take
		// the colour exactly and black stays black; for example, grey 128 under red 200 becomes
		// about 100.
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
		new Canvas(bmp).drawBitmap(orgBmp, 0, 0, paint);
		return bmp;
	}
	
public static Bitmap createPolygon(RectF rect, PointF[] points, int color) {
	float l = rect.left;
	float t = rect.top;
	// The bitmap covers only the bounding rect, truncated to whole pixels; a side under one pixel
	// becomes 0, which createBitmap rejects.
	Bitmap bmp = Bitmap.createBitmap((int)rect.width(), (int)rect.height(), Bitmap.Config.ARGB_8888);
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	paint.setColor(color);
	paint.setStyle(Paint.Style.FILL);
	Path path = new Path();
	// Points are shifted by the rect's top-left into bitmap coordinates; for example, with left
	// 100 and top 50, point (120,80) is drawn at (20,30).
	path.moveTo(points[0].x-l, points[0].y-t);
	for (int i = 1; i < points.length; i++) {
		PointF point = points[i];
		path.lineTo(point.x-l, point.y-t);
	}
	// The path is never closed explicitly; filling treats it as closed back to the first point.
	new Canvas(bmp).drawPath(path, paint);
	return bmp;
}

public static SpenObjectImage makeFilledPolygon(PointF[] points, int color) {
	RectF rect = ShapeTools.getRect(points);
	SpenObjectImage img = new SpenObjectImage();
	img.setImage(createPolygon(rect, points, color));
	// Placing the image at the same rect the bitmap was drawn for lines its pixels up with the
	// original page coordinates.
	img.setRect(rect, false);
	return img;
}

/**
 * Builds a head whose tip is at (cx, cy), laid out pointing along +x and then rotated by angle about
 * the tip. The fill image is appended before the outline stroke, so the outline draws on top.
 */
public static SpenObjectBase makeArrow(SpenSettingPenInfo penInfo, int arrowStyle, float cx, float cy, double angle) {
	RectF rect = new RectF();
	PointF[] points = null;
    boolean isCurve = false;
    float[] pressure;
    int[] times;
    SpenObjectContainer root = new SpenObjectContainer();

    // Only the exact values ARROW, TRIANGLE, FILL_TRIANGLE, ROMB and FILL_ROMB draw anything;
    // NONE, FILL_ARROW, FILL_TRIANGLE_DOUBLE or OR-combined flags reach default and return an
    // empty container.
    switch (arrowStyle) {
        // Стрелка
        case ArrowStyle.ARROW :
            // Open chevron with arms 20 back and 20 to either side of the tip; it gets a stroke
            // only and no fill object.
            points = new PointF[3];
            points[0] = ShapeTools.getRotated(cx - 20, cy - 20, angle, cx, cy);
            points[1] = ShapeTools.getRotated(cx, cy, angle, cx, cy);
            points[2] = ShapeTools.getRotated(cx - 20, cy + 20, angle, cx, cy);
            rect = ShapeTools.getRect(points);
            break;
        // Пустой треугольник
        case ArrowStyle.TRIANGLE:
            // Triangle 28 back and 14 to either side; with angle 0 and tip (100,100) the base
            // corners are (72,86) and (72,114), and point 3 repeats point 0 so the outline closes.
            points = new PointF[4];
            points[0] = ShapeTools.getRotated(cx - 28, cy - 14, angle, cx, cy);
            points[1] = ShapeTools.getRotated(cx, cy, angle, cx, cy);
            points[2] = ShapeTools.getRotated(cx - 28, cy + 14, angle, cx, cy);
            points[3] = ShapeTools.getRotated(cx - 28, cy - 14, angle, cx, cy);
            rect = ShapeTools.getRect(points);
            // The white fill hides whatever lies under the head, so the hollow triangle looks
            // empty inside its outline.
            root.appendObject(new SpenObjectPolygon(points, Color.WHITE).getSpenObject());
            break;
        // Заполненный треугольник
        case ArrowStyle.FILL_TRIANGLE:
            points = new PointF[4];
            points[0] = ShapeTools.getRotated(cx - 28, cy - 14, angle, cx, cy);
            points[1] = ShapeTools.getRotated(cx, cy, angle, cx, cy);
            points[2] = ShapeTools.getRotated(cx - 28, cy + 14, angle, cx, cy);
            points[3] = ShapeTools.getRotated(cx - 28, cy - 14, angle, cx, cy);
            rect = ShapeTools.getRect(points);
            root.appendObject(new SpenObjectPolygon(points, Color.BLACK).getSpenObject());
            break;
        // Пустой ромб
        case ArrowStyle.ROMB:
            points = new PointF[5];
            // Rhombus corners lie 28 back on the axis, 14 back at 14 to either side, and at the
            // tip; point 4 repeats point 0 to close the outline.
            points[0] = ShapeTools.getRotated(cx - 28, cy, angle, cx, cy);
            points[1] = ShapeTools.getRotated(cx - 14, cy - 14, angle, cx, cy);
            points[2] = ShapeTools.getRotated(cx, cy, angle, cx, cy);
            points[3] = ShapeTools.getRotated(cx - 14, cy + 14, angle, cx, cy);
            points[4] = points[0];
            rect = ShapeTools.getRect(points);
            root.appendObject(new SpenObjectPolygon(points, Color.WHITE).getSpenObject());
            break;
        // Заполненный ромб
        case ArrowStyle.FILL_ROMB:
            points = new PointF[5];
            points[0] = ShapeTools.getRotated(cx - 28, cy, angle, cx, cy);
            points[1] = ShapeTools.getRotated(cx - 14, cy - 14, angle, cx, cy);
            points[2] = ShapeTools.getRotated(cx, cy, angle, cx, cy);
            points[3] = ShapeTools.getRotated(cx - 14, cy + 14, angle, cx, cy);
            points[4] = points[0];
            rect = ShapeTools.getRect(points);
            root.appendObject(new SpenObjectPolygon(points, Color.BLACK).getSpenObject());
            break;
        default: return root;
    }

    float presure = 1;
    int timestamp = ShapeTools.getTimestamp();
    // Sized to the chosen case's point count of 3, 4 or 5.
    pressure = new float[points.length];
    times = new int[points.length];
    for (int i = 0; i < points.length; i++) {
        pressure[i] = presure;
        times[i] = timestamp;
    }
    SpenObjectStroke stroke = new SpenObjectStroke(penInfo.name, points, pressure, times, true);
    stroke.setCurveEnabled(isCurve);
    stroke.setPenSize(penInfo.size);
    stroke.setColor(penInfo.color);
    // The bounds come from the same rotated points as the outline.
    stroke.setRect(rect, false);

    root.appendObject(stroke);

    return root;
}


}
