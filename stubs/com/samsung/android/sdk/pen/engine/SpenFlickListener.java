// Stand-in for the pen SDK's flick listener (direction 0 back, 1 forward).
package com.samsung.android.sdk.pen.engine;

public interface SpenFlickListener {
	boolean onFlick(int direction);
}
