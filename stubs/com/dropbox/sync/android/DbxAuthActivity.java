// Stand-in for the Dropbox Sync SDK's sign-in screen: it links the account at once and returns
// RESULT_OK to the activity that called DbxAccountManager.startLink.
package com.dropbox.sync.android;

import android.app.Activity;
import android.os.Bundle;

public class DbxAuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DbxAccountManager.setLinked(this, true);
		setResult(RESULT_OK);
		finish();
	}
}
