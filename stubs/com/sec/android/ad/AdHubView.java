// Stand-in for the AdHub SDK's banner view: it keeps what it is given and shows no ad.
package com.sec.android.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.sec.android.ad.info.AdSize;

public class AdHubView extends View {

	private String inventoryId;
	private AdSize adSize;
	private int refreshRate;
	private boolean started;

	public AdHubView(Context context) {
		super(context);
	}

	public AdHubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Context context, String inventoryId, AdSize adSize) {
		this.inventoryId = inventoryId;
		this.adSize = adSize;
	}

	public void setRefreshRate(int millis) {
		refreshRate = millis;
	}

	public void startAd() {
		started = true;
	}
}
