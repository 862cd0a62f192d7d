// Stand-in for the pen SDK's pen settings: a plain value holder.
package com.samsung.android.sdk.pen;

import android.graphics.Color;

public class SpenSettingPenInfo {
	public int color = Color.BLACK;
	public float size = 10;
	public String name = "pen";
	public boolean isCurvable = true;
}
