// Stand-in for the AdHub SDK's banner sizes.
package com.sec.android.ad.info;

public enum AdSize {
	TABLET_728x90
}
