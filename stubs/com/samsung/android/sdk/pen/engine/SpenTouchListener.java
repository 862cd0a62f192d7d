// Stand-in for the pen SDK's touch listener: told of each touch after the engine has handled it.
package com.samsung.android.sdk.pen.engine;

import android.view.MotionEvent;
import android.view.View;

public interface SpenTouchListener {
	boolean onTouch(View view, MotionEvent event);
}
