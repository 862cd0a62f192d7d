/*
 * Restores an object's previous placement and rotation. Both are read from getPrevPlacement and
 * getPrevRotation when the record is created. undo writes them back to the object's container and
 * then notifies the document.
 */
package mk.g6.sdiagram.uml.history.data;

import android.graphics.RectF;

import com.samsung.android.sdk.pen.document.SpenObjectContainer;

import mk.g6.sdiagram.DocumentInterface;
import mk.g6.sdiagram.uml.UMLBaseObject;

public class ObjectMoved extends HistoryData {
	private UMLBaseObject obj;
	private RectF placement;
	private float rotation;

	public ObjectMoved(UMLBaseObject obj) {
		super(obj.getId());
		this.obj = obj;
		placement = obj.getPrevPlacement();
		rotation = obj.getPrevRotation();
	}

	public RectF getPlacement() {
		return placement;
	}

	@Override
	public void undo(DocumentInterface document) {
		// Works on the stored object directly rather than looking it up by the recorded id.
		SpenObjectContainer cont = obj.getContainer();
		cont.setRect(placement, false);
		cont.setRotation(rotation);
		// The document is notified only after both rect and rotation are set.
		document.onObjectMoved(obj);
	}

}
