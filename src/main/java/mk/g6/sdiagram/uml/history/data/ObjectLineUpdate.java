/*
 * Captures a line's arrow type when created; undo sets the line with the recorded id back to that
 * type.
 */
package mk.g6.sdiagram.uml.history.data;

import mk.g6.sdiagram.DocumentInterface;
import mk.g6.sdiagram.model.Arrow;
import mk.g6.sdiagram.uml.UMLLine;

public class ObjectLineUpdate extends HistoryData {
	private Arrow arrowType;

	public ObjectLineUpdate(UMLLine obj) {
		super(obj.getId());
		// Must be built before the arrow type changes, because it keeps the current value.
		this.arrowType = obj.getArrowType();
	}

	@Override
	public void undo(DocumentInterface document) {
		document.setLineType(getElementId(), arrowType);
	}
}
