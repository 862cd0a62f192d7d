// Replacement for the Dropbox Sync SDK's file system: a folder of this machine, named by the
// system property "dropbox.store", by default <files dir>/dropbox of the app.
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DbxFileSystem {

	public static final String STORE_PROPERTY = "dropbox.store";

	private final File root;

	private DbxFileSystem(File root) {
		this.root = root;
	}

	public static DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
		if (account == null || !account.isLinked()) {
			throw new DbxException.Unauthorized("no linked account");
		}
		String dir = System.getProperty(STORE_PROPERTY);
		File root = dir != null ? new File(dir) : new File(account.context.getFilesDir(), "dropbox");
		root.mkdirs();
		return new DbxFileSystem(root);
	}

	private File fileOf(DbxPath path) {
		// Paths map straight onto local file names, so on a case-sensitive disk "/A" and "/a" are
		// two different entries, unlike Dropbox, whose paths ignore case.
		return new File(root.getPath() + path.path);
	}

	public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
		File[] files = fileOf(path).listFiles();
		if (files == null) throw new DbxException("not a folder: " + path);
		List<DbxFileInfo> infos = new ArrayList<DbxFileInfo>();
		for (File f : files) {
			infos.add(new DbxFileInfo(new DbxPath(path, f.getName()), f.isDirectory()));
		}
		return infos;
	}

	public boolean exists(DbxPath path) {
		return fileOf(path).exists();
	}

	public void createFolder(DbxPath path) throws DbxException {
		File dir = fileOf(path);
		if (!dir.mkdirs() && !dir.isDirectory()) throw new DbxException("cannot create folder: " + path);
	}

	/** A new empty file; its parent folders are made as needed. */
	public DbxFile create(DbxPath path) throws DbxException {
		File f = fileOf(path);
		f.getParentFile().mkdirs();
		boolean made;
		try {
			made = f.createNewFile();
		} catch (IOException e) {
			throw new DbxException("cannot create: " + path);
		}
		if (!made) throw new DbxException("already exists: " + path);
		return new DbxFile(path, f);
	}

	public DbxFile open(DbxPath path) throws DbxException {
		File f = fileOf(path);
		if (!f.isFile()) throw new DbxException("no such file: " + path);
		return new DbxFile(path, f);
	}

	/** Folders go with everything inside; a missing path is left alone. */
	public void delete(DbxPath path) throws DbxException {
		deleteTree(fileOf(path), path);
	}

	private static void deleteTree(File f, DbxPath path) throws DbxException {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) deleteTree(child, path);
		}
		if (f.exists() && !f.delete()) throw new DbxException("cannot delete: " + path);
	}
}
