// Stand-in for the pen SDK's selection-control listener; onRectChanged and onRotationChanged
// are never called by this stand-in.
package com.samsung.android.sdk.pen.engine;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.samsung.android.sdk.pen.document.SpenObjectBase;

import java.util.ArrayList;

public interface SpenControlListener {
	boolean onCreated(ArrayList<SpenObjectBase> objects, ArrayList<Rect> rects,
			ArrayList<SpenContextMenuItemInfo> menu, ArrayList<Integer> ids, int flags, PointF point);

	boolean onMenuSelected(ArrayList<SpenObjectBase> objects, int itemId);

	void onObjectChanged(ArrayList<SpenObjectBase> objects);

	void onRectChanged(RectF rect, SpenObjectBase object);

	void onRotationChanged(float rotation, SpenObjectBase object);

	boolean onClosed(ArrayList<SpenObjectBase> objects);
}
