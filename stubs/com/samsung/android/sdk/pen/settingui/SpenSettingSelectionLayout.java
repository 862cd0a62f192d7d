// Stand-in for the pen SDK's selection setting panel: an empty view, hidden at first.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

public class SpenSettingSelectionLayout extends View {

	private SpenSurfaceView canvas;
	private int viewMode;

	public SpenSettingSelectionLayout(Context context, String customImagePath, RelativeLayout canvasLayout) {
		super(context);
		setVisibility(GONE);
	}

	public void setCanvasView(SpenSurfaceView canvas) {
		this.canvas = canvas;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}
}
