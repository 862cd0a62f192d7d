// Stand-in for the Dropbox Sync SDK's account manager: the link is a flag in shared preferences,
// set by the stand-in DbxAuthActivity and cleared by unlink.
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class DbxAccountManager {

	static final String PREFS = "dropbox_link";
	static final String KEY_LINKED = "linked";

	private final Context context;

	private DbxAccountManager(Context context) {
		this.context = context.getApplicationContext();
	}

	/** The app key and secret are not checked. */
	public static DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
		return new DbxAccountManager(context);
	}

	static void setLinked(Context context, boolean linked) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_LINKED, linked).commit();
	}

	static boolean isLinked(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LINKED, false);
	}

	/** Starts DbxAuthActivity, which links and answers RESULT_OK to activity's onActivityResult. */
	public void startLink(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, DbxAuthActivity.class), requestCode);
	}

	public boolean hasLinkedAccount() {
		return isLinked(context);
	}

	/** Null when no account is linked. */
	public DbxAccount getLinkedAccount() {
		return hasLinkedAccount() ? new DbxAccount(context) : null;
	}

	public void unlink() {
		setLinked(context, false);
	}
}
