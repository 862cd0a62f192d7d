/*
 * Declares the callbacks a document view uses to report editing events to the controls around it:
 * text editing starting and finishing, selection of shapes, template shapes and lines, menu
 * display, page changes, and load and save completion. Most callbacks pass the current Spen text
 * and pen settings so the controls can show them.
 */
package mk.g6.sdiagram;

import android.graphics.PointF;
import android.graphics.RectF;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;

import mk.g6.sdiagram.model.Arrow;
import mk.g6.sdiagram.uml.UMLBaseObject;
import mk.g6.sdiagram.uml.UMLLine;
import mk.g6.sdiagram.uml.UMLShape;
import mk.g6.sdiagram.uml.UMLTamplateObject;

public interface DocumentControlListener {

	public void onTextEditStart(UMLBaseObject obj, SpenSettingTextInfo textSetting);
	
	/**
	 * Receives no object, unlike onTextEditStart, so it carries only the resulting text setting.
	 */
	public void onTextEditFinish(SpenSettingTextInfo textSetting);
	
	public void onShapeSelect(UMLShape umlShape, int defaultFillColor, SpenSettingTextInfo textSetting, SpenSettingPenInfo penSetting);
	
	public void onTemplateShapeSelect(UMLTamplateObject templateShape, int defaultFillColor, SpenSettingTextInfo textSetting, SpenSettingPenInfo penSetting);
	
	public void onLineSelect(UMLLine line, Arrow arrow, SpenSettingTextInfo textSetting, SpenSettingPenInfo penSetting);

	public void onMenuShow(PointF position, RectF rect);
	
	public void onPageChange(int page, int pageCount);

	public void hideControls();

	/**
	 * The only callback that returns a value; it reports whether text settings changed.
	 */
	public boolean isTextInfoChanged();
	
	public void clickToolBar();
	
	public void onLoadComplete();
	
	public void onSaveComplete();
	
	public void selectButton(int btnId);

	public void hideShapesAnimation(float fill, boolean closeShape);

	public void minimizeShapesAnimation();
}
