// Stand-in for the pen SDK's page-effect listener: told when a page turn has finished.
package com.samsung.android.sdk.pen.engine;

public interface SpenPageEffectListener {
	void onFinish();
}
