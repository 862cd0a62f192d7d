// Stand-in for the pen SDK's entry point: initialising always succeeds and no pen hardware is
// reported, so the app lets fingers draw.
package com.samsung.android.sdk.pen;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spen {
	public void initialize(Context context) throws SsdkUnsupportedException {
	}

	public boolean isFeatureEnabled(int feature) {
		return false;
	}
}
