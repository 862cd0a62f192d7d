/*
 * Static helpers over pen SDK objects: they classify a stroke container into a ShapeType by stroke
 * and point counts, flatten nested containers into points or strokes, save strokes to nested JSON
 * and rebuild them, and do small geometry. getAllStrokesAsJson and createShapes work as a pair:
 * the array nesting written for a container is what createShapes reads to choose between making a
 * group and making strokes.
 */
package mk.g6.sdiagram.shapes;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectContainer;
import com.samsung.android.sdk.pen.document.SpenObjectStroke;

import java.util.ArrayList;
import java.util.List;

import mk.g6.sdiagram.util.JsonStructureException;
import mk.g6.sdiagram.util.Utills;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShapeTools {
	
	/**
	 * Returns one point array per direct child, index-aligned with getObjectList; a child that is
	 * not a stroke gets an empty array, and nested containers are not searched.
	 */
	public static PointF[][] recognizeStrokeTypes(SpenObjectContainer cont){
		ArrayList<SpenObjectBase> childs = cont.getObjectList();
		PointF[][] arr = new PointF[childs.size()][];
		SpenObjectBase objChild;
		for(int i = 0;i < arr.length; i++) {
			objChild = childs.get(i);
			if(objChild instanceof SpenObjectStroke) {
				arr[i] = ((SpenObjectStroke)objChild).getPoints();
			}else {
				arr[i] = new PointF[0];
			}
		}
		return arr;
	}
	
	/**
	 * Decides by the number of strokes and the points in each, reading 3-point strokes as straight
	 * segments. It expects at least one child, with points in the first and last entries. Example:
	 * three 3-point strokes, where the first stroke's start lies within 1 of the last stroke's
	 * end, give TRIANGLE.
	 */
	public static ShapeType recognizeShapeType(SpenObjectContainer cont) {
		PointF[][] childs = recognizeStrokeTypes(cont);
		int bsize = childs.length;
		PointF p1, p2, p3, p4;
		p1 = childs[0][0];
		p4 = childs[bsize - 1][childs[bsize - 1].length - 1];
		// If the first and last points are more than 1 unit apart, the shape is open and counts as
		// a curve, whatever its stroke count, except a single 3-point stroke: that is a line.
		if((bsize > 1 || childs[0].length != 3) && PointF.length(p1.x - p4.x, p1.y - p4.y) > 1) {
			return ShapeType.CURVE;
		}
		if(childs.length == 1) {
			if(childs[0].length == 3) {
				p1 = childs[0][0]; p3 = childs[0][2];
				// When the first and third points are under 1 apart, the segment has no length.
				if(PointF.length(p1.x - p3.x, p1.y - p3.y) < 1)return ShapeType.DOT;
				return ShapeType.LINE;
			}
			// A lone closed 65-point stroke is CIRCLE when the start-to-end distance minus the
			// start-to-second-point distance is under 5.
			if(childs[0].length == 65) {
				p2 = childs[0][1];
				if((PointF.length(p1.x - p4.x, p1.y - p4.y) - PointF.length(p1.x - p2.x, p1.y - p2.y) < 5))
					return ShapeType.CIRCLE;
				return ShapeType.CURVE;
			}
		}
		if(childs.length == 2) {
			if(childs[0].length == 3 && childs[1].length == 3) {
				return ShapeType.ARROW;
			}
		}
		if(childs.length == 3) {
			if(childs[0].length == 3 && childs[1].length == 3 && childs[2].length == 3) {
				return ShapeType.TRIANGLE;
			}
		}
		if(childs.length == 4) {
			if(childs[0].length == 3 && childs[1].length == 3 && childs[2].length == 3 && childs[3].length == 3) {
				p1 = childs[0][0]; p2 = childs[1][0]; p3 = childs[2][0]; p4 = childs[3][0];
				// equal diagonals mean a rectangle, otherwise a rhombus
				float len0 = PointF.length(p1.x - p3.x, p1.y - p3.y);
				float len1 = PointF.length(p2.x - p4.x, p2.y - p4.y);
				// Example: start points (0,5), (4,0), (8,5) and (4,10) give diagonals 8 and 10, so
				// the result is ROMB.
				if(Math.abs(len0 - len1) < 1) {
					return ShapeType.RECT;
				}
				return ShapeType.ROMB;
			}
		}
		return ShapeType.UNKNOWN;
	}
	
	public static void clearSpenObjectContainer(SpenObjectContainer cont) {
		ArrayList<SpenObjectBase> childs = cont.getObjectList();
		for(int i = 0; i < childs.size(); i++) {
			cont.removeObject(childs.get(i));
		}
	}

	/**
	 * Casts uptime in milliseconds to int, keeping the low 32 bits; createShapes stamps stroke
	 * points with it.
	 */
	public static int getTimestamp() {
		return (int)SystemClock.uptimeMillis();
	}
	
	/**
	 * Returns the index of the point nearest to p, or -1 when the array is empty; ties keep the
	 * earlier index, and only distances below 999999 count.
	 */
	public static int getBestPoint(PointF[] sides, PointF p) {
		int sideIndex = -1;
		float dl, minDl = 999999; 
		for(int i = 0; i < sides.length; i++) {
			dl = PointF.length(sides[i].x - p.x, sides[i].y - p.y);
			if(dl < minDl) {
				minDl = dl;
				sideIndex = i;
			}
		}
		return sideIndex;
	}
	
	public static int getBestPoint(List<PointF> sides, PointF p) {
		int sideIndex = -1;
		float dl, minDl = 999999; 
		for(int i = 0; i < sides.size(); i++) {
			PointF p1 = sides.get(i);
			dl = PointF.length(p1.x - p.x, p1.y - p.y);
			if(dl < minDl) {
				minDl = dl;
				sideIndex = i;
			}
		}
		return sideIndex;
	}
	
	/**
	 * Appends the points of every stroke under pObj, depth first in child order, without clearing
	 * mPoints; other object types add nothing.
	 */
	public static void getAllShapePoint(SpenObjectBase pObj, List<PointF> mPoints) {
		if(pObj instanceof SpenObjectContainer) {
			ArrayList<SpenObjectBase> childs = ((SpenObjectContainer) pObj).getObjectList();
			for(SpenObjectBase objChild : childs) {
				getAllShapePoint(objChild, mPoints);
			}
		}else if(pObj instanceof SpenObjectStroke) {
			PointF[] points = ((SpenObjectStroke)pObj).getPoints();
			for(int i = 0; i < points.length; i++) {
				mPoints.add(points[i]);
			}
		}
	}
	
	public static void getAllStrokeObjects(SpenObjectBase pObj, List<SpenObjectStroke> mStrokes) {
		if(pObj instanceof SpenObjectContainer) {
			ArrayList<SpenObjectBase> childs = ((SpenObjectContainer) pObj).getObjectList();
			for(SpenObjectBase objChild : childs) {
				getAllStrokeObjects(objChild, mStrokes);
			}
		}else if(pObj instanceof SpenObjectStroke) {
			mStrokes.add((SpenObjectStroke)pObj);
		}
	}
	
	/**
	 * A stroke becomes an array holding one object, and a non-empty container becomes an array of
	 * its children's arrays, so createShapes can tell them apart by the first element; other
	 * object types give an empty array.
	 */
	public static JSONArray getAllStrokesAsJson(SpenObjectBase pObj) throws JSONException {
		JSONArray jarr = new JSONArray();
		if(pObj instanceof SpenObjectContainer) {
			ArrayList<SpenObjectBase> childs = ((SpenObjectContainer) pObj).getObjectList();
			for(SpenObjectBase objChild : childs) {
				jarr.put(getAllStrokesAsJson(objChild));
			}
		}else if(pObj instanceof SpenObjectStroke) {
			JSONObject jobj = new JSONObject();
			JSONArray jarrPoints = new JSONArray();
			PointF[] points = ((SpenObjectStroke)pObj).getPoints();
			for(PointF point : points) {
				// Coordinates are stored as int hundredths, truncated: x = 12.345 is written as
				// 1234 and read back by createShapes as 12.34.
				jarrPoints.put((int)(point.x * 100));
				jarrPoints.put((int)(point.y * 100));
			}
			jobj.put("points", jarrPoints);
			RectF rect = pObj.getRect();
			JSONArray jobjRect = new JSONArray().put(rect.left).put(rect.top).put(rect.right).put(rect.bottom);
			jobj.put("rect", jobjRect);
			jobj.put("isCurve", ((SpenObjectStroke)pObj).isCurveEnabled());
			jarr.put(jobj);
		}
		return jarr;
	}

	/**
	 * Rebuilds strokes from getAllStrokesAsJson output, taking colour, pen name and size from
	 * penInfo; all strokes made in one call share one timestamp and pressure 1.0. It returns the
	 * new group for nested arrays, the lone stroke for a one-object array, and cont otherwise.
	 */
	public static SpenObjectBase createShapes(SpenObjectContainer cont, JSONArray jarr, SpenSettingPenInfo penInfo) throws JSONException {
		int size = jarr.length();
		if(size == 0) { 
			new Exception("Saved shape doesn't look fine..").printStackTrace();
			return cont;
		}
		if(jarr.get(0) instanceof JSONArray) {
			SpenObjectContainer group = new SpenObjectContainer();
			for(int o = 0; o < size; o++) {
				createShapes(group, jarr.getJSONArray(o), penInfo);
			}
			cont.appendObject(group);
			cont = group;
		}else {
			int timeStamp = getTimestamp();
			for(int o = 0; o < size; o++) {
				JSONObject jobj = jarr.getJSONObject(o);
				JSONArray jarrPoints = jobj.getJSONArray("points");
				SpenObjectStroke stroke = new SpenObjectStroke(penInfo.name,true);
				stroke.setColor(penInfo.color);
				stroke.setPenName(penInfo.name);
				stroke.setPenSize(penInfo.size);
				int parsCount = jarrPoints.length();
				// Reads x,y pairs; an odd count makes the last getInt run past the end and throw
				// JSONException.
				for(int i = 0; i < parsCount; ){
					float x = 0.01f * jarrPoints.getInt(i++);
					float y = 0.01f * jarrPoints.getInt(i++);
					stroke.addPoint(new PointF(x, y), 1.0f, timeStamp);
				}
				JSONArray jobjRect = jobj.getJSONArray("rect");
				RectF rect = new RectF((float)jobjRect.getDouble(0), (float)jobjRect.getDouble(1), (float)jobjRect.getDouble(2), (float)jobjRect.getDouble(3));
				stroke.setRect(rect, false);
				// On JsonStructureException the curve flag keeps the value set by the constructor.
				try {
					stroke.setCurveEnabled(Utills.getJsonBoolean(jobj, "isCurve", false));
				} catch (JsonStructureException e) {}
				cont.appendObject(stroke);
				if(size == 1) return stroke;
			}
		}
		return cont;
	}
	
	/**
	 * dx is passed before dy to atan2, so the angle in radians is measured from +y toward +x: a p2
	 * one unit along +x from p1 gives π/2, and one along +y gives 0.
	 */
	public static double getAngle(PointF p1, PointF p2) {
		return Math.atan2(p2.x - p1.x, p2.y - p1.y);
	}
	
	/**
	 * Rotates about (0,0) by an angle in degrees: (1,0) at 90 becomes about (0,-1).
	 */
	public static PointF getRotated(PointF p, double angle) {
		float co = (float)Math.cos(Math.toRadians(angle));
		float si = (float)Math.sin(Math.toRadians(angle));
		float x = p.x * co + p.y * si;
		float y = -p.x * si + p.y * co;
		return new PointF(x, y);
	}
	
	/**
	 * Here the angle is in radians; the point is rotated about (originX, originY) by the same
	 * formula as the overload above.
	 */
	public static PointF getRotated(float x, float y, double angle, float originX, float originY) {
		float co = (float)Math.cos(angle);
		float si = (float)Math.sin(angle);
		x -= originX; y -= originY;
		return new PointF(x * co + y * si + originX, -x * si + y * co + originY);
	}
	
	/**
	 * Returns the bounding box and needs at least one point, since the first point seeds the
	 * minimum and maximum.
	 */
	public static RectF getRect(PointF[] points) {
		float minX, maxX;
		float minY, maxY;
		maxX = minX = points[0].x;
		maxY = minY = points[0].y;
		for(int p = 1; p < points.length; p++){
			if(points[p].x < minX) minX = points[p].x;
			if(points[p].x > maxX) maxX = points[p].x;
			if(points[p].y < minY) minY = points[p].y;
			if(points[p].y > maxY) maxY = points[p].y;
		}
		return new RectF(minX, minY, maxX, maxY);
	}
	
	public static RectF getRect(List<PointF> points) {
		float minX, maxX;
		float minY, maxY;
		maxX = minX = points.get(0).x;
		maxY = minY = points.get(0).y;
		for(PointF p : points){
			if(p.x < minX) minX = p.x;
			if(p.x > maxX) maxX = p.x;
			if(p.y < minY) minY = p.y;
			if(p.y > maxY) maxY = p.y;
		}
		return new RectF(minX, minY, maxX, maxY);
	}
	
}
