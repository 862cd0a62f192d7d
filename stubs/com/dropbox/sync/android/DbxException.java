// Stand-in for the Dropbox Sync SDK's exception, thrown by the replacement store.
package com.dropbox.sync.android;

import java.io.IOException;

public class DbxException extends IOException {

	DbxException(String message) {
		super(message);
	}

	/** Thrown by DbxFileSystem.forAccount when the account is not linked. */
	public static class Unauthorized extends DbxException {
		Unauthorized(String message) {
			super(message);
		}
	}
}
