/*
 * Captures an element's pen colour, size and name when created; undo applies them back to the
 * element with the recorded id through setObjectPen.
 */
package mk.g6.sdiagram.uml.history.data;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;

import mk.g6.sdiagram.DocumentInterface;
import mk.g6.sdiagram.uml.UMLBaseElement;

public class ObjectStrokeUpdate extends HistoryData {
	/**
	 * A separate instance, so later edits to the element's pen info do not change what undo
	 * restores.
	 */
	private SpenSettingPenInfo penInfo = new SpenSettingPenInfo();

	public ObjectStrokeUpdate(UMLBaseElement obj) {
		super(obj.getId());
		SpenSettingPenInfo pinfo = obj.getPenInfo();
		this.penInfo.color = pinfo.color;
		this.penInfo.size = pinfo.size;
		this.penInfo.name = pinfo.name;
	}

	public SpenSettingPenInfo getPenInfo() {
		return penInfo;
	}

	@Override
	public void undo(DocumentInterface document) {
		document.setObjectPen(getElementId(), penInfo);
	}
}
