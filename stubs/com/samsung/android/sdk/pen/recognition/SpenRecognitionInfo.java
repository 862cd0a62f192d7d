// Stand-in for the pen SDK's description of a recognition engine: its name.
package com.samsung.android.sdk.pen.recognition;

public class SpenRecognitionInfo {
	public String name;

	public SpenRecognitionInfo(String name) {
		this.name = name;
	}
}
