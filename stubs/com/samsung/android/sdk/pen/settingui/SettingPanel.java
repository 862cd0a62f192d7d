// Stand-in for what the pen SDK's pen and text setting panels share: a plain panel with a row of
// colour buttons and a row of size buttons, hidden at first, at the bottom centre of the canvas's container.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

abstract class SettingPanel extends LinearLayout {

	static final String[] COLOR_NAMES = { "Black", "Red", "Green", "Blue" };
	static final int[] COLORS = { Color.BLACK, Color.RED, Color.GREEN, Color.BLUE };

	SpenSurfaceView canvas;
	int viewMode;
	int positionX, positionY;

	SettingPanel(Context context, float[] sizes) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.LTGRAY);
		LinearLayout colorRow = new LinearLayout(context);
		for (int i = 0; i < COLORS.length; i++) {
			final int color = COLORS[i];
			Button b = new Button(context);
			b.setText(COLOR_NAMES[i]);
			b.setTextColor(color == Color.BLACK ? Color.WHITE : Color.BLACK);
			b.setBackgroundColor(color);
			b.setOnClickListener(v -> pick(color, -1));
			colorRow.addView(b);
		}
		LinearLayout sizeRow = new LinearLayout(context);
		for (final float size : sizes) {
			Button b = new Button(context);
			b.setText("Size " + (int) size);
			b.setOnClickListener(v -> pick(0, size));
			sizeRow.addView(b);
		}
		addView(colorRow);
		addView(sizeRow);
		setVisibility(GONE);
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	/** Takes the colour (when size is negative) or the size into a new info and pushes it. */
	abstract void pick(int color, float size);

	abstract void reportVisibility(int visibility);

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		reportVisibility(visibility);
	}

	public void setCanvasView(SpenSurfaceView canvas) {
		this.canvas = canvas;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	public void setPosition(int x, int y) {
		positionX = x;
		positionY = y;
	}
}
