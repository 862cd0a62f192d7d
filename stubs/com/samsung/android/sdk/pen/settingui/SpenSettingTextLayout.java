// Stand-in for the pen SDK's text setting panel: a few colours and sizes; a pick or setInfo
// updates the panel's info and the canvas's text settings.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingTextInfo;

import java.util.HashMap;

public class SpenSettingTextLayout extends SettingPanel {

	public interface ViewListener {
		void onVisibilityChanged(int visibility);
	}

	private SpenSettingTextInfo info = new SpenSettingTextInfo();
	private ViewListener listener;

	/**
	 * The fonts map, image path and canvas layout are ignored; the SDK panel fills its font list
	 * from the given fonts.
	 */
	public SpenSettingTextLayout(Context context, String customImagePath, HashMap<String, String> fonts,
			RelativeLayout canvasLayout) {
		super(context, new float[] { 12, 20, 30 });
	}

	public SpenSettingTextInfo getInfo() {
		return info;
	}

	public void setInfo(SpenSettingTextInfo info) {
		this.info = info;
		if (canvas != null) {
			canvas.setTextSettingInfo(info);
		}
	}

	public void setVisibilityChangedListener(ViewListener listener) {
		this.listener = listener;
	}

	@Override
	void pick(int color, float size) {
		SpenSettingTextInfo n = new SpenSettingTextInfo();
		n.color = size < 0 ? color : info.color;
		n.size = size < 0 ? info.size : size;
		n.font = info.font;
		n.style = info.style;
		setInfo(n);
	}

	@Override
	void reportVisibility(int visibility) {
		if (listener != null) {
			listener.onVisibilityChanged(visibility);
		}
	}
}
