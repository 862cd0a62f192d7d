/*
 * Draws a filled outline into its own bitmap and hands it to the pen SDK as a SpenObjectImage.
 * Each constructor sizes the bitmap and builds a path in bitmap coordinates; for point lists, the
 * path is shifted so the bounding box's top-left is 0,0. It then calls setColor to clear the
 * bitmap, fill the path and set it as the image, and places the image at the given rect. The
 * bitmap is owned here and freed by destroy or finalize, and setColor draws into it, so setColor
 * must not be called after destroy.
 */
package mk.g6.sdiagram.shapes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.Log;

import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectImage;

import java.util.List;

public class SpenObjectPolygon {
	private Path path;
	private Bitmap bmp;
	SpenObjectImage img;
	private int color;
	
	/**
	 * The bitmap size is the bounding box truncated to int, so each side must reach at least 1 or
	 * createBitmap throws; the image is tagged use=polygon for equals.
	 */
	public SpenObjectPolygon(PointF[] points, int color) {
		RectF rect = ShapeTools.getRect(points);
		img = new SpenObjectImage();
		float minX = rect.left, minY = rect.top;
		
		bmp = Bitmap.createBitmap((int)rect.width(), (int)rect.height(), Bitmap.Config.ARGB_8888);		

		path = new Path();
		path.moveTo(points[0].x  - minX, points[0].y  - minY);
		for(int i = 1; i < points.length; i++){
			path.lineTo(points[i].x  - minX, points[i].y  - minY);
		}
		setColor(color);
		img.setRect(rect, false);
		img.setExtraDataString("use", "polygon");
	}
	
	public SpenObjectPolygon(List<PointF> points, int color) {
		RectF rect = ShapeTools.getRect(points);
		img = new SpenObjectImage();
		float minX = rect.left, minY = rect.top;
		
		bmp = Bitmap.createBitmap((int)rect.width(), (int)rect.height(), Bitmap.Config.ARGB_8888);		

		path = new Path();
		path.moveTo(points.get(0).x  - minX, points.get(0).y  - minY);
		PointF p;
		for(int i = 1; i < points.size(); i++){
			p = points.get(i);
			path.lineTo(p.x  - minX, p.y  - minY);
		}
		setColor(color);
		img.setRect(rect, false);
		img.setExtraDataString("use", "polygon");
	}

	/**
	 * Swaps in the wrapped image and tags it; the bitmap and path stay, and the next setColor
	 * writes into the new image.
	 */
	public void setImg(SpenObjectImage img) {
		this.img = img;
		img.setExtraDataString("use", "polygon");
	}

	@Override
	public boolean equals(Object o) {
		// Any object tagged use=polygon counts as equal, whichever polygon it came from; otherwise
		// Object's identity check applies.
		if(o instanceof SpenObjectBase) {
			SpenObjectBase obj = (SpenObjectBase)o;
			if(obj.hasExtraDataString("use") 
					&& obj.getExtraDataString("use").equalsIgnoreCase("polygon")) 
				return true;
		}
		return super.equals(o);
	}

	@Override
	public String toString() {
		// Logs the bitmap size and recycled state, then returns Object's default text.
		Log.i("bmp", bmp.getWidth() + " " + bmp.getHeight() + " " + bmp.isRecycled());
		return super.toString();
	}

	/**
	 * The path starts at the implicit (0,0) and traces the rect's outline in bitmap coordinates;
	 * this image is not tagged.
	 */
	public SpenObjectPolygon(RectF rect, int color) {
		img = new SpenObjectImage();
		bmp = Bitmap.createBitmap((int)rect.width(), (int)rect.height(), Bitmap.Config.ARGB_8888);		

		path = new Path();
		path.lineTo(rect.width(), 0);
		path.lineTo(rect.width(), rect.height());
		path.lineTo(0, rect.height());
		path.lineTo(0, 0);

		setColor(color);
		img.setRect(rect, false);
	}

	/**
	 * The circle is centred at (radius, radius), so it fits the bitmap only when the rect is at
	 * least 2·radius on each side.
	 */
	public SpenObjectPolygon(RectF rect, int color, int radius) {
		img = new SpenObjectImage();
		bmp = Bitmap.createBitmap((int)rect.width(), (int)rect.height(), Bitmap.Config.ARGB_8888);		

		path = new Path();
		path.addCircle(radius, radius, radius, Path.Direction.CW);

		setColor(color);
		img.setRect(rect, false);
	}

	/**
	 * The bitmap is w by h, independent of rect, and holds a rounded rectangle with corner radius
	 * r.
	 */
	public SpenObjectPolygon(RectF rect, int color, int w, int h, int r) {
		img = new SpenObjectImage();
		bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);		

		path = new Path();
		path.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);

		setColor(color);
		img.setRect(rect, false);
	}

	public SpenObjectPolygon(List<PointF> points, int color, float xScale, float yScale) {
		RectF rect = ShapeTools.getRect(points);
		img = new SpenObjectImage();
		float minX = rect.left, minY = rect.top;

		bmp = Bitmap.createBitmap((int)rect.width(), (int)rect.height(), Bitmap.Config.ARGB_8888);		

		path = new Path();
		path.moveTo(points.get(0).x  - minX, points.get(0).y  - minY);
		PointF p;
		for(int i = 1; i < points.size(); i++){
			p = points.get(i);
			path.lineTo(p.x  - minX, p.y  - minY);
		}

		setColor(color, xScale, yScale);

		img.setRect(rect, false);
		img.setExtraDataString("use", "polygon");
	}

	/**
	 * The scale is applied about the bitmap centre, so an xScale of 0.5 halves the shape's width
	 * toward the middle.
	 */
	public void setColor(int color, float xScale, float yScale) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.color = color;
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		Canvas canvas = new Canvas(bmp);
		// Clears the old pixels first, so a colour change does not blend with the previous fill.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.scale(xScale, yScale, bmp.getWidth()*0.5f, bmp.getHeight()*0.5f);
		canvas.drawPath(path, paint);
		img.setImage(bmp);
	}

	public void setColor(int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.color = color;
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawPath(path, paint);
		img.setImage(bmp);
	}

	public int getColor() {
		return color;
	}

	public SpenObjectImage getSpenObject(){
		return img;
	}

	@Override
	protected void finalize() throws Throwable {
		try{
			bmp.recycle();
		}catch(Throwable t){t.printStackTrace();}
		super.finalize();
	}

	public void destroy() {
		bmp.recycle();
	}
}
