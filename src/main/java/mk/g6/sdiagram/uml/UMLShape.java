/*
 * Builds a diagram shape in one container from three children, back to front: a filled polygon
 * traced from the outline's points, the outline itself, and the inherited text box on top. The
 * shape is built either from a shape object and rectangle or from JSON written by toJson, which
 * stores the outline strokes and fill color. onResize rebuilds the fill polygon at the new scale
 * whenever width or height changes, then re-appends the outline and text to restore that order.
 * updatePen restyles every outline stroke, and updateFill recolors only the polygon.
 */
package mk.g6.sdiagram.uml;

import android.graphics.PointF;
import android.graphics.RectF;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectContainer;
import com.samsung.android.sdk.pen.document.SpenObjectImage;
import com.samsung.android.sdk.pen.document.SpenObjectStroke;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

import java.util.ArrayList;
import java.util.List;

import mk.g6.sdiagram.shapes.ShapeTools;
import mk.g6.sdiagram.shapes.SpenObjectPolygon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UMLShape extends UMLTextOjbect {
    private SpenObjectPolygon imgShape;
    private SpenObjectBase baseShape;

    public UMLShape(SpenPageDoc mSpenPageDoc, SpenObjectBase shape, RectF rect, SpenSettingPenInfo penInfo, SpenSettingTextInfo textInfo, int fillColor) {
        super(mSpenPageDoc, new SpenObjectContainer(), rect, penInfo, textInfo);
        // The outline is placed in container-local coordinates from 0,0 before its points are
        // read, so the polygon shares them; the container then takes the rect on the page.
        shape.setRect(new RectF(0, 0, rect.width(), rect.height()), false);
        shape.setSelectable(false);
        List<PointF> result = new ArrayList<>();
        ShapeTools.getAllShapePoint(shape, result);
        imgShape = new SpenObjectPolygon(result, fillColor);
        // The polygon is appended first so it is drawn under the outline.
        container.appendObject(imgShape.getSpenObject());
        this.baseShape = shape;
        container.appendObject(shape);
        container.setRect(new RectF(rect.left, rect.top, rect.right, rect.bottom), false);
        // keep the text box on top of the shape
        container.removeObject(spenText);
        container.appendObject(spenText);
        prevPlacement = new RectF(rect);
        prevRotation = container.getRotation();
    }
    public UMLShape(SpenPageDoc spenPageDoc, JSONObject jobj) throws JSONException {
        super(spenPageDoc, new SpenObjectContainer(), jobj);
        // The outline is rebuilt from the saved "shapes" array inside the container, and the fill
        // comes from "fillColor".
        baseShape = ShapeTools.createShapes(container, jobj.getJSONArray("shapes"), penInfo);
        baseShape.setSelectable(false);
        List<PointF> result = new ArrayList<>();
        ShapeTools.getAllShapePoint(baseShape, result);
        imgShape = new SpenObjectPolygon(result, jobj.getInt("fillColor"));
        container.appendObject(imgShape.getSpenObject());
        // Re-appending puts the outline above the polygon; this is skipped when createShapes
        // returned the container itself.
        if (baseShape != null && container != baseShape) {
            container.removeObject(baseShape);
            container.appendObject(baseShape);
        }
        container.removeObject(spenText);
        container.appendObject(spenText);
        // The text is fitted to the container rect, and a saved rotation is applied last.
        setTextRect(getRect());
        if (jobj.has("rotation")) {
            container.setRotation((float) jobj.getDouble("rotation"));
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Stores the outline strokes and the fill color; the polygon is rebuilt from these on
        // load.
        JSONArray shapes = ShapeTools.getAllStrokesAsJson(this.baseShape);
        return super.toJson().
                put("type", "shape").
                put("shapes", shapes).
                put("fillColor", imgShape.getColor());
    }

    @Override
    public void onResize(RectF pos, boolean updateOtherSide) {
        // Read before super.onResize so the comparison below uses the size from before this
        // resize.
        RectF prevContainerRect = this.prevPlacement;
        System.gc();
        super.onResize(pos, updateOtherSide);
        if (imgShape != null && (pos.width() != prevContainerRect.width() || pos.height() != prevContainerRect.height())) {
            SpenObjectPolygon prevImgShape = imgShape;
            RectF prevRect = imgShape.getSpenObject().getRect();
            // Each scale is the new size over the current polygon size; a 100x50 polygon resized
            // to 200x50 gives xScale 2 and yScale 1.
            float xScale = pos.width() / prevRect.width();
            float yScale = pos.height() / prevRect.height();
            List<PointF> result = new ArrayList<>();
            ShapeTools.getAllShapePoint(baseShape, result);
            imgShape = new SpenObjectPolygon(result, imgShape.getColor(), xScale, yScale);
            // The old polygon is removed and destroyed. The outline and text are then re-appended,
            // leaving the order polygon, outline, text.
            container.removeObject(prevImgShape.getSpenObject());
            prevImgShape.destroy();
            container.appendObject(imgShape.getSpenObject());
            container.removeObject(baseShape);
            container.appendObject(baseShape);
            container.removeObject(this.spenText);
            container.appendObject(this.spenText);
        }
    }

    @Override
    public void setContainer(SpenObjectContainer container) {
        super.setContainer(container);
        ArrayList<SpenObjectBase> childs = container.getObjectList();
        // An image child feeds the existing polygon, a text box becomes the text, and any other
        // child becomes the outline; imgShape must already exist.
        for (SpenObjectBase child: childs) {
            if (child instanceof SpenObjectImage) {
                this.imgShape.setImg((SpenObjectImage) child);
            } else if (child instanceof SpenObjectTextBox) {
                this.spenText = (SpenObjectTextBox) child;
            } else {
                this.baseShape = child;
            }
        }
    }
    @Override
    public void updatePen(SpenSettingPenInfo penInfo) {
        this.penInfo = penInfo;
        List<SpenObjectStroke> result = new ArrayList<>();
        // Every stroke reachable from the outline gets the pen's name, color and size.
        ShapeTools.getAllStrokeObjects(baseShape, result);
        for (SpenObjectStroke strokeObj : result) {
            strokeObj.setPenName(penInfo.name);
            strokeObj.setColor(penInfo.color);
            strokeObj.setPenSize(penInfo.size);
        }
    }
    public void updateFill(int color) {
        // Only the polygon's color changes; the outline is untouched.
        this.imgShape.setColor(color);
    }
    public int getFillColor() {
        return this.imgShape.getColor();
    }
    @Override
    public void updateText(SpenSettingTextInfo textInfo) {
        // Only stores the settings; the text box is not restyled here.
        this.textInfo = textInfo;
    }

}
