/*
 * Declares the operations a diagram document exposes: adding, moving and deleting objects and
 * connecting lines; changing pen, text, fill and arrow styles; passing undo history updates; and
 * giving access to the underlying Spen note and page documents. Most style setters address an
 * object by its integer id.
 */
package mk.g6.sdiagram;

import android.graphics.RectF;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.document.SpenObjectContainer;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

import mk.g6.sdiagram.model.Arrow;
import mk.g6.sdiagram.shapes.ShapeType;
import mk.g6.sdiagram.uml.UMLBaseObject;
import mk.g6.sdiagram.uml.UMLLine;
import mk.g6.sdiagram.uml.UMLShape;
import mk.g6.sdiagram.uml.UMLTamplateObject;

public interface DocumentInterface {

	public void update(boolean changePen);
	
	public void onAddObject(UMLBaseObject object);
	
	/**
	 * Connects two existing objects given by their ids and returns the line it creates.
	 */
	public UMLLine onAddLine(int startObjectId, int endObjectId, Arrow arrow, SpenSettingPenInfo penInfo, SpenSettingTextInfo textInfo);
	
	public boolean onLineDelete(UMLLine umlLine);
	
	public boolean onObjectDelete(UMLBaseObject object);
	
	public void onObjectMoved(UMLBaseObject object);

	public boolean onNewObject(ShapeType shapeType, SpenObjectContainer objectContainer, RectF rectF);
	
	/**
	 * Takes the line's id, whereas setLineStyle below takes only an Arrow.
	 */
	public boolean setLineType(int id, Arrow arrowType);

	public void setObjectPen(int id, SpenSettingPenInfo penSetting);
	
	/**
	 * labelId picks which label of the object identified by id receives the text.
	 */
	public void setObjectText(int id, String text, int labelId, SpenSettingTextInfo textSetting);
	
	/**
	 * Overloaded with the template form below; Java picks between them at compile time by the
	 * argument's static type.
	 */
	public void setObjectFill(UMLShape shape, SpenSettingPenInfo penSetting);

	public void setObjectFill(UMLTamplateObject shape, SpenSettingPenInfo penSetting);
	
	public void setLineStyle(Arrow arrow);	
	
	public void updateUndo(SpenPageDoc.HistoryUpdateInfo[] historyUpdateInfo);
	
	public SpenNoteDoc getNoteDocument();
	
	public SpenPageDoc getPageDocument();	
	
}
