/*
 * Base for diagram elements drawn as a Spen object container, giving each a numeric id stored on
 * the container as extra data, pen and text settings, and JSON output. Ids come from a static
 * counter shared by all elements, so after saved elements are loaded, setNextId must be given the
 * highest loaded id before new ones are made. Labels are text boxes inside the container, and
 * those carrying a TextID extra are addressed by that id. Editing follows a fixed order:
 * prepareEdit may choose the label, editText hides it and appends and selects an editable copy,
 * and finishEditText copies the result back and removes the copy.
 */
package mk.g6.sdiagram.uml;

import android.graphics.RectF;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectContainer;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

import java.util.ArrayList;

import mk.g6.sdiagram.model.Arrow;
import mk.g6.sdiagram.util.Utills;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UMLBaseElement implements Cloneable{
	/**
	 * Text color that marks a label still showing the placeholder; such labels are treated as
	 * empty when edited.
	 */
	protected static final int DEFAULT_TEXT_COLOR = -7829367;
	protected int id;
	/**
	 * Shared by all elements; the JSON constructor neither reads nor advances it.
	 */
	private static int nextId = 0;
	protected SpenSettingPenInfo penInfo;
	protected SpenSettingTextInfo textInfo;
	
	/**
	 * Last known rectangle, used by toJson when the container reports no rect.
	 */
	protected RectF prevPlacement;
	protected float prevRotation;
	
	protected SpenObjectContainer container;
	protected SpenPageDoc document;
	
	/**
	 * spenTextToEdit is the label chosen by prepareEdit, spenTextInEdit the hidden label under
	 * edit, and spenTextEditable its temporary copy in the page; the last two are set by editText
	 * and cleared by finishEditText.
	 */
	private SpenObjectTextBox spenTextToEdit;
	private SpenObjectTextBox spenTextInEdit;
	private SpenObjectTextBox spenTextEditable;
	
	protected Arrow defaultArrow = null;
	
    private String DEFAULT_TEXT = "Tap to edit";
	
	/**
	 * Example: after loading elements with ids 0, 3 and 7, setNextId(7) gives the next new element
	 * id 8.
	 */
	public static void setNextId(int maxId){
		nextId = maxId + 1;
	}
	
	public static void resetNextId(){
		nextId = 0;
	}

	public UMLBaseElement(SpenPageDoc pageDoc, SpenObjectContainer container,
			SpenSettingPenInfo penInfo,
			SpenSettingTextInfo textInfo) {
		document = pageDoc;
		this.penInfo = penInfo;
		this.textInfo = textInfo;

		// Takes the next id from the shared counter and tags the container with it, so the element
		// can be found again from its container.
		id = UMLBaseElement.nextId;
		nextId++;
		container.setExtraDataInt("id", id);
		container.setSelectable(true);
		this.container = container;
	}
	
	/**
	 * Restores an element written by toJson, keeping its saved id and filling fresh pen settings
	 * with color, size and name only; the saved rotation and isPenCurvable are not read here.
	 */
	public UMLBaseElement(SpenPageDoc pageDoc, SpenObjectContainer container, JSONObject jobj) throws JSONException{
		document = pageDoc;
		this.penInfo = new SpenSettingPenInfo();
		this.textInfo = new SpenSettingTextInfo();
		this.container = container;
		id = jobj.getInt("id");
		container.setExtraDataInt("id", id);
		container.setSelectable(true);
		
		JSONArray jobjRect = jobj.getJSONArray("rect");
		RectF rect = new RectF((float)jobjRect.getDouble(0),
				(float) jobjRect.getDouble(1),
				(float) jobjRect.getDouble(2),
				(float) jobjRect.getDouble(3));
		// The array holds left, top, right, bottom in that order, as toJson writes them.
		container.setRect(rect, false);
		
		penInfo.color = jobj.getInt("penColor");
		penInfo.size = (float) jobj.getDouble("penSize");
		penInfo.name = jobj.getString("penName");
	}
	
	public boolean hasDefaultArrow(){
		return defaultArrow != null;
	}
	
	public Arrow getDefaultArrow(){
		return defaultArrow;
	}
	
	public abstract void updatePen(SpenSettingPenInfo info);
	
	public abstract void updateText(SpenSettingTextInfo info);
	
	/**
	 * Writes the fields the JSON constructor reads back, plus isPenCurvable and rotation; rect
	 * falls back to prevPlacement when the container returns null.
	 */
	public JSONObject toJson() throws JSONException{
		RectF rect = container.getRect();
		if(rect == null){
			rect = prevPlacement;
		}
		JSONArray jobjRect =  new JSONArray().put(rect.left).put(rect.top).put(rect.right).put(rect.bottom);
		JSONObject jobj = new JSONObject()
		.put("id", getId())
		.put("rect", jobjRect) //Array
		.put("penColor", penInfo.color)
		.put("penName", penInfo.name)
		.put("penSize", penInfo.size)
		.put("isPenCurvable", penInfo.isCurvable)
		.put("rotation", container.getRotation());
		
		return jobj;
	}

	public SpenSettingPenInfo getPenInfo() {
		return penInfo;
	}

	/**
	 * Reads the label being edited if there is one, otherwise the container's first text box. A
	 * label with real text supplies its own color, size, font and style; a placeholder-colored
	 * label takes color, size and style from curTextInfo, and its font too when it has one. With
	 * no text box at all, the element's own textInfo object is returned.
	 */
	public SpenSettingTextInfo getTextInfo(SpenSettingTextInfo curTextInfo) {
		
		SpenObjectTextBox label = spenTextInEdit;
		//get container label
		if(label == null){
			ArrayList<SpenObjectBase> childs = container.getObjectList();
			for(SpenObjectBase child : childs){
				if(child instanceof SpenObjectTextBox){
					label = (SpenObjectTextBox)child;
					SpenSettingTextInfo info = new SpenSettingTextInfo();
					info.size = label.getFontSize();
					if(label.getFont()!=null){
						info.font = label.getFont();
					}
					info.style = label.getTextStyle();
					if(label.getTextColor() !=  UMLBaseElement.DEFAULT_TEXT_COLOR ){
						info.color = label.getTextColor();
					}else{
						if(curTextInfo != null){
							info.color = curTextInfo.color;
							info.size = curTextInfo.size;
							if(label.getFont()!=null){
								info.font = curTextInfo.font;
							}
							info.style = curTextInfo.style;
						}
					}
					return info;
				}
			}
			return this.textInfo;
		}
		
		SpenSettingTextInfo info = new SpenSettingTextInfo();
		info.size = label.getFontSize();
		if(label.getFont()!=null){
			info.font = label.getFont();
		}
		info.style = label.getTextStyle();
		if(label.getTextColor() !=  UMLBaseElement.DEFAULT_TEXT_COLOR ){
			info.color = label.getTextColor();
		}else{
			if(curTextInfo != null){
				info.color = curTextInfo.color;
				info.size = curTextInfo.size;
				if(label.getFont()!=null){
					info.font = curTextInfo.font;
				}
				info.style = curTextInfo.style;
			}
		}
		return info;
	}

	public int getId() {
		return id;
	}

	public SpenObjectContainer getContainer() {
		return container;
	}
	
	public void setContainer(SpenObjectContainer container) {
		this.container = container;
	}
	
	public void setDocument(SpenPageDoc document) {
		this.document = document;
	}
	
	public RectF getRect() {
		return container.getRect();
	}
	
	public UMLBaseElement clone() throws CloneNotSupportedException {
		return (UMLBaseElement) super.clone();
	}
	
	
	/**
	 * Counts every text box child, with or without a TextID.
	 */
	public int getLabelsCount() {
        int count = 0;
        ArrayList<SpenObjectBase> childs = container.getObjectList();
        for(SpenObjectBase child : childs){
            if(child instanceof SpenObjectTextBox){
                count++;
            }
        }
        return count;
    }
	
	/**
	 * Returns the text of the first text box whose TextID equals id, or null when none matches;
	 * labels without TextID are never found.
	 */
	public String getLabelText(int id) {
		String ret = null;
		ArrayList<SpenObjectBase> childs = container.getObjectList();
		for (SpenObjectBase child : childs) {
			if (child instanceof SpenObjectTextBox) {
				if (child.hasExtraDataInt("TextID")) {
					if (child.getExtraDataInt("TextID") == id) {
						ret = ((SpenObjectTextBox) child).getText();
						break;
					}
				}
			}
		}
		return ret;
	}
	
	public SpenObjectTextBox getLabel(int id) {
		SpenObjectTextBox ret = null;
		ArrayList<SpenObjectBase> childs = container.getObjectList();
		for (SpenObjectBase child : childs) {
			if (child instanceof SpenObjectTextBox) {
				if (child.hasExtraDataInt("TextID")) {
					if (child.getExtraDataInt("TextID") == id) {
						ret = ((SpenObjectTextBox) child);
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Applies color, size, style and text to the label with this TextID, and the font only when
	 * info has one; returns false and changes nothing when no label matches.
	 */
	public boolean setLabelText(int id, String newText, SpenSettingTextInfo info){
		boolean ret = false;
		ArrayList<SpenObjectBase> childs = container.getObjectList();
		for (SpenObjectBase child : childs) {
			if (child instanceof SpenObjectTextBox) {
				if (child.hasExtraDataInt("TextID")) {
					if (child.getExtraDataInt("TextID") == id) {
						SpenObjectTextBox text = ((SpenObjectTextBox) child);
						text.setTextColor(info.color);
						text.setFontSize(info.size);
						if(info.font != null)
							text.setFont(info.font);
						text.setTextStyle(info.style);
						text.setText(newText);
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Remembers the label with this TextID for the next editText(SpenSettingTextInfo) call; when
	 * none matches, an earlier choice stays.
	 */
	public void prepareEdit(int id) {
		ArrayList<SpenObjectBase> childs = container.getObjectList();
		for (SpenObjectBase child : childs) {
			if (child instanceof SpenObjectTextBox) {
				if (child.hasExtraDataInt("TextID")) {
					if (child.getExtraDataInt("TextID") == id) {
						spenTextToEdit = (SpenObjectTextBox) child;
						break;
					}
				}
			}
		}
		
		
		
	}

	/**
	 * Edits the label picked by prepareEdit and then forgets it; with none picked, edits the first
	 * text box that has no TextID.
	 */
	public void editText(SpenSettingTextInfo selTextInfo) {
		if(spenTextToEdit == null){
			ArrayList<SpenObjectBase> childs = container.getObjectList();
			for (SpenObjectBase child : childs) {
				if (child instanceof SpenObjectTextBox) {
					if (!child.hasExtraDataInt("TextID")) {
						editText((SpenObjectTextBox) child, selTextInfo);
						break;
					}
				}
			}
		}else{
			editText(spenTextToEdit, selTextInfo);
			spenTextToEdit = null;
		}
	}
	
	/**
	 * Edits the first text box whose rectangle contains the point and returns true, or returns
	 * false when the point hits none.
	 */
	public boolean editText(float x, float y, SpenSettingTextInfo selTextInfo)  {
		boolean ret = false;
		ArrayList<SpenObjectBase> childs = container.getObjectList();
		for (SpenObjectBase child : childs) {
			if (child instanceof SpenObjectTextBox) {
				if (child.getRect().contains(x, y)) {
					editText((SpenObjectTextBox) child, selTextInfo);
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Valid only between editText and finishEditText; returns -1 for a label without TextID.
	 */
	public int getEditLabelId() {
		if(spenTextInEdit.hasExtraDataInt("TextID"))
			return spenTextInEdit.getExtraDataInt("TextID");
		else return -1;
	}

	public void hidePlaceholder() {
		
	}

	/**
	 * Does nothing when the label is already selected in the page. Otherwise spenTextInEdit is set
	 * first, so getTextInfo derives the settings from this label; a placeholder-colored label
	 * starts with empty text and takes its style from selTextInfo. The label is hidden while a new
	 * box with the same rect stands in for it.
	 */
	public void editText(SpenObjectTextBox spenText, SpenSettingTextInfo selTextInfo) {
		ArrayList<SpenObjectBase> selected = document.getSelectedObject();
		if(!selected.contains(spenText)){
			spenTextInEdit = spenText;
			String text;
			if(spenText.getTextColor()== DEFAULT_TEXT_COLOR){
				text = "";
			}else{
				text = spenText.getText();
			}
			spenTextEditable = new SpenObjectTextBox();
			
			if(spenText.getTextColor()!=DEFAULT_TEXT_COLOR){
				textInfo.color = spenText.getTextColor();
				textInfo.size = spenText.getFontSize();
				textInfo.style = spenText.getTextStyle();
				
				if(spenText.getFont()!=null){
					textInfo.font = spenText.getFont();
				}
				
			}else{
				textInfo.color = selTextInfo.color;
			}
			SpenSettingTextInfo info = getTextInfo(selTextInfo);
			
			spenTextEditable.setText(text);
			spenTextEditable.setRect(spenText.getRect(), false);
			spenTextEditable.setSelectable(true);
			spenTextEditable.setAutoFitOption(0);
			spenTextEditable.setTextColor(info.color);
			spenTextEditable.setFont(info.font);
			spenTextEditable.setFontSize(info.size);
			spenTextEditable.setEllipsisType(1);
			spenTextEditable.setTextStyle(info.style);
			spenText.setVisibility(false);
			
			document.appendObject(spenTextEditable);
			document.selectObject(spenTextEditable);
		}
	}

	public void finishEditText() {
		if(spenTextEditable != null){
			// An empty result on a label without TextID restores the placeholder text, color,
			// default size and plain style; a label with a TextID takes the new text even when
			// empty.
			if((spenTextEditable.getText() == null || spenTextEditable.getText().length() == 0) && !spenTextInEdit.hasExtraDataInt("TextID")){
				spenTextInEdit.setText(DEFAULT_TEXT);
				spenTextInEdit.setTextColor(DEFAULT_TEXT_COLOR);
				spenTextInEdit.setFontSize(Utills.DEAULT_TEXT_SIZE);
				spenTextInEdit.setTextStyle(0);
				
			}else{
				spenTextInEdit.setText(spenTextEditable.getText());
				spenTextInEdit.setFont(spenTextEditable.getFont());
				spenTextInEdit.setFontSize(spenTextEditable.getFontSize());
				spenTextInEdit.setTextColor(spenTextEditable.getTextColor());
				spenTextInEdit.setTextStyle(spenTextEditable.getTextStyle());
			}
			spenTextInEdit.setVisibility(true);
			// Removing the copy and clearing both fields makes a repeated call do nothing.
			document.removeObject(spenTextEditable);
			spenTextEditable = null;
			spenTextInEdit = null;
		}
	}
}
