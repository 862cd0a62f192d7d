// Replacement for the Dropbox Sync SDK's open file: a file in the store folder of this machine.
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class DbxFile {

	public interface Listener {
		void onFileChange(DbxFile file);
	}

	private final DbxPath path;
	private final File file;
	private final List<Listener> listeners = new ArrayList<Listener>();
	private boolean open = true;

	DbxFile(DbxPath path, File file) {
		this.path = path;
		this.file = file;
	}

	public DbxPath getPath() {
		return path;
	}

	public synchronized void addListener(Listener listener) {
		listeners.add(listener);
	}

	public synchronized DbxFileStatus getSyncStatus() throws DbxException {
		checkOpen();
		return new DbxFileStatus(DbxFileStatus.PendingOperation.NONE);
	}

	/**
	 * Copies source into this file (source stays where it is; the app always passes false) in one
	 * step, through a temporary file in the same folder, so that the stored file never disappears;
	 * then calls the listeners on this thread; by then nothing is pending.
	 */
	public void writeFromExistingFile(File source, boolean shouldSteal) throws IOException {
		List<Listener> toTell;
		synchronized (this) {
			checkOpen();
			File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
			try {
				Files.copy(source.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
				Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} finally {
				temp.delete();
			}
			toTell = new ArrayList<Listener>(listeners);
		}
		for (Listener listener : toTell) {
			listener.onFileChange(this);
		}
	}

	/** May be called more than once. */
	public synchronized void close() {
		open = false;
		listeners.clear();
	}

	private void checkOpen() throws DbxException {
		if (!open) throw new DbxException("file is closed: " + path);
	}
}
