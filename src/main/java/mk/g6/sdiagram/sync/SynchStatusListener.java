/*
 * Callbacks through which DropboxSync reports a sync, from preparing before work starts through
 * finish or onError.
 */
package mk.g6.sdiagram.sync;

import mk.g6.sdiagram.model.DocumentFile;

public interface SynchStatusListener {
	public void onError(Exception ex);
	public void preparing();
    public void syncStarted(int size, DocumentFile document);
    public void syncProgress(int progress);
    public void finish(DocumentFile document);
}
