// Stand-in for the pen SDK's shape recognition manager: it offers one engine, "SpenShape".
package com.samsung.android.sdk.pen.recognition;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SpenShapeRecognitionManager {
	public SpenShapeRecognitionManager(Context context) {
	}

	/**
	 * Ignores type and subType and always lists SpenShape; the SDK filters by them.
	 */
	public List<SpenRecognitionInfo> getInfoList(int type, int subType) {
		List<SpenRecognitionInfo> list = new ArrayList<>();
		list.add(new SpenRecognitionInfo("SpenShape"));
		return list;
	}

	public SpenShapeRecognition createRecognition(SpenRecognitionInfo info)
			throws ClassNotFoundException, SpenCreationFailureException {
		if (!"SpenShape".equals(info.name)) throw new SpenCreationFailureException("no engine " + info.name);
		return new SpenShapeRecognition();
	}
}
