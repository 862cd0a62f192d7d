// Stand-in for the pen SDK's hover listener: told of each hover event over the canvas.
package com.samsung.android.sdk.pen.engine;

import android.view.MotionEvent;
import android.view.View;

public interface SpenHoverListener {
	boolean onHover(View view, MotionEvent event);
}
