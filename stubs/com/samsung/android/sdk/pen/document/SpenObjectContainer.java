// Replacement for the pen SDK's container: an ordered list of children (in page coordinates) and
// an ungroup flag. Its rect is the union of its children's, or the rect it was given while empty;
// setRect moves and scales the children from their joint bounds to the new rect.
package com.samsung.android.sdk.pen.document;

import android.graphics.RectF;

import java.util.ArrayList;

public class SpenObjectContainer extends SpenObjectBase {
	private final ArrayList<SpenObjectBase> children = new ArrayList<>();
	private boolean ungroupEnabled;

	public SpenObjectContainer() {
		this(true);
	}

	public SpenObjectContainer(boolean ungroupEnabled) {
		super(TYPE_CONTAINER);
		this.ungroupEnabled = ungroupEnabled;
	}

	public void appendObject(SpenObjectBase object) {
		children.add(object);
	}

	public void removeObject(SpenObjectBase object) {
		children.remove(object);
	}

	/** A copy of the children, in drawing order. */
	public ArrayList<SpenObjectBase> getObjectList() {
		return new ArrayList<>(children);
	}

	public boolean isUngroupEnabled() {
		return ungroupEnabled;
	}

	public void setUngroupEnabled(boolean enabled) {
		ungroupEnabled = enabled;
	}

	private RectF childBounds() {
		RectF ret = null;
		for (SpenObjectBase child : children) {
			RectF r = child.getRect();
			if (r == null) continue;
			if (ret == null) ret = r;
			else ret.set(Math.min(ret.left, r.left), Math.min(ret.top, r.top),
					Math.max(ret.right, r.right), Math.max(ret.bottom, r.bottom));
		}
		return ret;
	}

	@Override
	public RectF getRect() {
		RectF ret = childBounds();
		return ret != null ? ret : super.getRect();
	}

	@Override
	boolean hasContent() {
		return childBounds() != null;
	}

	@Override
	void map(RectF from, RectF to) {
		for (SpenObjectBase child : children) {
			child.map(from, to);
		}
		super.map(from, to);
	}
}
