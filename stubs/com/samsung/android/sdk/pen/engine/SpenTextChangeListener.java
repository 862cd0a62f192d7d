// Stand-in for the pen SDK's text-control listener; this stand-in calls only onFocusChanged.
package com.samsung.android.sdk.pen.engine;

import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;

public interface SpenTextChangeListener {
	void onChanged(SpenSettingTextInfo info, int state);

	void onFocusChanged(boolean gainFocus);

	void onMoreButtonDown(SpenObjectTextBox textBox);

	boolean onSelectionChanged(int start, int end);
}
