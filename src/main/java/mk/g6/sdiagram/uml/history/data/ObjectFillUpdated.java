/*
 * Records a fill colour to restore on a shape or template object. The pen settings are copied into
 * a private instance, so later changes to the caller's pen info do not alter the record. undo
 * passes the copy to the setObjectFill overload matching the stored kind.
 */
package mk.g6.sdiagram.uml.history.data;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;

import mk.g6.sdiagram.DocumentInterface;
import mk.g6.sdiagram.uml.UMLBaseElement;
import mk.g6.sdiagram.uml.UMLShape;
import mk.g6.sdiagram.uml.UMLTamplateObject;

public class ObjectFillUpdated extends HistoryData {
	private UMLBaseElement obj;
	/**
	 * Only color, size and name are copied into this instance; its other fields keep their
	 * defaults.
	 */
	private SpenSettingPenInfo penInfo = new SpenSettingPenInfo();
	private boolean isTamplate = false;

	/**
	 * The restored colour is taken from penInfo itself, so the caller must pass the settings from
	 * before the change.
	 */
	public ObjectFillUpdated(UMLShape obj, SpenSettingPenInfo penInfo) {
		super(obj.getId());
		this.obj = obj;
		this.penInfo.color = penInfo.color;
		this.penInfo.size = penInfo.size;
		this.penInfo.name = penInfo.name;
	}

	/**
	 * The colour to restore is given separately, for example the previous fill, while size and
	 * name still come from penInfo.
	 */
	public ObjectFillUpdated(UMLShape obj, SpenSettingPenInfo penInfo,
			int colorToRevert) {
		super(obj.getId());
		this.obj = obj;
		this.penInfo.color = colorToRevert;
		this.penInfo.size = penInfo.size;
		this.penInfo.name = penInfo.name;
	}

	public ObjectFillUpdated(UMLTamplateObject obj,
			SpenSettingPenInfo penSettingInfo, int colorToRevert) {
		super(obj.getId());
		this.obj = obj;
		penInfo.color = colorToRevert;
		penInfo.size = penSettingInfo.size;
		penInfo.name = penSettingInfo.name;
		isTamplate = true;
	}

	@Override
	public void undo(DocumentInterface document) {
		// The cast selects the matching setObjectFill overload, which is chosen by static type.
		if (isTamplate)
			document.setObjectFill((UMLTamplateObject) obj, penInfo);
		else
			document.setObjectFill((UMLShape) obj, penInfo);
	}
}
