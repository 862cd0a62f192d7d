/*
 * Records the removal of a shape or line so undo can add it back. A shape is re-added as the same
 * object. A line is recreated between the ids of its two end objects, with the arrow type, pen and
 * text settings captured at removal. The new line's id is then written both into this record and
 * into the old line object.
 */
package mk.g6.sdiagram.uml.history.data;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;

import mk.g6.sdiagram.DocumentInterface;
import mk.g6.sdiagram.model.Arrow;
import mk.g6.sdiagram.uml.UMLBaseObject;
import mk.g6.sdiagram.uml.UMLLine;

public class ObjectRemoved extends HistoryData {
	private UMLBaseObject obj;
	private boolean isShape;
	private SpenSettingTextInfo textInfo;
	private SpenSettingPenInfo penInfo;
	private Arrow arrowType;

	/**
	 * arrowType stays null for shapes; only the line path uses it.
	 */
	public ObjectRemoved(UMLBaseObject obj) {
		super(obj.getId());
		this.obj = obj;
		this.penInfo = obj.getPenInfo();
		this.textInfo = obj.getTextInfo(null);
		this.isShape = true;
	}

	public ObjectRemoved(UMLLine obj) {
		super(obj.getId());
		this.obj = obj;
		this.arrowType = obj.getArrowType();
		this.penInfo = obj.getPenInfo();
		this.textInfo = obj.getTextInfo(null);
		this.isShape = false;
	}
	
	@Override
	public void undo(DocumentInterface document) {
		if (isShape) {
			document.onAddObject(obj);
		} else {
			UMLLine line = (UMLLine) obj;
			// getObject(true) and getObject(false) give the two ends; the end objects must still
			// exist in the document for this to work.
			UMLLine lineToUpdate = document.onAddLine(
					line.getObject(true).getId(),
					line.getObject(false).getId(),
					arrowType, penInfo, textInfo);
			int newId = lineToUpdate.getId();
			// The recreated line gets a new id, so this record and the old line object are moved
			// to it to stay consistent with the document.
			setElementId(newId);
			line.setId(newId);
		}
	}
}
