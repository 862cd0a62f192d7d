// Replacement for the pen SDK's text box: text and its style, drawn into its rect.
package com.samsung.android.sdk.pen.document;

import android.graphics.Color;

public class SpenObjectTextBox extends SpenObjectBase {
	private String text;
	private int textColor = Color.BLACK;
	private float fontSize = 20;
	private String font;
	private int textStyle;
	private int textAlignment;
	private int gravity;
	private int autoFitOption;
	private int ellipsisType;

	public SpenObjectTextBox() {
		super(TYPE_TEXT_BOX);
	}

	public SpenObjectTextBox(String text) {
		this();
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float size) {
		fontSize = size;
	}

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public int getTextStyle() {
		return textStyle;
	}

	public void setTextStyle(int style) {
		textStyle = style;
	}

	public int getTextAlignment() {
		return textAlignment;
	}

	public void setTextAlignment(int alignment) {
		textAlignment = alignment;
	}

	public int getGravity() {
		return gravity;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	/**
	 * Auto-fit and ellipsis settings are only stored here, with no getter and no effect, whereas
	 * the SDK resizes or truncates text by them.
	 */
	public void setAutoFitOption(int option) {
		autoFitOption = option;
	}

	public void setEllipsisType(int type) {
		ellipsisType = type;
	}
}
