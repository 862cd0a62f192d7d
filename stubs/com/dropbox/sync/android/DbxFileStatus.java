// Stand-in for the Dropbox Sync SDK's file status: the replacement store writes at once, so
// nothing is ever pending.
package com.dropbox.sync.android;

public class DbxFileStatus {

	public enum PendingOperation { NONE }

	public final PendingOperation pending;

	DbxFileStatus(PendingOperation pending) {
		this.pending = pending;
	}
}
