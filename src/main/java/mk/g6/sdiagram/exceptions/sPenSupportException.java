package mk.g6.sdiagram.exceptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class sPenSupportException {

	/**
	 * Tells the user why the pen SDK can't run and answers whether the activity has to stop; it
	 * closes when the user confirms.
	 */
	public static boolean processUnsupportedException(SsdkUnsupportedException e, final Activity activity) {
		String message;
		switch (e.getType()) {
		case SsdkUnsupportedException.DEVICE_NOT_SUPPORTED:
			message = "This device does not support the S Pen.";
			break;
		case SsdkUnsupportedException.LIBRARY_NOT_INSTALLED:
			message = "The S Pen library is not installed.";
			break;
		case SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED:
			message = "The S Pen library has to be updated.";
			break;
		default:
			message = "The S Pen is not supported: " + e.getMessage();
		}
		new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
		return true;
	}
}
