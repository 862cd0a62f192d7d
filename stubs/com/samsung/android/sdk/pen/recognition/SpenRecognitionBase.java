// Stand-in for the pen SDK's recognition base: a result listener and a request for strokes.
package com.samsung.android.sdk.pen.recognition;

import com.samsung.android.sdk.pen.document.SpenObjectBase;

import java.util.List;

public abstract class SpenRecognitionBase {
	public interface ResultListener {
		void onResult(List<SpenObjectBase> input, List<SpenObjectBase> output);
	}

	ResultListener listener;

	public void setResultListener(ResultListener listener) {
		this.listener = listener;
	}

	public abstract void request(List<SpenObjectBase> input);
}
