/*
 * Element whose shape lines can attach to; each attachment is a UMLLink recording the line, the
 * chosen link point index and which end of the line it is. Link points are either taken from the
 * base shape or are the four edge midpoints of the bounding rect. When the object moves or
 * resizes, onResize picks a fresh point toward each linked object and, on the first call, lets
 * those objects redo their own links, then records the new placement and rotation.
 */
package mk.g6.sdiagram.uml;

import android.graphics.PointF;
import android.graphics.RectF;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectContainer;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

import java.util.ArrayList;
import java.util.List;

import mk.g6.sdiagram.shapes.ShapeTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UMLBaseObject extends UMLBaseElement{
	public enum LinkingType {
		ALL,
		RECT_POINTS
	}

	protected SpenObjectBase baseShape;
	private List<UMLLink> links = new ArrayList<UMLLink>();
	
	/**
	 * ALL takes effect only while baseShape is set; otherwise the rect midpoints are used.
	 */
	private LinkingType linkingType = LinkingType.ALL;
	
	public UMLBaseObject(SpenPageDoc pageDoc, SpenObjectContainer container,
			SpenSettingPenInfo penInfo,
			SpenSettingTextInfo textInfo) {
		super(pageDoc, container, penInfo, textInfo);
		prevPlacement = null;
		prevRotation = 0;
	}
	
	public UMLBaseObject(SpenPageDoc spenPageDoc, SpenObjectContainer spenObjectContainer, JSONObject jobj) throws JSONException {
		super(spenPageDoc, spenObjectContainer, jobj);
		
		JSONArray jobjRect = jobj.getJSONArray("rect");
		RectF rect = new RectF((float)jobjRect.getDouble(0),
				(float) jobjRect.getDouble(1),
				(float) jobjRect.getDouble(2),
				(float) jobjRect.getDouble(3));
		// A copy of the saved rect, so a loaded object starts with a known previous placement.
		prevPlacement = new RectF(rect);
		prevRotation = container.getRotation();
	}

	public void setLinkingType(LinkingType type){
		linkingType = type;
	}
	
	public void onResize(boolean synchLinks){
		onResize(getRect(), synchLinks);
	}
	
	//Synch Links
	public void onResize(RectF curPlacement,boolean firstCall){
		List<PointF> linkPoints = getLinkPoints();
		for(UMLLink link : links){
			UMLBaseObject otherObject = link.getOtherObject();
			int pointIdx = ShapeTools.getBestPoint(linkPoints, otherObject.getPosition());
			link.update(linkPoints.get(pointIdx), pointIdx);
			if(firstCall)
				otherObject.onResize(false);
		}
		
		prevPlacement = new RectF(container.getRect());
		prevRotation = container.getRotation();
	}
	
	public boolean hasPrevPlacement(){
		return prevPlacement != null;
	}
	
	public RectF getPrevPlacement() {
		return (hasPrevPlacement())?prevPlacement:getRect();
	}
	
	public float getPrevRotation(){
		return prevRotation;
	}

	public PointF getPosition() {
		RectF position = getRect();
		return new PointF(position.centerX(), position.centerY());
	}
	
	private List<PointF> getLinkPoints(){
		return (linkingType == LinkingType.ALL && baseShape != null)?getAllLinkPoints(getRect()):getRectLinkPoints(getRect());
	}
	
	/**
	 * Order is left, right, top, bottom midpoints, and that order gives the index stored in a
	 * link. Example: rect (0,0,100,50) yields (0,25), (100,25), (50,0), (50,50).
	 */
	private List<PointF> getRectLinkPoints(RectF position){
		List<PointF> linkPoints = new ArrayList<PointF>();
		
		linkPoints.add(new PointF(position.left, position.centerY()));
		linkPoints.add(new PointF(position.right, position.centerY()));
		linkPoints.add(new PointF(position.centerX(), position.top));
		linkPoints.add(new PointF(position.centerX(), position.bottom));
    	
		return linkPoints;
	}
	
	private List<PointF> getAllLinkPoints(RectF position) {
		List<PointF> linkPoints = new ArrayList<PointF>();
		ShapeTools.getAllShapePoint(baseShape, linkPoints);
		return linkPoints;
	}
	
	/**
	 * Chooses the point for this end of the line with ShapeTools.getBestPoint, records the link,
	 * and returns that point for the line to use.
	 */
	public PointF setConnection(UMLLine line, PointF position, boolean isFirst) {
		List<PointF> linkPoints = getLinkPoints();
		int minIdx = ShapeTools.getBestPoint(linkPoints, position);
		
		UMLLink link = new UMLLink(line, minIdx, isFirst);
		links.add(link);
		return linkPoints.get(minIdx);
	}

	public boolean hasLinkTo(UMLBaseObject otherObject) {
		boolean ret = false;
		for(UMLLink link:links){
			if(link.getOtherObject() == otherObject){
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	public List<UMLLink> getLinks(){
		return links;
	}
	
	public boolean unsetConnection(UMLLine src) {
		boolean ret = false;
		// Removes only the first link using this line; the loop stops right after the removal, so
		// the cached len is never read after the list shrinks.
		for(int i = 0, len = links.size(); i < len; i++){
			if (links.get(i).getLine() == src) {
				links.remove(i);
				ret = true;
				break;
			}
		}
		
		return ret;
	}

	public List<UMLLine> removeLinks() {
		List<UMLLine> ret = new ArrayList<UMLLine>();
		UMLLink link;
		// Walks backwards so each removal leaves unvisited entries in place; each link is also
		// dropped from the other object, and the lines are returned to the caller.
		for(int i = links.size(); i > 0 ; i--){
			link = links.remove(i-1);
			ret.add(link.getLine());
			link.getOtherObject().unsetConnection(link.getLine());
		}
		return ret;
	}
}
