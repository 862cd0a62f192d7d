/*
 * Captures one label's text and style (colour, size, font, style) when created. undo writes them
 * back through setObjectText with the same element and label id.
 */
package mk.g6.sdiagram.uml.history.data;

import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;

import mk.g6.sdiagram.DocumentInterface;
import mk.g6.sdiagram.uml.UMLBaseElement;

public class ObjectTextUpdated extends HistoryData {
	private int labelId;
	private String text;
	private SpenSettingTextInfo textInfo;

	public ObjectTextUpdated(UMLBaseElement obj, int labelId) {
		super(obj.getId());
		this.labelId = labelId;
		// getLabel must return a box for this id, or reading its text throws NullPointerException.
		SpenObjectTextBox spenText = obj.getLabel(labelId);
		this.text = spenText.getText();
		this.textInfo = new SpenSettingTextInfo();
		textInfo.color = spenText.getTextColor();
		textInfo.size = spenText.getFontSize();
		textInfo.font = spenText.getFont();
		textInfo.style = spenText.getTextStyle();
	}

	/**
	 * Uses label -1, which UMLTextOjbect maps to its central text box.
	 */
	public ObjectTextUpdated(UMLBaseElement obj) {
		super(obj.getId());
		this.labelId = -1;
		SpenObjectTextBox spenText = obj.getLabel(labelId);
		this.text = spenText.getText();
		this.textInfo = new SpenSettingTextInfo();
		textInfo.color = spenText.getTextColor();
		textInfo.size = spenText.getFontSize();
		textInfo.font = spenText.getFont();
		textInfo.style = spenText.getTextStyle();
	}

	@Override
	public void undo(DocumentInterface document) {
		// The label id is passed along so the document restores the same label that was captured.
		document.setObjectText(getElementId(), text, labelId, textInfo);
	}

}
