// Stand-in for the Samsung SDK's "unsupported device" exception: a message and a type.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
	public static final int DEVICE_NOT_SUPPORTED = 1;
	public static final int LIBRARY_NOT_INSTALLED = 2;
	public static final int LIBRARY_UPDATE_IS_REQUIRED = 3;

	private final int type;

	public SsdkUnsupportedException(String message, int type) {
		super(message);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
