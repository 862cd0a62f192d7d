// Stand-in for the Dropbox Sync SDK's entry of a folder listing.
package com.dropbox.sync.android;

public class DbxFileInfo {

	public final DbxPath path;
	public final boolean isFolder;

	DbxFileInfo(DbxPath path, boolean isFolder) {
		this.path = path;
		this.isFolder = isFolder;
	}
}
