// Stand-in for the Dropbox Sync SDK's linked account: it only knows the app's context.
package com.dropbox.sync.android;

import android.content.Context;

public class DbxAccount {

	final Context context;

	DbxAccount(Context context) {
		this.context = context;
	}

	boolean isLinked() {
		return DbxAccountManager.isLinked(context);
	}
}
