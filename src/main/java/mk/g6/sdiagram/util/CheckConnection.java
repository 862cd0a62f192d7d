package mk.g6.sdiagram.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import mk.g6.sdiagram.R;

public class CheckConnection {

	/**
	 * True when a network is connected. When none is and showDialog is set, asks the user to
	 * check the connection, offering the network settings.
	 */
	public static boolean CheckInternetConnectivity(final Context context, boolean showDialog) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null && info.isConnected())
			return true;
		if (showDialog) {
			new AlertDialog.Builder(context)
				.setTitle(R.string.check_internet_title)
				.setMessage(R.string.check_internet_message)
				.setPositiveButton(R.string.check_internet_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				})
				.setNegativeButton(R.string.check_internet_cancel, null)
				.show();
		}
		return false;
	}
}
