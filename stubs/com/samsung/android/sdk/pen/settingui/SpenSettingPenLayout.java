// Stand-in for the pen SDK's pen setting panel: a few colours and sizes; a pick or setInfo
// updates the panel's info and the canvas's pen settings.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;

public class SpenSettingPenLayout extends SettingPanel {

	public interface ViewListener {
		void onVisibilityChanged(int visibility);
	}

	private SpenSettingPenInfo info = new SpenSettingPenInfo();
	private ViewListener listener;
	private boolean beautifyEnabled;

	public SpenSettingPenLayout(Context context, String customImagePath, RelativeLayout canvasLayout) {
		super(context, new float[] { 1, 3, 6 });
	}

	public SpenSettingPenInfo getInfo() {
		return info;
	}

	public void setInfo(SpenSettingPenInfo info) {
		this.info = info;
		if (canvas != null) {
			canvas.setPenSettingInfo(info);
		}
	}

	public void setVisibilityChangedListener(ViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Only stores the flag, which nothing reads, unlike the SDK panel, which shows its beautify
	 * options when enabled.
	 */
	public void setBeautifyOptionEnabled(boolean enabled) {
		beautifyEnabled = enabled;
	}

	@Override
	void pick(int color, float size) {
		SpenSettingPenInfo n = new SpenSettingPenInfo();
		n.color = size < 0 ? color : info.color;
		n.size = size < 0 ? info.size : size;
		n.name = info.name;
		n.isCurvable = info.isCurvable;
		setInfo(n);
	}

	@Override
	void reportVisibility(int visibility) {
		if (listener != null) {
			listener.onVisibilityChanged(visibility);
		}
	}
}
