// Replacement for the pen SDK's object base: a rect in page coordinates, rotation, visibility,
// interaction flags and int / string extra data. setRect moves and scales what the object holds.
package com.samsung.android.sdk.pen.document;

import android.graphics.RectF;

import java.util.HashMap;

public class SpenObjectBase {
	public static final int TYPE_STROKE = 1;
	public static final int TYPE_TEXT_BOX = 2;
	public static final int TYPE_IMAGE = 3;
	public static final int TYPE_CONTAINER = 4;

	private final int type;
	RectF rect;
	private float rotation;
	private boolean visible = true;
	private boolean selectable = true;
	private boolean movable = true;
	private boolean rotatable = true;
	private int resizeOption;
	private final HashMap<String, Integer> extraInts = new HashMap<>();
	private final HashMap<String, String> extraStrings = new HashMap<>();

	SpenObjectBase(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/** A copy of the object's bounds in page coordinates, or null while it has none. */
	public RectF getRect() {
		return rect == null ? null : new RectF(rect);
	}

	public void setRect(RectF rect, boolean regionOnly) {
		RectF from = getRect();
		if (from != null && hasContent()) {
			map(from, rect);
		} else {
			this.rect = rect == null ? null : new RectF(rect);
		}
	}

	/** True when the rect comes from what the object holds (points, children). */
	boolean hasContent() {
		return false;
	}

	/** Moves and scales the object so that what lay in from lies the same way in to. */
	void map(RectF from, RectF to) {
		if (rect != null) {
			rect = new RectF(mapX(rect.left, from, to), mapY(rect.top, from, to),
					mapX(rect.right, from, to), mapY(rect.bottom, from, to));
		}
	}

	static float mapX(float x, RectF from, RectF to) {
		return from.width() == 0 ? to.left + x - from.left : to.left + (x - from.left) * to.width() / from.width();
	}

	static float mapY(float y, RectF from, RectF to) {
		return from.height() == 0 ? to.top + y - from.top : to.top + (y - from.top) * to.height() / from.height();
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisibility(boolean visible) {
		this.visible = visible;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isMovable() {
		return movable;
	}

	public void setMovable(boolean movable) {
		this.movable = movable;
	}

	public boolean isRotatable() {
		return rotatable;
	}

	public void setRotatable(boolean rotatable) {
		this.rotatable = rotatable;
	}

	public int getResizeOption() {
		return resizeOption;
	}

	public void setResizeOption(int option) {
		resizeOption = option;
	}

	public void setExtraDataInt(String key, int value) {
		extraInts.put(key, value);
	}

	public int getExtraDataInt(String key) {
		Integer value = extraInts.get(key);
		return value == null ? 0 : value;
	}

	public boolean hasExtraDataInt(String key) {
		return extraInts.containsKey(key);
	}

	public void setExtraDataString(String key, String value) {
		extraStrings.put(key, value);
	}

	public String getExtraDataString(String key) {
		return extraStrings.get(key);
	}

	public boolean hasExtraDataString(String key) {
		return extraStrings.containsKey(key);
	}
}
