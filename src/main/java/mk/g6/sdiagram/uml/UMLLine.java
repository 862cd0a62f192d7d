/*
 * Draws a connector between two diagram objects inside one pen container: a Bezier curve built
 * from one or many stroke objects, optional arrowheads, the inherited text box and two end labels.
 * setObjects must be called before setPoints, because setPoints reads both objects' positions to
 * shape the curve. setPoint, setArrowType and updatePen each rebuild the whole drawing through
 * setPoints, using the stored endpoints, arrow and pen. setContainer rebinds the label fields from
 * an existing container's text boxes by their "TextID" extra. toJson writes the ids of both
 * attached objects and the arrow name alongside both labels.
 */
package mk.g6.sdiagram.uml;

import android.graphics.Bitmap;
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

import mk.g6.sdiagram.model.Arrow;
import mk.g6.sdiagram.model.LineStyle;
import mk.g6.sdiagram.shapes.ShapeGenerator;
import mk.g6.sdiagram.shapes.ShapeTools;
import mk.g6.sdiagram.util.BeizerCurve;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UMLLine extends UMLTextOjbect {
    /**
     * Endpoints from the last setPoints call; setPoint, setArrowType and updatePen reuse them, so
     * setPoints must run before any of those.
     */
    private PointF first, last;
    /**
     * Label centres computed in setPoints by rotating a fixed offset around each end of the curve.
     */
    private PointF txtPointStart;
    private PointF txtPointEnd;
    /**
     * Attached objects; their positions bend the curve and their ids go into toJson, so both must
     * be set by setObjects first.
     */
    private UMLBaseObject firstObject;
    private UMLBaseObject lastObject;
    private Arrow arrowType;
    /**
     * When set through setId it replaces the inherited id; null makes getId fall back to
     * super.getId().
     */
    private Integer newId = null;
    private SpenObjectTextBox txtStart;
    private SpenObjectTextBox txtEnd;
    public UMLLine(SpenPageDoc mSpenPageDoc, RectF rect, SpenSettingPenInfo penInfo, SpenSettingTextInfo textInfo) {
        super(mSpenPageDoc, new SpenObjectContainer(), rect, penInfo, textInfo);

        container.setResizeOption(2);
        // The container cannot be dragged or rotated directly; its geometry is rebuilt through
        // setPoints instead.
        container.setMovable(false);
        container.setRotatable(false);
        container.setRect(new RectF(rect.left, rect.top, rect.right, rect.bottom), false);

        // multiplicity labels at both ends of the line, told apart by "TextID"
        this.txtStart = new SpenObjectTextBox("1..");
        // setContainer maps TextID 0 back to txtStart and any other TextID to txtEnd.
        this.txtStart.setExtraDataInt("TextID", 0);
        this.txtStart.setTextColor(DEFAULT_TEXT_COLOR);
        this.txtStart.setFontSize(14.0F);
        this.txtStart.setTextAlignment(2);
        this.txtStart.setAutoFitOption(3);
        this.txtStart.setEllipsisType(0);
        this.txtStart.setSelectable(false);
        this.txtStart.setResizeOption(2);
        container.appendObject(txtStart);

        this.txtEnd = new SpenObjectTextBox("..1");
        this.txtEnd.setExtraDataInt("TextID", 1);
        this.txtEnd.setTextColor(DEFAULT_TEXT_COLOR);
        this.txtEnd.setTextAlignment(2);
        this.txtEnd.setFontSize(14.0F);
        this.txtEnd.setAutoFitOption(3);
        this.txtEnd.setEllipsisType(0);
        this.txtEnd.setSelectable(false);
        this.txtEnd.setResizeOption(2);
        container.appendObject(txtEnd);
    }

    @Override
    public void setContainer(SpenObjectContainer container) {
        super.setContainer(container);
        // Text boxes with TextID 0 become the start label, any other TextID the end label, and one
        // without the extra becomes the main text; other children are ignored here. If two boxes
        // match the same role, the later one in the list wins.
        ArrayList<SpenObjectBase> childs = container.getObjectList();
        for (SpenObjectBase child: childs) {
            if (child instanceof SpenObjectTextBox) {
                if (child.hasExtraDataInt("TextID")) {
                    int textId = child.getExtraDataInt("TextID");
                    if (textId == 0) {
                        txtStart = (SpenObjectTextBox) child;
                    } else {
                        txtEnd = (SpenObjectTextBox) child;
                    }
                } else {
                    this.spenText = (SpenObjectTextBox) child;
                }
            }
        }
    }

    @Override
    public int getId() {
        return this.newId == null ? super.getId() : this.newId;
    }

    /**
     * Both end labels use this shape in toJson, with the TextID stored as "id" so the label can be
     * told apart again.
     */
    private static JSONObject getLabelAsJson(SpenObjectTextBox label) throws JSONException {
        return new JSONObject().
                put("id", label.getExtraDataInt("TextID")).
                put("text", label.getText()).
                put("textColor", label.getTextColor()).
                put("textSize", label.getFontSize()).
                put("textStyle", label.getTextStyle()).
                put("textFont", label.getFont());
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // firstObject, lastObject and arrowType must already be set by setObjects and setPoints,
        // since their values are read unconditionally.
        JSONObject jobj = super.toJson().
                put("first", firstObject.getId()).
                put("last", lastObject.getId()).
                put("arrow", arrowType.getName());
        JSONArray jarrRelLabels = new JSONArray();
        // Array order is start label, then end label.
        jarrRelLabels.put(getLabelAsJson(txtStart));
        jarrRelLabels.put(getLabelAsJson(txtEnd));
        jobj.put("relLabels", jarrRelLabels);
        return jobj;
    }

    @Override
    public void updatePen(SpenSettingPenInfo penInfo) {
        // Redraws the line with the new pen from the stored endpoints and arrow; setPoints stores
        // the pen as well.
        setPoints(first, last, arrowType, penInfo);
    }
    public void setObjects(UMLBaseObject firstObject, UMLBaseObject lastObject) {
        this.firstObject = firstObject;
        this.lastObject = lastObject;
    }
    /**
     * Samples the curve parameter from start to end by step, adding each point with pressure 1 and
     * the current timestamp. The bounding rect spans only the curve points at start and end, not
     * every sample. For example, start 0, end 0.05 and step 0.025 sample 0, 0.025 and 0.05, unless
     * float drift skips the last one.
     */
    private SpenObjectStroke createStroke(SpenSettingPenInfo penInfo, BeizerCurve curve, float start, float end, float step) {
        SpenObjectStroke stroke = new SpenObjectStroke(penInfo.name);
        stroke.setColor(penInfo.color);
        stroke.setPenSize(penInfo.size);
        for (float i = start; i<=end; i+=step) {
            PointF point = curve.getPoint(i);
            stroke.addPoint(point, 1, ShapeTools.getTimestamp());
        }
        stroke.setRect(createRect(curve.getPoint(start), curve.getPoint(end)), false);
        container.appendObject(stroke);
        return stroke;
    }
    /**
     * Rebuilds the whole drawing: removes the old strokes and nested containers, draws the curve
     * by line style, places the text rect and the end labels, then appends arrowheads. Text boxes
     * are left in place.
     */
    public void setPoints(PointF firstPoint, PointF lastPoint, Arrow arrowType, SpenSettingPenInfo penInfo) {
        this.penInfo = penInfo;
        this.arrowType = arrowType;
        // Strokes are removed directly; each nested container has the bitmaps of its image
        // children recycled and is emptied before it is removed.
        ArrayList<SpenObjectBase> childs = container.getObjectList();
        for (SpenObjectBase objChild: childs) {
            if (objChild instanceof SpenObjectStroke) {
                container.removeObject(objChild);
            } else if (objChild instanceof SpenObjectContainer) {
                SpenObjectContainer child = (SpenObjectContainer) objChild;
                ArrayList<SpenObjectBase> subChilds = child.getObjectList();
                for (SpenObjectBase subChild: subChilds) {
                    if (subChild instanceof SpenObjectImage) {
                        Bitmap image = ((SpenObjectImage)subChild).getImage();
                        if (image != null && !image.isRecycled()) {
                            image.recycle();
                        }
                    }
                    child.removeObject(subChild);
                }
                container.removeObject(objChild);
            }
        }

        // This box comes from the raw endpoints, not from the curve, and is used only for the text
        // rect below.
        RectF rect = createRect(firstPoint, lastPoint);
        // The start offset is 28 with an arrow at the start, else 0; the end offset is 28 for a
        // place-efficient end arrow, else -5. Both go to the curve with each end's point and
        // object position.
        float startOffset = 0;
        if (arrowType.hasArrowAtStart()) {
            startOffset = 28;
        }
        float endOffset = -5;
        if (arrowType.hasPlaceEficientArrowAtEnd()) {
            endOffset = 28;
        }
        this.first = firstPoint;
        // Throws if setObjects has not been called, because both positions are read here.
        PointF firstPosition = this.firstObject.getPosition();
        this.last = lastPoint;
        PointF lastPosition = this.lastObject.getPosition();
        BeizerCurve curve = new BeizerCurve(firstPoint, firstPosition, startOffset, lastPoint, lastPosition, endOffset);
        LineStyle lineType = arrowType.getLineStyle();
        if (lineType == LineStyle.SOLID) {
            // The step is 10 over the curve length; a length of 200 gives step 0.05 and about 21
            // samples from 0 to 1.
            float step = 10f / curve.getLength();
            createStroke(penInfo, curve, 0, 1, step);
        } else if (lineType == LineStyle.DASH) {
            // Dashes are sampled at half a step. The first stroke covers [0, step], then strokes
            // run from start to start + step + 0.001, advancing by 2*step. With step 0.05 this
            // gives [0,0.05], [0.1,0.151], [0.2,0.251] and so on. The 0.001 keeps float drift
            // from dropping each dash's last sample. Styles other than SOLID and DASH draw no line
            // strokes, only arrowheads.
            float step = 10f / curve.getLength();
            float bigStep = step * 2f;
            float subStep = step * 0.5f;
            createStroke(penInfo, curve, 0, step, subStep);
            float start = bigStep;
            float end = bigStep + step + 0.001f;
            while (start < 1f) {
                createStroke(penInfo, curve, start, end, subStep);
                start += bigStep;
                end += bigStep;
            }
        }

        // Example: endpoints (0,0) and (100,40) give the text rect (10,0,90,40), inset by 10 on
        // both sides.
        float space = 10;
        this.setTextRect(new RectF(rect.left + space, rect.top, rect.right - space, rect.bottom));

        // Each label box is 2*relX = 60 wide and 2*relY2 = 28 tall, with relY2 = 20*0.7 = 14.
        float relY = 20f;
        float relX = 30f;
        float relY2 = relY * 0.7f;
        // The angle between the curve's first two points, turned by -90 degrees. The same angle
        // rotates the start label offset and the start arrowhead.
        double startAngle = ShapeTools.getAngle(curve.getSecond(), curve.getFirst()) + Math.toRadians(-90);
        PointF startPoint = curve.getPoint(0);
        // The offset (-30,-20) from the curve start is rotated by startAngle around that point, so
        // the label keeps the same side of the line whatever its direction.
        txtPointStart = ShapeTools.getRotated(startPoint.x - relX, startPoint.y - relY, startAngle, startPoint.x, startPoint.y);
        this.txtStart.setRect(new RectF(
                txtPointStart.x - relX,
                txtPointStart.y - relY2,
                txtPointStart.x + relX,
                txtPointStart.y + relY2), false);

        // The end uses the curve's third and last points, mirroring the start.
        double endAngle = ShapeTools.getAngle(curve.getThrid(), curve.getLast()) + Math.toRadians(-90);
        PointF endPoint = curve.getPoint(1);
        txtPointEnd = ShapeTools.getRotated(endPoint.x - relX, endPoint.y - relY, endAngle, endPoint.x, endPoint.y);
        this.txtEnd.setRect(new RectF(
                txtPointEnd.x - relX,
                txtPointEnd.y - relY2,
                txtPointEnd.x + relX,
                txtPointEnd.y + relY2), false);

        if (arrowType.hasArrowAtStart()) {
            // Arrowheads sit at the stored endpoints and use the same angles as the labels.
            container.appendObject(ShapeGenerator.makeArrow(penInfo, arrowType.getArrowAtStart(), this.first.x, this.first.y, startAngle));
        }
        if (arrowType.hasArrowAtEnd()) {
            container.appendObject(ShapeGenerator.makeArrow(penInfo, arrowType.getArrowAtEnd(), this.last.x, this.last.y, endAngle));
        }
        // The placement is the plain endpoint box, without the 10-unit text inset.
        this.prevPlacement = createRect(this.first, this.last);
    }
    /**
     * Orders the corners so that left <= right and top <= bottom; (50,10) and (20,40) give
     * (20,10,50,40).
     */
    private RectF createRect(PointF firstPoint, PointF lastPoint) {
        float left = Math.min(firstPoint.x, lastPoint.x);
        float right = Math.max(firstPoint.x, lastPoint.x);
        float top = Math.min(firstPoint.y, lastPoint.y);
        float bottom = Math.max(firstPoint.y, lastPoint.y);
        RectF rect = new RectF(left, top, right, bottom);
        return rect;
    }
    /**
     * Moves one end and keeps the other, redrawing with the stored arrow and pen.
     */
    public void setPoint(PointF point, boolean isFisrt) {
        if (isFisrt) {
            this.setPoints(point, this.last, this.arrowType, this.penInfo);
        } else {
            this.setPoints(this.first, point, this.arrowType, this.penInfo);
        }
    }
    public UMLBaseObject getObject(boolean isFirst) {
        return isFirst ? this.firstObject : this.lastObject;
    }

    public void setId(int newId) {
        this.newId = newId;
    }

    /**
     * Asks each attached object to drop this line, skipping null ends; the fields themselves are
     * kept.
     */
    public void unsetConnection() {
        if (this.firstObject != null) {
            this.firstObject.unsetConnection(this);

        }
        if (this.lastObject != null) {
            this.lastObject.unsetConnection(this);
        }
    }

    public Arrow getArrowType() {
        return this.arrowType;
    }
    public void setArrowType(Arrow arrow) {
        // Redraws with the new arrow at the current endpoints and pen; setPoints stores the arrow.
        this.setPoints(this.first, this.last, arrow, this.penInfo);
    }
    @Override
    public void updateText(SpenSettingTextInfo textInfo) {
        // Only stores the settings; the existing text boxes are not restyled here.
        this.textInfo = textInfo;
    }

    @Override
    public void showPlaceholder() {
        super.showPlaceholder();
        // A label is shown only while it still has the default text color; a recolored label is
        // left as it is.
        if (this.txtStart.getTextColor() == DEFAULT_TEXT_COLOR) {
            this.txtStart.setVisibility(true);
        }

        if (this.txtEnd.getTextColor() == DEFAULT_TEXT_COLOR) {
            this.txtEnd.setVisibility(true);
        }
    }

    @Override
    public void hidePlaceholder() {
        super.hidePlaceholder();
        // Mirrors showPlaceholder: only labels still in the default color are hidden.
        if (this.txtStart.getTextColor() == DEFAULT_TEXT_COLOR) {
            this.txtStart.setVisibility(false);
        }
        if (this.txtEnd.getTextColor() == DEFAULT_TEXT_COLOR) {
            this.txtEnd.setVisibility(false);
        }
    }

}
