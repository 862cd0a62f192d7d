// Stand-in for the pen SDK's "recognition engine could not be created" exception.
package com.samsung.android.sdk.pen.recognition;

public class SpenCreationFailureException extends Exception {
	public SpenCreationFailureException(String message) {
		super(message);
	}
}
