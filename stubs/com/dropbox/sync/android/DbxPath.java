// Stand-in for the Dropbox Sync SDK's path: a "/"-separated path below the store's root.
package com.dropbox.sync.android;

public class DbxPath {

	public static final DbxPath ROOT = new DbxPath("");

	/** "" for the root, else "/a/b". */
	final String path;

	private DbxPath(String path) {
		this.path = path;
	}

	/** child may hold several parts; empty parts are skipped, so (ROOT, "/") is ROOT. */
	public DbxPath(DbxPath parent, String child) {
		StringBuilder sb = new StringBuilder(parent.path);
		for (String part : child.split("/")) {
			if (part.isEmpty() || part.equals(".")) continue;
			if (part.equals("..")) throw new IllegalArgumentException("bad path part: " + child);
			sb.append('/').append(part);
		}
		this.path = sb.toString();
	}

	/** The last part; "" for the root. */
	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public String toString() {
		return path.isEmpty() ? "/" : path;
	}
}
