/*
 * Mirrors the app's local diagram folders into the root of the linked Dropbox account through the
 * Dropbox Sync API, with one remote folder for each local folder. A single shared instance is
 * built by init, which creates the account manager and, when an account is already linked, opens
 * the DbxFileSystem kept in dbxFs; getInstance returns null until init has run. doDropboxSync and
 * addDiagram do their work on a new background thread and report through a SynchStatusListener,
 * while removeDiagram and removeFolder run on the caller's thread. Every remote operation goes
 * through dbxFs, so getFileSystem must have succeeded after linking before any of them runs.
 */
package mk.g6.sdiagram.sync;

import android.app.Activity;
import android.content.Context;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;

import mk.g6.sdiagram.model.DocumentFile;
import mk.g6.sdiagram.model.Folder;
import mk.g6.sdiagram.util.Utills;

public class DropboxSync {
	
	/**
	 * Request codes handed to startLink by linkToDropbox, so a link result can be matched to the
	 * action that asked for it.
	 */
	public static final int REQUEST_LINK_TO_DBX_SYNC_ALL = 0;
	public static final int REQUEST_LINK_TO_DBX_ADD_DIAGRAM = 1;

	private static final String appKey = "YOUR_APP_KEY";
	private static final String appSecret = "YOUR_APP_SECRET";
	
    /**
     * Null until an account is linked and getFileSystem has run; every method that touches remote
     * files reads it.
     */
    DbxFileSystem dbxFs;
   
    private Context context; 
    private DbxAccountManager mDbxAcctMgr;
    
    private static DropboxSync instance;
    
    /**
     * Only the first call creates the instance; later calls return it and ignore their context
     * argument.
     */
    public static DropboxSync init(Context applicationContext){
    	if(instance == null){
    		instance = new DropboxSync(applicationContext);
    	}
    	return instance;
    }
    
    public static DropboxSync getInstance(){
    	return instance;
    }
    
    /**
     * The account manager is built from the application context, but the given context itself is
     * kept for linkToDropbox. getFileSystem opens the file system here only when an account is
     * already linked.
     */
    private DropboxSync(Context applicationContext) {
    	context = applicationContext;
    	mDbxAcctMgr = DbxAccountManager.getInstance(
                context.getApplicationContext(), appKey,
                appSecret);
    	
    	getFileSystem();
    }
    
    /**
     * Starts the link flow only when no account is linked; the stored context is cast to Activity,
     * so it must be one. The result arrives later under requestCode, and getFileSystem has to be
     * called after that to set dbxFs.
     */
    public void linkToDropbox(int requestCode){
    	if (!hasLinkedAcc()) {
    		mDbxAcctMgr.startLink((Activity)context, requestCode);
    	}
    }
    
    /**
     * Does nothing when no account is linked, and leaves dbxFs as it was.
     */
    public void unlinkAccount(){
    	if(hasLinkedAcc()){
    		mDbxAcctMgr.unlink();
    	}
    }
    
    public boolean hasLinkedAcc(){
    	return mDbxAcctMgr.hasLinkedAccount();
    }
    
    /**
     * Mirrors each subfolder of rootFolder to a top-level remote folder of the same name: remote
     * folders with no local match are deleted first, then within each folder remote files with no
     * local match are deleted and each local diagram file is written over or created. preparing is
     * reported on the caller's thread before the worker thread starts.
     */
    public void doDropboxSync(final File rootFolder, final SynchStatusListener listener) throws IOException {
    	if(listener != null){
    		listener.preparing();
    	}
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Only directories count, so a plain file directly under rootFolder is neither
				// uploaded nor kept remotely.
				File[] files = rootFolder.listFiles(new FileFilter() {
					
					@Override
					public boolean accept(File pathname) {
						if(pathname.isDirectory()) return true;
						return false;
					}
				});
				
				try {
					// Path for the root of the remote file system; its listing drives the folder
					// deletions below.
					DbxPath mainPath = new DbxPath(DbxPath.ROOT, "/");
					Collection<DbxFileInfo> rootFiles = dbxFs.listFolder(mainPath);
				
					
					//Delete Folders
					for (final DbxFileInfo dbxFileInfo : rootFiles) {
						// Matching is by exact, case-sensitive name only: a local folder "Work"
						// keeps remote "/Work" but not "/work".
						if(!dbxFileInfo.isFolder) continue;
						
						boolean folderExist = false;
						for (final File folder : files) {
							if(dbxFileInfo.path.getName().equals(folder.getName())){
								folderExist = true;
								break;
							}
						}
						
						if(!folderExist)//remove
							dbxFs.delete(dbxFileInfo.path);
					}
					
					
				// Make changes to the filesystem
					for (final File folder : files) {
						// Each local folder maps to a folder directly under the remote root,
						// created when absent so listFolder below has something to list.
						DbxPath folderPath = new DbxPath(DbxPath.ROOT, folder.getName());
						if(!dbxFs.exists(folderPath )){
							dbxFs.createFolder(folderPath);
						}
						
				    	File[] diagramFiles = folder.listFiles(new FilenameFilter() {
							
							@Override
							public boolean accept(File dir, String filename) {
								// Matches ".sdg" anywhere in the name, so the "a.sdg.thumb"
								// thumbnails are included too.
								if(filename.contains("." + Utills.EXTENSION_SDG)) return  true;
								return false;
							}
						});
				    	
				    	//Delete Diagrams
				    	Collection<DbxFileInfo> remoteFiles = dbxFs.listFolder(folderPath);
				    	for (final DbxFileInfo dbxFileInfo : remoteFiles) {
				    		// Only files are checked, so a nested remote folder is never deleted
				    		// by this pass.
				    		if(dbxFileInfo.isFolder) continue;
				    		
				    		boolean fileExist = false;
				    		for (final File diagramFile : diagramFiles) {
				    			// Names come from the filtered local list, so any remote file
				    			// whose name lacks ".sdg", such as "notes.txt", never finds a
				    			// match and is deleted.
				    			if(dbxFileInfo.path.getName().equals(diagramFile.getName())){
				    				fileExist = true;
				    				break;
				    			}
							}
				    		
				    		if(!fileExist)//remove
				    			dbxFs.delete(dbxFileInfo.path);
						}
						
						
				    	
				    	for (final File file: diagramFiles) {
				    		// Hidden, empty and oversized files are not uploaded, but they passed
				    		// the name filter above, so their existing remote copies are kept.
				    		if(file.getName().startsWith(".")) continue;
				    		if(file.length() == 0) continue;
				    		if(file.length() > Utills.MAX_SDI_FILE_SIZE) continue;
				    		
				    		DbxPath diagramPath = new DbxPath(folderPath, file.getName());
				    		final DbxFile diagramDocument;
				    		
				    		// Existing remote files are opened and overwritten; missing ones are
				    		// created.
				    		if (dbxFs.exists(diagramPath)) {
				    		    diagramDocument = dbxFs.open(diagramPath);
				    		} else {
				    		    diagramDocument = dbxFs.create(diagramPath);
				    		}
				    		
				    		try {
				    			if (listener != null) {
				    				// Each upload is announced before it is written, with 0 as the
				    				// size and a DocumentFile built from the local file.
				    				listener.syncStarted(0, new DocumentFile(file));
				    			}
				    			// Fires as the upload's sync status changes: once nothing is
				    			// pending it reports progress 0 and closes the file, otherwise it
				    			// reports syncStarted again with a DocumentFile built only from
				    			// the remote file name.
				    			diagramDocument.addListener(new DbxFile.Listener() {
									
									@Override
									public void onFileChange(DbxFile file) {
										
										
										try {
											DbxFileStatus stats = file.getSyncStatus();
											if (stats.pending == DbxFileStatus.PendingOperation.NONE) {
												if (listener != null) {
													listener.syncProgress(0);
												}
												file.close();
											} else {					
												if (listener != null) {
													listener.syncStarted(0, new DocumentFile(new File(file.getPath().getName())));
												}
											}
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								});
				    			// Copies the local file's bytes into the remote file; false leaves
				    			// the local file in place rather than letting the SDK take it
				    			// over.
				    			diagramDocument.writeFromExistingFile(file, false);		    			
				    		} catch (IOException e) {
				    			// Closed by its listener once the upload has nothing pending,
				    			// or here when the write fails.
				    			diagramDocument.close();
				    			// Rethrowing ends the whole sync: the outer catch only prints it,
				    			// so the remaining files and folders are not written and finish is
				    			// not called.
				    			throw e;
				    		}
				    		
				    	}
				    	
					}
					// Every folder has been written, so the sync is over.
					if(listener != null){
						// Passes null rather than a document, since this run covers many diagrams.
						listener.finish(null);
					}
				} catch (DbxException e) {
					// Failures here are only printed; the listener gets neither onError nor
					// finish.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}).start();
    }
    
    /**
     * Uploads one diagram and its thumbnail into the remote folder named after the diagram's
     * folder, creating that folder if needed. Unlike doDropboxSync, it reports errors through
     * onError and calls finish with the diagram once the diagram upload has nothing pending; the
     * thumbnail write plays no part in those callbacks.
     */
    public void addDiagram(final DocumentFile diagram, final SynchStatusListener listener) throws DbxException, IOException{
    	if(listener != null){
    		listener.preparing();
    	}
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					DbxPath folderPath = new DbxPath(DbxPath.ROOT, diagram.getFolder().getName());
					if(!dbxFs.exists(folderPath )){
						dbxFs.createFolder(folderPath);
					}
			    	
			    	//Write Diagram
			
			    	DbxPath diagramPath = new DbxPath(folderPath, diagram.getNameWithExtension());
					final DbxFile diagramDocument;
					
					if (dbxFs.exists(diagramPath)) {
					    diagramDocument = dbxFs.open(diagramPath);
					} else {
					    diagramDocument = dbxFs.create(diagramPath);
					}
					
					// Once nothing is pending, finish is reported with this diagram and the file
					// is closed; every other status change reports syncStarted again.
					diagramDocument.addListener(new DbxFile.Listener() {
						
						@Override
						public void onFileChange(DbxFile file) {
							try {
								DbxFileStatus stats = file.getSyncStatus();
								
								if (stats.pending == DbxFileStatus.PendingOperation.NONE) {
									if (listener != null) {
										listener.finish(diagram);
									}
									file.close();
								} else {					
									if (listener != null) {
										listener.syncStarted(0, diagram);
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
					
					// A failed diagram write is printed and swallowed here, so the thumbnail is
					// still uploaded and onError is not called; setDropboxSync(true) runs only
					// after a successful write.
					try{
						File file = diagram.getFile();
						try {
							diagramDocument.writeFromExistingFile(file, false);
						} catch (IOException e) {
							// Nothing will be pending to close it from its listener.
							diagramDocument.close();
							throw e;
						}
				    	
				    	if(!diagram.isDropboxSync()){
				    		diagram.setDropboxSync(true);
				    	}
					}catch(Exception ex){
						ex.printStackTrace();
					}
					
					//Write Thumbnail
					DbxPath diagramThumbPath = new DbxPath(folderPath, diagram.getThumbFile().getName());
					final DbxFile diagramThumbDocument;
					
					if (dbxFs.exists(diagramThumbPath)) {
					    diagramThumbDocument = dbxFs.open(diagramThumbPath);
					} else {
					    diagramThumbDocument = dbxFs.create(diagramThumbPath);
					}
					
					try{
						File file = diagram.getThumbFile();
						diagramThumbDocument.writeFromExistingFile(file, false);
					}finally {
						diagramThumbDocument.close();
					}
				}catch(Exception ex){
					if(listener != null){
						listener.onError(ex);
					}
				}
		    	
				
			}
		}).start();
    }

	/**
	 * Runs on the caller's thread. A missing remote folder returns without error; otherwise the
	 * diagram is deleted first, so an exception from that delete leaves the thumbnail in place.
	 */
	public void removeDiagram(DocumentFile diagram) throws DbxException, IOException {
		DbxPath folderPath = new DbxPath(DbxPath.ROOT, diagram.getFolder().getName());
		if (!dbxFs.exists(folderPath)) {
			return;// Folder doesn't exist
		}
		// Remove Diagram
		DbxPath diagramPath = new DbxPath(folderPath, diagram.getNameWithExtension());
		DbxPath diagramThumbPath = new DbxPath(folderPath, diagram.getThumbFile().getName());
		
		dbxFs.delete(diagramPath);
		dbxFs.delete(diagramThumbPath);
	}
	
	
	/**
	 * Deletes the remote folder named after the local one on the caller's thread; a missing folder
	 * is not an error.
	 */
	public void removeFolder(Folder folder) throws DbxException, IOException{
		DbxPath folderPath = new DbxPath(DbxPath.ROOT, folder.getName());
		if (!dbxFs.exists(folderPath)) {
			return;// Folder doesn't exist
		}
		
		dbxFs.delete(folderPath);
	}
    
    /**
     * Reopens dbxFs from the linked account on every call; with no linked account, or when
     * forAccount throws Unauthorized, dbxFs keeps its previous value, which may be null.
     */
    public DbxFileSystem getFileSystem(){
    	
    	if(hasLinkedAcc()){
    		try {
				dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
			} catch (DbxException.Unauthorized e) {
				e.printStackTrace();
			}
    	}
    	
		return dbxFs;
    	
    }
}
