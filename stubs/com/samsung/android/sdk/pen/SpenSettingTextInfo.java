// Stand-in for the pen SDK's text settings: a plain value holder.
package com.samsung.android.sdk.pen;

import android.graphics.Color;

public class SpenSettingTextInfo {
	public int color = Color.BLACK;
	public float size = 20;
	public String font;
	public int style;
}
