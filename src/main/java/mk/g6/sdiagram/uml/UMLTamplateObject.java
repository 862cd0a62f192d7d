/*
 * Builds a diagram element from a raw JSON resource. loadRes reads shapes (circle, rect,
 * rounded_rect), free strokes (optionally dashed), text labels and an arrow name, appends each as
 * a child of the container, and unions their bounds into the element's rect. Filled items get a
 * polygon appended just before their outline and are tracked in polygons for updateFill and
 * getFillColor; labels are tracked in spenLabels and tagged with their index as "id". toJson saves
 * only the resource name and per-label values, so the JSON constructor reloads the resource and
 * then reapplies the labels by id, the rect and the rotation.
 */
package mk.g6.sdiagram.uml;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectContainer;
import com.samsung.android.sdk.pen.document.SpenObjectImage;
import com.samsung.android.sdk.pen.document.SpenObjectStroke;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mk.g6.sdiagram.model.Arrow;
import mk.g6.sdiagram.shapes.ShapeGenerator;
import mk.g6.sdiagram.shapes.ShapeTools;
import mk.g6.sdiagram.shapes.SpenObjectPolygon;
import mk.g6.sdiagram.util.BeizerCurve;
import mk.g6.sdiagram.util.JsonStructureException;
import mk.g6.sdiagram.util.Utills;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class UMLTamplateObject extends UMLBaseObject {

	/**
	 * Maps names from the resource JSON to the int codes passed to the text box setters; get
	 * returns null for a name that is not a key.
	 */
	private static HashMap<String, Integer> TextStyle = new HashMap<>();
	private static HashMap<String, Integer> TextAlign = new HashMap<>();
	private static HashMap<String, Integer> TextGravity = new HashMap<>();
	static {
		TextStyle.put("NONE", 0);
		TextStyle.put("BOLD", 1);
		TextStyle.put("ITALIC", 2);
		TextStyle.put("UNDERLINE", 4);
	}
	static {
		TextAlign.put("CENTER", 2);
		TextAlign.put("LEFT", 0);
		TextAlign.put("RIGHT", 1);
		TextAlign.put("BOTH", 3);
	}
	static {
		TextGravity.put("TOP", 0);
		TextGravity.put("BOTTOM", 2);
		TextGravity.put("CENTER", 1);
	}
	
	
	/**
	 * Raw resource entry name, set by loadRes; toJson writes it as "res" so the JSON constructor
	 * can find the resource id again with getIdentifier.
	 */
	private String resName;
	
	/**
	 * Fill polygons in the order they were appended; getFillColor reads only the first one.
	 */
	private List<SpenObjectPolygon> polygons = new ArrayList<>();
	/**
	 * Label text boxes in resource order; setContainer rebuilds this list from the container's
	 * children.
	 */
	private List<SpenObjectTextBox> spenLabels = new ArrayList<>();

	/**
	 * Create a new OBJECT for resource element
	 */
	public static UMLTamplateObject fromResource(SpenPageDoc mSpenPageDoc, SpenSettingPenInfo penInfo, SpenSettingTextInfo textInfo, Context context, int resourceID) throws JSONException, IOException, JsonStructureException{
		return new UMLTamplateObject(
				mSpenPageDoc, penInfo,textInfo, context, resourceID);
	}
	
	/**
	 * Create a new OBJECT for resource element from its saved JSON form
	 */
	public UMLTamplateObject(SpenPageDoc spenPageDoc, Context context, JSONObject jobj) throws JSONException, IOException, JsonStructureException {
		// The container starts empty and is filled by loadRes below.
		super(spenPageDoc, new SpenObjectContainer(), jobj);
		
		String resName = jobj.getString("res");
		JSONObject jobjLabels = jobj.getJSONObject("labels");
		
		Resources res = context.getResources();
		// getIdentifier returns 0 when no raw resource has that name, and openRawResource inside
		// loadRes then throws Resources.NotFoundException.
		int resId = res.getIdentifier(resName, "raw", context.getPackageName());
		// loadRes rebuilds the labels in the same order as before, so each label's "id" again
		// equals the index used as a key in the saved labels object.
		loadRes(penInfo, context, resId);
		
		ArrayList<SpenObjectBase> objList = container.getObjectList();
		for (SpenObjectBase obj : objList) {
			if (obj instanceof SpenObjectTextBox) {
				SpenObjectTextBox label = (SpenObjectTextBox) obj;
				// Keys are the index as text, e.g. label 0 uses "0", "0_color", "0_size",
				// "0_style" and "0_font".
				String strId = String.valueOf(label.getExtraDataInt("id"));
				if (jobjLabels.has(strId)) {
					String text = jobjLabels.getString(strId);
					if (jobjLabels.has(strId+"_color"))
						label.setTextColor(jobjLabels.getInt(strId+"_color"));
					else
						label.setTextColor(text.equalsIgnoreCase(label.getText()) ? DEFAULT_TEXT_COLOR : Color.BLACK);
					label.setText(text);
					
					if (jobjLabels.has(strId+"_size"))	label.setFontSize(jobjLabels.getInt(strId+"_size"));
					if (jobjLabels.has(strId+"_style"))	label.setTextStyle(jobjLabels.getInt(strId+"_style"));
					if (jobjLabels.has(strId+"_font"))	label.setFont(jobjLabels.getString(strId+"_font"));
				}
			}
		}
		
		// The saved rect is four numbers in left, top, right, bottom order and replaces the bounds
		// computed by loadRes.
		JSONArray jobjRect = jobj.getJSONArray("rect");
		RectF rect = new RectF((float)jobjRect.getDouble(0), (float)jobjRect.getDouble(1),
				(float)jobjRect.getDouble(2), (float)jobjRect.getDouble(3));
		container.setRect(rect, false);
		
		if (jobj.has("rotation"))	container.setRotation((float)jobj.getDouble("rotation"));
	}
	
	/**
	 * Create a new INSTANCE for resource element
	 */
	@SuppressLint("DefaultLocale")
	public UMLTamplateObject(SpenPageDoc mSpenPageDoc, SpenSettingPenInfo penInfo, SpenSettingTextInfo textInfo, Context context,
			int resourceID) throws JSONException, IOException,
			JsonStructureException {
		// A new element takes its bounds from the union returned by loadRes rather than from saved
		// data.
		super(mSpenPageDoc, new SpenObjectContainer(true), penInfo, textInfo);

		RectF objRect = loadRes(penInfo, context, resourceID);
		
		container.setRect(objRect, false);
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jobjLabels = new JSONObject();
		
		ArrayList<SpenObjectBase> objList = container.getObjectList();
		for (SpenObjectBase obj : objList) {
			if (obj instanceof SpenObjectTextBox) {
				SpenObjectTextBox label = (SpenObjectTextBox) obj;
				int labelId = label.getExtraDataInt("id");
				// Stores the text plus color, size, font and style for every label, in the key
				// form the JSON constructor reads back.
				jobjLabels.put(String.valueOf(labelId), label.getText());
				jobjLabels.put(labelId + "_color", label.getTextColor());
				jobjLabels.put(labelId + "_size", label.getFontSize());
				jobjLabels.put(labelId + "_font", label.getFont());
				jobjLabels.put(labelId + "_style", label.getTextStyle());
			}
		}
		
		// The type string "tamplate" is written exactly as spelled here.
		return super.toJson()
				.put("type", "tamplate")
				.put("res", resName)
				.put("labels", jobjLabels);
	}
	
	/**
	 * Returns the union of every child's rect. objRect starts empty, and RectF.union replaces an
	 * empty rect with the first non-empty one it gets, so the result is not anchored at the
	 * origin; rects with zero width or height add nothing.
	 */
	private RectF loadRes(SpenSettingPenInfo penInfo, Context context, int resourceID) throws JSONException, IOException, JsonStructureException {
		RectF objRect = new RectF(0, 0, 0, 0);

		// Load shape elements
		resName = context.getResources().getResourceEntryName(resourceID);
		InputStream is = context.getResources().openRawResource(resourceID);
		JSONObject root = new JSONObject(Utills.readString(is));
		is.close();
		
		if (root.has("shapes")) {
			JSONArray shapes = root.getJSONArray("shapes");
			RectF rect;
			JSONObject jobj;
			int count = shapes.length();
			if (count > 0) {
				for (int i=0; i<count; i++) {
					jobj = shapes.getJSONObject(i);
					// A missing "type" counts as "rect"; entries whose type matches none of the
					// three names below are skipped without adding anything.
					String type = Utills.getJsonString(jobj, "type", "rect");

					if (type.equalsIgnoreCase("circle")) {
						int x = Utills.getJsonInteger(jobj, "x", null);
						int y = Utills.getJsonInteger(jobj, "y", null);
						int radius = Utills.getJsonInteger(jobj, "radius", 30);
						SpenObjectStroke stroke = ShapeGenerator.makeCircle(penInfo,
								x, y,  radius);
						// Bounds of the circle, e.g. x=50, y=40, radius=30 gives left 20, top 10,
						// right 80, bottom 70.
						rect = new RectF(x-radius, y-radius ,x+radius, y+radius);
						stroke.setRect(rect, false);
						
						// Set color
						if (jobj.has("color")) stroke.setColor(jobj.getInt("color"));
						
						// The fill polygon is appended before the outline stroke, so it sits
						// earlier in the container's child list.
						if (jobj.has("fill")) {
							SpenObjectPolygon imgShape = new SpenObjectPolygon(rect, jobj.getInt("fill"), radius);
							container.appendObject(imgShape.getSpenObject());
							polygons.add(imgShape);
						}
						container.appendObject(stroke);
						// The "fixed" flag is read back in onResize.
						stroke.setExtraDataInt("fixed",
								Utills.getJsonBoolean(jobj, "fixed", false) ? 1 : 0);
						objRect.union(rect);
					} else if (type.equalsIgnoreCase("rect")) {
						int x = Utills.getJsonInteger(jobj, "x", null);
						int y = Utills.getJsonInteger(jobj, "y", null);
						int w = Utills.getJsonInteger(jobj, "width", null);
						int h = Utills.getJsonInteger(jobj, "height", null);
						SpenObjectStroke stroke = ShapeGenerator.makeRect(penInfo,
								x, y ,w ,h);
						rect = new RectF(x, y , x+w,y+h);
						stroke.setRect(rect, false);
						
						// Set attributes
						if (jobj.has("color"))
							stroke.setColor(jobj.getInt("color"));
						// Only rect shapes honor "visible".
						if (jobj.has("visible"))
							stroke.setVisibility(jobj.getBoolean("visible"));
						if (jobj.has("fill")) {
							SpenObjectPolygon imgShape = new SpenObjectPolygon(rect, jobj.getInt("fill"));
							container.appendObject(imgShape.getSpenObject());
							polygons.add(imgShape);
						}
						container.appendObject(stroke);
						stroke.setExtraDataInt("fixed",
								Utills.getJsonBoolean(jobj, "fixed", false) ? 1 : 0);
						objRect.union(rect);
					} else if (type.equalsIgnoreCase("rounded_rect")) {
						int x = Utills.getJsonInteger(jobj, "x", null);
						int y = Utills.getJsonInteger(jobj, "y", null);
						int w = Utills.getJsonInteger(jobj, "width", null);
						int h = Utills.getJsonInteger(jobj, "height", null);
						int r = Utills.getJsonInteger(jobj, "radius", null);
						// The stroke gets half the JSON radius as its corner value while the fill
						// gets twice it, e.g. radius 20 passes 10 to makeRoundedRect and 40 to the
						// polygon.
						SpenObjectStroke stroke = ShapeGenerator.makeRoundedRect(penInfo,
								x, y ,w ,h, (int)(r*0.5));
						rect = new RectF(x, y , x+w,y+h);
						stroke.setRect(rect, false);

						// Set attributes
						if (jobj.has("color"))
							stroke.setColor(jobj.getInt("color"));
						if (jobj.has("fill")) {
							SpenObjectPolygon imgShape = new SpenObjectPolygon(rect, jobj.getInt("fill"), w, h, 2*r);
							container.appendObject(imgShape.getSpenObject());
							polygons.add(imgShape);
						}
						container.appendObject(stroke);
						stroke.setExtraDataInt("fixed",
								Utills.getJsonBoolean(jobj, "fixed", false) ? 1 : 0);
						objRect.union(rect);
					}
				}
			}
		}
		
		// Load stroke elements
		if (root.has("strokes")) {
			JSONArray strokes = root.getJSONArray("strokes");
			JSONObject jobj;
			int x, y;
			float l, t, r, b;
			List<PointF> strokePoints;
			int count = strokes.length();
			if (count > 0) {
				for (int i=0; i<count; i++) {
					jobj = strokes.getJSONObject(i);
					// Points are a flat x, y, x, y list; an odd count makes points.getInt(j+1)
					// throw JSONException.
					JSONArray points = Utills.getJsonArray(jobj, "points", 0);
					
					int countPoints = points.length();
					SpenObjectStroke stroke = new SpenObjectStroke();
					stroke.setPenName(penInfo.name);
					stroke.setPenSize(penInfo.size);
					stroke.setColor(penInfo.color);
					stroke.setCurveEnabled(Utills.getJsonBoolean(jobj, "curve", false));
					
					strokePoints = new ArrayList<>();
					PointF point = null;
					// The first pair sets all four bounds and each later pair only widens them;
					// since l never exceeds r, a point cannot be both left of l and right of r, so
					// else-if is enough.
					l = t = r = b = 0;
					for (int j=0; j<countPoints; j+=2) {
						x = points.getInt(j);
						y = points.getInt(j+1);
						
						point = new PointF(x, y);
						strokePoints.add(point);
						
						if (j == 0) {
							l = r = x;
							t = b = y;
						} else {
							if (x < l)
								l = x;
							else if (x > r)
								r = x;
							
							if (y < t)
								t = y;
							else if (y > b)
								b = y;
						}
					}
					
					// Check for dashed line
					if (Utills.getJsonBoolean(jobj, "dashed", false)) {
						PointF p1, p2;
						p1 = strokePoints.get(0);
						p2 = strokePoints.get(1);
						
						BeizerCurve curve = new BeizerCurve(p1, p1, p2, p2);
						float sTime, eTime, step;
						
						float dashSize = 6;
						step = dashSize / curve.getLength();
						float bigStep = step * 2;
						float miniStep = step * 0.5f;
						
						sTime = 0;
						eTime = step;
						
						// Dash pieces are appended directly to the container by createStroke.
						createStroke(penInfo, curve, sTime, eTime, miniStep);
						
						sTime = step;
						eTime = bigStep + 0.001f;
						
						while (sTime < 1) {
							createStroke(penInfo, curve, sTime, eTime, miniStep);
							sTime += bigStep;
							eTime += bigStep;
						}
						
					} else {
						for (PointF pointF : strokePoints) {
							stroke.addPoint(pointF, 1, ShapeTools.getTimestamp());
						}
						
						// For a two-point line (four numbers) the end point is added a second
						// time, giving the stroke three points.
						if (countPoints == 4)
							stroke.addPoint(point, 1, ShapeTools.getTimestamp());
					}
					
					// The stroke's rect comes from the tracked bounds, not from the pen's width.
					RectF rect = new RectF(l, t, r, b);
					objRect.union(rect);
					stroke.setRect(rect, false);
					
					if (jobj.has("fill")) {
						// The fill is built from all parsed points, including for dashed strokes.
						SpenObjectPolygon imgShape = new SpenObjectPolygon(strokePoints, jobj.getInt("fill"));
						container.appendObject(imgShape.getSpenObject());
						polygons.add(imgShape);
					}
					
					container.appendObject(stroke);
					stroke.setExtraDataInt("fixed",
							Utills.getJsonBoolean(jobj, "fixed", false) ? 1 : 0);
				}
			}
		}
		
		// Load labels elements
		if (root.has("labels")) {
			JSONArray labels = root.getJSONArray("labels");
			JSONObject jobj;
			JSONArray jarrRect;
			int count = labels.length();
			if (count > 0) {
				for (int i=0; i<count; i++) {
					jobj = labels.getJSONObject(i);
					// Position holds four ints: left, top, right, bottom.
					jarrRect = Utills.getJsonArray(jobj, "position", 4);
					
					SpenObjectTextBox label = new SpenObjectTextBox();
					
					label.setTextColor(Utills.getJsonInteger(jobj, "color", DEFAULT_TEXT_COLOR));
					label.setText(Utills.getJsonString(jobj, "text", "<label>"));
					Log.d("OBJ", Utills.getJsonInteger(jobj, "textSize", 16) + "..");
					label.setFontSize(Utills.getJsonInteger(jobj, "size", 16));
					// The style name is not upper-cased, unlike align and gravity, so it must
					// match a key exactly, e.g. "BOLD".
					label.setTextStyle(TextStyle.get(Utills.getJsonString(jobj, "style", "NONE")));
					label.setTextAlignment(TextAlign.get(Utills.getJsonString(jobj, "align", "CENTER").toUpperCase()));
					label.setGravity(TextGravity.get(Utills.getJsonString(jobj, "gravity", "CENTER").toUpperCase()));
					label.setEllipsisType(1);
					label.setAutoFitOption(0);

					RectF rect = new RectF(
							jarrRect.getInt(0), jarrRect.getInt(1),
							jarrRect.getInt(2), jarrRect.getInt(3));
					label.setRect(rect, false);

					
					// "id" is the key used by toJson and the JSON constructor, and "TextID" marks
					// the label that editText looks for; both hold the label's index.
					label.setExtraDataInt("id", i);
					label.setExtraDataInt("TextID", i);
					container.appendObject(label);
					// onResize only adjusts stroke children, so this flag has no effect there on
					// labels.
					label.setExtraDataInt("fixed", Utills.getJsonBoolean(jobj, "fixed", false) ? 1 : 0);
					spenLabels.add(label);

					objRect.union(rect);
				}
			}
		}
		
		// Load arrow
		if (root.has("arrow")) {
			String arrowName = root.getString("arrow");
			// An unknown name leaves defaultArrow null and is only logged.
			if ((defaultArrow = Arrow.fromName(arrowName)) == null)
				Log.i("TemplateElement", "'" + arrowName +"' Arrow doesnt exist!");
		}
		
		return objRect;
	}
	
	/**
	 * After the container is replaced, labels are gathered again from its children, and each image
	 * child is linked to any tracked polygon that equals it; the polygons list itself is kept.
	 */
	@Override
	public void setContainer(SpenObjectContainer container) {
		super.setContainer(container);
		spenLabels.clear();
		ArrayList<SpenObjectBase> childs = container.getObjectList();
		for (SpenObjectBase child : childs) {
			
			if (child instanceof SpenObjectTextBox)
				spenLabels.add((SpenObjectTextBox) child);
			else if (child instanceof SpenObjectImage) {
				for (SpenObjectPolygon obj : polygons)
					if (obj.equals(child)) obj.setImg((SpenObjectImage) child);
			}
		}
	}

	/**
	 * Samples the curve from sTime to eTime inclusive in miniStep increments, e.g. 0 to 0.1 by
	 * 0.05 gives points at t 0, 0.05 and 0.1, though float rounding can drop the last one. The
	 * rect spans only the two end samples, which bounds a straight segment.
	 */
	private SpenObjectStroke createStroke(SpenSettingPenInfo penInfo, BeizerCurve curve, float sTime, float eTime, float miniStep) {
		SpenObjectStroke stroke = new SpenObjectStroke(penInfo.name);
		stroke.setColor(penInfo.color);
		stroke.setPenSize(penInfo.size);
		
		for (float i=sTime; i<=eTime; i+=miniStep) {
			PointF point = curve.getPoint(i);
			stroke.addPoint(point, 1, ShapeTools.getTimestamp());
		}
		
		stroke.setRect(createRect(curve.getPoint(sTime), curve.getPoint(eTime)), false);
		container.appendObject(stroke);
		return stroke;
	}

	/**
	 * Orders the coordinates so the rect is valid whichever point comes first.
	 */
	private RectF createRect(PointF firstPoint, PointF lastPoint) {
		float left = Math.min(firstPoint.x, lastPoint.x);
		float right = Math.max(firstPoint.x, lastPoint.x);
		
		float top = Math.min(firstPoint.y, lastPoint.y);
		float bottom = Math.max(firstPoint.y, lastPoint.y);
		
		RectF rect = new RectF(left, top, right, bottom);
		return rect;
	}
	
	
	@Override
	public void updatePen(SpenSettingPenInfo penInfo) {
		// Every stroke child, including outlines and dash pieces, takes the new pen, overriding
		// any "color" from the resource; labels and fills are left unchanged.
		this.penInfo = penInfo;
		
		ArrayList<SpenObjectBase> childs = container.getObjectList();
		for (SpenObjectBase child : childs) {
			if (child.getType() == SpenObjectBase.TYPE_STROKE) {
				SpenObjectStroke stroke = (SpenObjectStroke) child;
				stroke.setPenName(penInfo.name);
				stroke.setPenSize(penInfo.size);
				stroke.setColor(penInfo.color);
			}
		}
	}
	
	@Override
	public void onResize(boolean updateOtherSide) {
		// Save previous rect
		RectF prevRect = getPrevPlacement();
		
		// Call super method
		super.onResize(updateOtherSide);
		
		if (prevRect != null) {
			// Modify vertical fixed stroke
			RectF rect = container.getRect();
			// Height ratio of the new rect to the previous one, e.g. 100 to 200 gives v = 2.
			float v = rect.height() / prevRect.height();
			Log.i("vert", String.valueOf(v));
			
			ArrayList<SpenObjectBase> childs = container.getObjectList();
			for (SpenObjectBase child : childs) {
				if (child instanceof SpenObjectStroke) {
					if ((child.hasExtraDataInt("fixed")) && (child.getExtraDataInt("fixed") == 1)) {
						RectF r = child.getRect();
						// Divides a fixed stroke's height by v while keeping its top; with v = 2 a
						// stroke 50 high becomes 25 high.
						r.bottom = r.top + r.height() / v;
						child.setRect(r, false);
						Log.i("vert", "\t\t\t" + r.height());
					}
				}
			}
		}
	}
	
	
	/*
	 * Fill color
	 */
	public void updateFill(int color) {
		// Every fill polygon gets the same color.
		for (SpenObjectPolygon polygon : polygons)
			polygon.setColor(color);
	}
	/**
	 * Returns the first polygon's color, or 0 when the template has no fills.
	 */
	public int getFillColor() {
		for (SpenObjectPolygon polygon : polygons) {
			return polygon.getColor();
		}
		
		return 0x00;
	}
	

	
	/*
	 * Text editing
	 */
	public void editText(PointF point) {
	}

	@Override
	public void editText(SpenSettingTextInfo selTextInfo) {
		// Only the first text box carrying "TextID" is edited, through the overload that takes a
		// text box.
		ArrayList<SpenObjectBase> childs = container.getObjectList();
		for (SpenObjectBase child : childs) {
			if (child instanceof SpenObjectTextBox)	{		
				if (child.hasExtraDataInt("TextID")) {
					editText((SpenObjectTextBox) child, selTextInfo);
					break;
				}
			}
		}
	}

	@Override
	public void hidePlaceholder() {
		for (SpenObjectTextBox label : spenLabels) {
			// Placeholders are found only by color, so a label the user sets to exactly
			// DEFAULT_TEXT_COLOR is hidden too.
			if (label.getTextColor() == DEFAULT_TEXT_COLOR)
				label.setVisibility(false);
		}
	}
	
	/**
	 * Matches labels by the placeholder color, the same way hidePlaceholder does.
	 */
	public void showPlaceholder() {
		for (SpenObjectTextBox label : spenLabels) {
			if (label.getTextColor() == DEFAULT_TEXT_COLOR)
				label.setVisibility(true);
		}
	}

	@Override
	public void updateText(SpenSettingTextInfo textInfo) {
		// Only stores the settings; labels that already exist keep their current text attributes.
		this.textInfo = textInfo;
	}
}
