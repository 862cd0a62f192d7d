/*
 * Records that a shape or line was created; undoing it deletes that element through the document.
 */
package mk.g6.sdiagram.uml.history.data;

import mk.g6.sdiagram.DocumentInterface;
import mk.g6.sdiagram.uml.UMLBaseObject;
import mk.g6.sdiagram.uml.UMLLine;

public class ObjectCreated extends HistoryData {

	private UMLBaseObject obj;
	private boolean isShape;

	public ObjectCreated(UMLBaseObject obj) {
		super(obj.getId());
		this.obj = obj;
		this.isShape = true;
	}

	/**
	 * The overload is picked by static type, so a UMLLine passed as a UMLBaseObject goes to the
	 * first constructor and is deleted as a shape.
	 */
	public ObjectCreated(UMLLine obj) {
		super(obj.getId());
		this.obj = obj;
		this.isShape = false;
	}

	@Override
	public void undo(DocumentInterface document) {
		if (isShape) {
			document.onObjectDelete(obj);
		} else {
			document.onLineDelete((UMLLine) obj);
		}
	}
}
