/*
 * Wraps a diagram object around one central text box, addressed as label -1, that lives inside the
 * object's Spen container next to its shapes. The box can be built fresh from a rectangle and the
 * current settings, or restored from JSON written by toJson. Either way it is appended to the
 * container last. A box still showing DEFAULT_TEXT_COLOR is treated as an untouched placeholder.
 * hidePlaceholder and showPlaceholder only toggle its visibility while that colour is unchanged,
 * and setText with non-empty text replaces the colour so the box counts as edited.
 */
package mk.g6.sdiagram.uml;

import android.graphics.RectF;
import android.graphics.Typeface;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectContainer;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

import mk.g6.sdiagram.util.JsonStructureException;
import mk.g6.sdiagram.util.Utills;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UMLTextOjbect extends UMLBaseObject {
	private static final String DEFAULT_TEXT = "Tap to edit";
	/**
	 * Created before either constructor body runs, so both construction paths style and append
	 * this same instance.
	 */
	protected SpenObjectTextBox spenText = new SpenObjectTextBox(DEFAULT_TEXT);

	public UMLTextOjbect(SpenPageDoc mSpenPageDoc, SpenObjectContainer container,
			RectF rect, SpenSettingPenInfo penInfo, SpenSettingTextInfo textInfo) {
		super(mSpenPageDoc, container, penInfo, textInfo);
		spenText.setTextAlignment(2);
		// The text rect is relative to the container, so only the size of the given rect is kept;
		// for example (100,50,300,150) becomes (0,0,200,100).
		spenText.setRect(new RectF(0, 0, rect.width(), rect.height()), false);
		spenText.setGravity(1);
		spenText.setAutoFitOption(0);
		spenText.setSelectable(false);
		spenText.setEllipsisType(1);
        spenText.setFontSize(Utills.DEAULT_TEXT_SIZE);
        // placeholder colour, also used to recognise untouched text
        spenText.setTextColor(DEFAULT_TEXT_COLOR);
		container.appendObject(spenText);
	}
	
	public UMLTextOjbect(SpenPageDoc mSpenPageDoc, SpenObjectContainer container, JSONObject jobj) throws JSONException {
		super(mSpenPageDoc, container, jobj);
		spenText.setTextAlignment(2);
		spenText.setGravity(1);
		spenText.setSelectable(false);
		spenText.setEllipsisType(1);
        spenText.setFontSize(Utills.DEAULT_TEXT_SIZE);
		// A non-empty stored text switches the colour to the current text info colour, which the
		// stored textColor then overrides on the next line.
		if (jobj.has("text")) setText(jobj.getString("text"));
        // If any read throws JsonStructureException, the setters after it in this block are
        // skipped while the earlier ones stay applied.
        try {
        	spenText.setTextColor(Utills.getJsonInteger(jobj, "textColor", DEFAULT_TEXT_COLOR));
        	spenText.setFontSize(Utills.getJsonInteger(jobj, "textSize",(int) Utills.DEAULT_TEXT_SIZE));
        	spenText.setTextStyle(Utills.getJsonInteger(jobj, "textStyle", Typeface.NORMAL));
        	spenText.setFont(Utills.getJsonString(jobj, "textFont", ""));
        } catch (JsonStructureException e) {
        	// text styling is optional; keep the defaults
        }        
		// Unlike the other constructor, no rect is set here, so the caller must size the box, for
		// example through setTextRect.
		container.appendObject(spenText);
	}
	
	public void addShape(SpenObjectBase shape) {
		container.appendObject(shape);
		// After the new shape is appended, the text box is moved to the last index so it keeps
		// coming after every shape added this way.
		document.moveObjectIndex(spenText, container.getObjectList().size() - 1, true);
	}
	
	protected void setTextRect(RectF rect) {
		spenText.setRect(rect, false);
	}
	
	public String getText() {
		return spenText.getText();
	}
	
	/**
	 * Empty text leaves the colour alone, so a box still in placeholder colour keeps being
	 * recognised as untouched.
	 */
	public void setText(String text) {
		spenText.setText(text);
		if(text.length()>0)
			spenText.setTextColor(getTextInfo(null).color);
	}
	@Override
	public boolean setLabelText(int labelId, String text, SpenSettingTextInfo textInfo) {
		// Label id -1 means this central text box; any other id is resolved by the base class.
		if (labelId == -1) return setText(text, textInfo);
		return super.setLabelText(labelId, text, textInfo);
	}
	@Override
	public SpenObjectTextBox getLabel(int labelId) {
		if (labelId == -1) return spenText;
		return super.getLabel(labelId);
	}
	@Override
	public String getLabelText(int labelId) {
		if (labelId == -1) return spenText.getText();
		return super.getLabelText(labelId);
	}
	
	/**
	 * Applies every field of textInfo, but a null font keeps the current font; it always reports
	 * success.
	 */
	public boolean setText(String text, SpenSettingTextInfo textInfo) {
		spenText.setText(text);
		spenText.setTextColor(textInfo.color);
		spenText.setFontSize(textInfo.size);
		spenText.setTextStyle(textInfo.style);
		if (textInfo.font != null) spenText.setFont(textInfo.font);
		return true;
	}
	
	@Override
	public JSONObject toJson() throws JSONException {
		// Uses the same keys the JSON constructor reads back, so a saved object restores its text
		// and style.
		return super.toJson()
				.put("text", spenText.getText())
				.put("textColor", spenText.getTextColor())
				.put("textSize", spenText.getFontSize())
				.put("textStyle", spenText.getTextStyle())
				.put("textFont", spenText.getFont());
	}
	
	@Override
	public void hidePlaceholder() {
		// A box whose colour has been changed from the placeholder colour stays visible.
		if (spenText.getTextColor() == DEFAULT_TEXT_COLOR) spenText.setVisibility(false);
	}
	
	public void showPlaceholder() {
		if (spenText.getTextColor() == DEFAULT_TEXT_COLOR) spenText.setVisibility(true);
	}

}
