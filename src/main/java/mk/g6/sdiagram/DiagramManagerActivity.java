/*
 * Runs the diagram browser screen: a list of folders beside a grid of diagram documents, with
 * long-press menus to share, copy, move, rename, export, lock, print, delete or sync a diagram and
 * to rename or delete a folder. After moving, copying, renaming, locking or deleting, the code
 * calls showFoldersAndDiagrams. That call reloads the folders through FetchDiagrams and reselects
 * one by index or by path, which keeps the fields folders, folder and selectedFolder in step with
 * both adapters. The editor and Dropbox linking run as child activities, and their results come
 * back to onActivityResult by request code. Sync progress arrives through two SynchStatusListener
 * objects that post UI work to a Handler. Images made for sharing or printing are held in tmpFiles
 * until the returning result deletes them.
 */
package mk.g6.sdiagram;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.sync.android.DbxException;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;
import com.sec.android.ad.AdHubView;
import com.sec.android.ad.info.AdSize;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mk.g6.sdiagram.adapter.DiagramListAdapter;
import mk.g6.sdiagram.adapter.FolderListAdapter;
import mk.g6.sdiagram.adapter.OnDocumentLongClick;
import mk.g6.sdiagram.exceptions.sPenSupportException;
import mk.g6.sdiagram.model.DocumentFile;
import mk.g6.sdiagram.model.Folder;
import mk.g6.sdiagram.sync.DropboxSync;
import mk.g6.sdiagram.sync.SynchStatusListener;
import mk.g6.sdiagram.util.CheckConnection;
import mk.g6.sdiagram.util.FetchDiagrams;
import mk.g6.sdiagram.util.Utills;

import org.json.JSONException;

/**
 * Acts as item click and long-click listener for both the folder ListView and the diagram
 * GridView. It also implements OnDocumentLongClick: onDocClick and onDocLongClick are the entry
 * points for work on a single diagram, and DiagramListAdapter receives this activity as its
 * listener.
 */
@SuppressWarnings({"unused"})
public class DiagramManagerActivity extends Activity implements OnItemClickListener, OnItemLongClickListener, OnDocumentLongClick {
    private GridView gridDiagram;
    private DiagramListAdapter diagramAdapter;
    // Folder whose diagrams the grid currently shows, assigned by showDiagrams. updateHeaderTitle
    // reads it, so it must be set before the header text is built.
    private Folder folder;
    private TextView txtHeader;
    // Latest folder list from FetchDiagrams, replaced on every refresh. The move menu and its
    // duplicate-name check read it, so they see the folders as of the last refresh.
    private List<Folder> folders;
    private ListView listFolder;
    private FolderListAdapter folderAdapter;
    private FetchDiagrams fetchDiagrams;
    private Button btnNew, btnSync;
    private DropboxSync dropboxSync;
    private Typeface typeface;
    // Request code for every editor launch, whether for a new diagram or an existing one.
    // onActivityResult uses the result to reselect the saved diagram's folder and refresh its
    // thumbnail.
    private static final int REQUEST_NEW_DIAGRAM = 2;
    // Request code used by both the share chooser and the print intent. Its only effect in
    // onActivityResult is to delete the files held in tmpFiles.
    private static final int INTENT_PRINT = 3;
    // Images made by generateImageForPrint for the running share, print or export. When an
    // INTENT_PRINT result arrives, onActivityResult deletes every file listed here. The export
    // dialogs reset the field to null so that their output files are not deleted that way.
    protected File[] tmpFiles;
    // Positions of the items in the two diagram long-click string arrays, locked and unlocked. The
    // switch in showOptionsMenuDiagram assumes both arrays list their entries in exactly this
    // order, so reordering either array needs a matching change here.
    private static final int LONG_CLICK_DIAGRAM_SHARE = 0;
    private static final int LONG_CLICK_DIAGRAM_DUPLICATE = 1;
    private static final int LONG_CLICK_DIAGRAM_MOVE = 2;
    private static final int LONG_CLICK_DIAGRAM_RENAME = 3;
    private static final int LONG_CLICK_DIAGRAM_EXPORT = 4;
    private static final int LONG_CLICK_DIAGRAM_LOCK_UNLOCK = 5;
    private static final int LONG_CLICK_DIAGRAM_PRINT = 6;
    private static final int LONG_CLICK_DIAGRAM_DELETE = 7;
    private static final int LONG_CLICK_DIAGRAM_SYNC = 8;
    // The sync menu and the folder menu are separate dialogs with their own item lists, so their
    // indices can reuse the diagram menu's values without clashing.
    private static final int LONG_CLICK_DROPBOX_SYNC = 0;
    private static final int LONG_CLICK_FOLDER_RENAME = 0;
    private static final int LONG_CLICK_FOLDER_DELETE = 1;
    // Created in onCreate, so the sync listeners' posts run on that thread, in the order they were
    // posted. The listeners use it for every dialog and adapter update they make.
    private Handler handler;
    private SharedPreferences prefs;
    // True until initMain has copied the sample diagrams once. It is read from the "first"
    // preferences, with true as the default when no value is stored yet.
    private boolean isFirstTime;

    // Index into folders and folderAdapter of the last real folder shown. Refreshes pass it back
    // so the same position stays selected. The create-new entry never becomes this index, because
    // showDiagrams opens the new-folder dialog instead of storing the index.
    private int selectedFolder = 0;
    private LinearLayout layEmpty;
    private LinearLayout layGrid;
    // Diagram waiting for a REQUEST_LINK_TO_DBX_ADD_DIAGRAM link result. It is cleared once its
    // sync has been started.
    protected DocumentFile diagramToSync;

    // One non-cancelable dialog reused for every diagram open. onDocClick shows it, and onPause
    // dismisses it once the editor has come to the front.
    private ProgressDialog openDiagramProgress;


    // Setup order matters: preferences, typeface, the Dropbox helper and FetchDiagrams must all
    // exist before initMain, which reads every one of them while it builds the buttons and fills
    // the first folder.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagram_manager);

        // Check Application first Time
        prefs = getSharedPreferences("first", MODE_PRIVATE);
        isFirstTime = prefs.getBoolean("firstTime", true);

        // The icon font is loaded before initMain because the buttons get it there, and every menu
        // adapter later applies it to its item text.
        typeface = Typeface.createFromAsset(this.getAssets(), "fontawesome.ttf");

        // Must be ready before initMain, which calls hasLinkedAcc to choose the sync button's
        // icon.
        dropboxSync = DropboxSync.init(this);

        // Needed by initMain's first showFoldersAndDiagrams call, which lists the folders through
        // it.
        fetchDiagrams = new FetchDiagrams(this);

        openDiagramProgress = new ProgressDialog(this);
        // Not cancelable, so the user cannot close the loading dialog by hand while the editor is
        // being started.
        openDiagramProgress.setCancelable(false);

        // Initializing SPen
        initSpen();

        // Initializing main buttons
        initMain();

        // Assigned last. Only the sync listeners use it, and a sync can start only from a later
        // button press, menu choice or activity result.
        handler = new Handler();
    }

    // Starts the pen SDK and records in the static Utills.isSpenFeatureEnabled whether the feature
    // queried with 0 is available, for other code to read.
    private void initSpen() {
        try {
            Spen spenPackage = new Spen();
            spenPackage.initialize(this);
            Utills.isSpenFeatureEnabled = spenPackage.isFeatureEnabled(0);
        } catch (SsdkUnsupportedException e) {
            // Devices without SDK support are handed to
            // sPenSupportException.processUnsupportedException. This method continues the same way
            // whatever that call returns.
            if (sPenSupportException.processUnsupportedException(e, this)) {
            }
        } catch (Exception e) {
            // Any other failure leaves Utills.isSpenFeatureEnabled unchanged and only shows a
            // short toast.
            Toast.makeText(this, "Cannot initialize Spen.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    // On the first run it installs two sample diagrams, each with its thumbnail. It then starts
    // the ad view, wires the new and sync buttons, attaches the list listeners and adapters, and
    // shows the first folder.
    @SuppressLint("NewApi")
    private void initMain() {
        // Only on the first run are the four raw resources copied, making a diagram and a ".thumb"
        // file for each of the two samples in the samples folder.
        if (isFirstTime) {
            // -- Copy Sample sdgs from res/raw
            InputStream objectDiagramSource = getResources().openRawResource(R.raw.object_diagram);
            InputStream objectDiagramThumbSource = getResources().openRawResource(R.raw.object_diagram_thumb);
            InputStream modelDiagramSource = getResources().openRawResource(R.raw.model_diagram);
            InputStream modelDiagramThumbSource = getResources().openRawResource(R.raw.model_diagram_thumb);
            // Both the projects and samples directories are created under the app's external files
            // directory, inside Utills.ROOT_FOLDER. mkdirs leaves existing directories as they
            // are.
            File rootPath = new File(getExternalFilesDir(null) + "/" + Utills.ROOT_FOLDER + "/");
            File projects = new File(rootPath, Utills.ROOT_PROJECTS + "/");
            projects.mkdirs();
            File samples = new File(rootPath, Utills.ROOT_SAMPLES + "/");
            samples.mkdirs();
            File fileObjectDiagram = new File(samples, "Object Diagram Sample.sdg");
            File fileObjectDiagramThumb = new File(samples, "Object Diagram Sample.sdg.thumb");
            File fileModelDiagram = new File(samples, "Model Diagram Sample.sdg");
            File fileModelDiagramThumb = new File(samples, "Model Diagram Sample.sdg.thumb");

            // If any copy throws, the rest of the copies are skipped and the error is only logged.
            try {
                Utills.copyFile(objectDiagramSource, fileObjectDiagram);
                Utills.copyFile(objectDiagramThumbSource, fileObjectDiagramThumb);
                Utills.copyFile(modelDiagramSource, fileModelDiagram);
                Utills.copyFile(modelDiagramThumbSource, fileModelDiagramThumb);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The flag is written after the try/catch, so it is set to false even when a copy
            // failed, and the samples are not retried on the next start. commit writes
            // synchronously.
            prefs.edit().putBoolean("firstTime", false).commit();
        }

        // -- Initialize AdHub
        AdHubView adhubView = (AdHubView) findViewById(R.id.AdLayout);
    	// The ad view is set up with the string resource adhun_id and a tablet banner size, and
    	// starts loading immediately.
    	adhubView.init(this, getString(R.string.adhun_id), AdSize.TABLET_728x90);
    	adhubView.setRefreshRate(15000);
    	adhubView.startAd();
    	
        // -- New Diagram button
        btnNew = (Button) findViewById(R.id.btnNew);
        
        btnNew.setTypeface(typeface);
        // The button text is a glyph from the icon font set on the line above, taken from a string
        // resource.
        btnNew.setText(getString(R.string.icon_new_diagram));
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new diagram is opened in MainActivity under REQUEST_NEW_DIAGRAM, so
                // onActivityResult can reselect the folder the editor saved into.
                startActivityForResult(new Intent(DiagramManagerActivity.this, MainActivity.class), REQUEST_NEW_DIAGRAM);
            }
        });

        // -- DropBox button
        btnSync = (Button) findViewById(R.id.btnSync);
        btnSync.setTypeface(typeface);

        // The icon shows whether an account is linked. onActivityResult and the sync menu update
        // it again whenever the link state may have changed.
        if (dropboxSync.hasLinkedAcc()) {
            btnSync.setText(getString(R.string.icon_sync_refresh));
        } else {
            btnSync.setText(getString(R.string.icon_dropbox));
        }

        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Nothing happens without connectivity; what the true argument changes inside
                    // CheckConnection is not visible here.
                    if (CheckConnection.CheckInternetConnectivity(DiagramManagerActivity.this, true)) {
                        if (dropboxSync.hasLinkedAcc()) {
                                // With a linked account the whole root folder is synced, and
                                // syncListener drives the blocking progress dialog.
                                dropboxSync.doDropboxSync(new File(getExternalFilesDir(null) + "/" + Utills.ROOT_FOLDER), syncListener);
                        } else {
                            // Without an account, linking starts under
                            // REQUEST_LINK_TO_DBX_SYNC_ALL. onActivityResult then runs the same
                            // full sync once linking succeeds.
                            dropboxSync.linkToDropbox(DropboxSync.REQUEST_LINK_TO_DBX_SYNC_ALL);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        btnSync.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
            	// A long press opens the one-item menu to link or unlink the account. Returning
            	// true consumes the press.
            	showOptionsMenuSync();
            	return true;
            }
        });

        // -- Folder ListView
        listFolder = (ListView) findViewById(R.id.listFolder);
        // Both the folder list and the grid report to this activity. onItemClick and
        // onItemLongClick switch on the view id and handle only the folder list.
        listFolder.setOnItemLongClickListener(this);
        listFolder.setOnItemClickListener(this);

        // -- Files GridView
        layEmpty = (LinearLayout) findViewById(R.id.layEmpty);
        layGrid = (LinearLayout) findViewById(R.id.layGrid);
        gridDiagram = (GridView) findViewById(R.id.gridDiagram);
        gridDiagram.setOnItemLongClickListener(this);
        gridDiagram.setOnItemClickListener(this);

        // -- Set Adapters
        folderAdapter = new FolderListAdapter(this);
        listFolder.setAdapter(folderAdapter);

        // The second argument hands this activity to the adapter as its OnDocumentLongClick
        // listener.
        diagramAdapter = new DiagramListAdapter(this, this);
        gridDiagram.setAdapter(diagramAdapter);

        txtHeader = (TextView) findViewById(R.id.txtHeader);

        // selectedFolder is still 0 at this point, so the first listed folder is shown at startup.
        showFoldersAndDiagrams(selectedFolder);
    }

    // Reloads the folders and selects the one whose path equals selectFolder's path, ignoring
    // case; if nothing matches, the first folder is shown. Example: the editor returns a file
    // whose parent is the Projects path, the loop finds that path at, say, index 2, and
    // showDiagrams(2) runs.
    private void showFoldersAndDiagrams(File selectFolder) {
        folders = fetchDiagrams.getListOfFolders(Utills.ROOT_FOLDER);
        folderAdapter.fillData(folders);

        for (int i = 0; i < folders.size(); i++) {
            if (folders.get(i).getPath().equalsIgnoreCase(selectFolder.getPath())) {
                showDiagrams(i);
                return;
            }
        }
        showDiagrams(0);
    }

    // Reloads the folders and shows the one at the given index. Callers pass selectedFolder to
    // stay where they were, or 0 after removing a folder, and the index must be valid for the
    // freshly loaded list.
    private void showFoldersAndDiagrams(int selectFolder) {
        folders = fetchDiagrams.getListOfFolders(Utills.ROOT_FOLDER);
        folderAdapter.fillData(folders);
        showDiagrams(selectFolder);
    }

    // Builds the long-press menu for one diagram. The item list comes from a string array chosen
    // by lock state, and a single switch on the tapped index runs the action. A failure while
    // reading the lock state cancels the menu and shows a toast.
    public void showOptionsMenuDiagram(final DocumentFile diagram) {
    	final int menu;
    	try {
    		// isLocked can throw, which is why the choice is wrapped. The locked array differs
    		// only in its lock item; its positions must still match the LONG_CLICK_DIAGRAM
    		// constants.
    		if(diagram.isLocked()){
    			menu = R.array.longClickDiagramUnlock;
    		} else {
    			menu = R.array.longClickDiagram;
    		}
    	} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Failed to perform the action", Toast.LENGTH_LONG).show();
			return;
		}
        AlertDialog.Builder diagramDialog = new AlertDialog.Builder(this);
        diagramDialog.setTitle(diagram.getName());
        diagramDialog.setCancelable(true);
        String[] items = getResources().getStringArray(menu);
        // The menu rows are drawn in the icon font, so icon glyphs in the string arrays render as
        // symbols.
        ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setTypeface(typeface);
                return v;
            }
        };

        diagramDialog.setAdapter(adapter, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
					// i is the tapped row's position in the chosen string array, matched against
					// the LONG_CLICK_DIAGRAM constants.
					switch (i) {
	                case LONG_CLICK_DIAGRAM_SHARE:
	                		try {
	                			// The diagram file goes into the share list first, followed by the
	                			// generated images. Any failure skips the share with a toast.
	                			tmpFiles = diagram.generateImageForPrint(DiagramManagerActivity.this, null, true, false);
	                			
	                			// The .sdg file comes first in the stream list, followed by the
	                			// generated images. All of them go out in one ACTION_SEND_MULTIPLE
	                			// intent with the type application/sdg.
	                			File dst = diagram.getFile();
	                			ArrayList<Uri> contents = new ArrayList<Uri>();
	                			contents.add(Uri.fromFile(dst));
	                			for (File file : tmpFiles) {
									contents.add(Uri.fromFile(file));
								}
	                			
	        					Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
	        		            intent.setType("application/sdg");
	        		            		            
								intent.putExtra(Intent.EXTRA_TEXT,
	        		                "UML Diagram made with DrawBox http://share.example/drawbox");
	        		            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, contents);
	        		            // Started for a result under INTENT_PRINT, so that when the
	        		            // chooser returns, onActivityResult deletes the generated images
	        		            // in tmpFiles.
	        		            startActivityForResult(Intent.createChooser(intent, "Share Via"), INTENT_PRINT);
	        		            
	        				}  catch (Exception e) {
	        					Toast.makeText(DiagramManagerActivity.this, "Unable to perform the action.", Toast.LENGTH_LONG).show();
	        				}
	                		
	                    break;
	                case LONG_CLICK_DIAGRAM_DUPLICATE:
	                	File filePath = diagram.getFile();
		                // The copy's file name is made by createDuplicateFile from the " (Copy)"
		                // suffix. Wrapping the destination in a DocumentFile gives the thumbnail
		                // path that belongs to it.
		                File fileDest = diagram.createDuplicateFile(" (Copy)");
		                DocumentFile diagramCopy = new DocumentFile(fileDest);
		                File filePathThumb = diagram.getThumbFile();
		                File fileDestThumb = diagramCopy.getThumbFile();
		                try {
		                    // The thumbnail is copied only if the diagram copy succeeded, since an
		                    // IOException from the first copy skips the second. Either way the
		                    // error is only logged and the list is refreshed.
		                    Utills.copyFile(filePath, fileDest);
		                    Utills.copyFile(filePathThumb, fileDestThumb);
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }
		                showFoldersAndDiagrams(selectedFolder);
	                    break;
	                case LONG_CLICK_DIAGRAM_MOVE:
	                    // Parallel lists: entry k of listFoldersName and entry k of listFolders
	                    // describe the same folder, so the dialog's row index selects the
	                    // destination directly.
	                    final List<String> listFoldersName = new ArrayList<String>();
	                    final List<File> listFolders = new ArrayList<File>();
	                    for (int j = 0 ; j < folders.size(); j++) {
	                    	Folder folder = folders.get(j);
	                        if (!folder.isCreateNew()) {
	                            // Leaves out the create-new placeholder and the folder that
	                            // already holds the diagram. Example: with Projects, Samples and
	                            // the placeholder, a diagram in Projects can only go to Samples,
	                            // which becomes row 0.
	                            if (!diagram.isInFolder(folder.getName())) {
	                                listFoldersName.add(folder.getName());
	                                listFolders.add(new File(folder.getPath()));
	                            }
	                        }
	                    }
	
	                    new AlertDialog.Builder(DiagramManagerActivity.this)
	                            .setTitle("Select Folder")
	                            .setCancelable(true)
	                            .setItems(listFoldersName.toArray(new CharSequence[listFoldersName.size()]), new OnClickListener() {
	                            	@Override
	                                public void onClick(DialogInterface dialoginterface, final int i) {
	                                	// Looks for a diagram with the same name in the target
	                                	// folder. Folder names are compared ignoring case and
	                                	// diagram names exactly; the labelled loop stops at the
	                                	// first match.
	                                	String selectedMoveFolder = listFoldersName.get(i);
	                                	boolean duplicate = false;
	                                	loop : for (int j = 0; j < folders.size(); j++) {
	                                		Folder folder = folders.get(j);
	                                		if(folder.getName().equalsIgnoreCase(selectedMoveFolder)){
	                                			List<DocumentFile> diagramsCheck = folder.getDiagrams();
	                                			for(DocumentFile diag : diagramsCheck){
	                                				if(diag.getName().equals(diagram.getName())){
	                                					duplicate = true;
	                                					break loop;
	                                				}
	                                			}
	                                		}
	                                	}
	                                	// Without a clash the move runs at once. Otherwise the
	                                	// user chooses Cancel, which does nothing, or Replace,
	                                	// which runs the same move and leaves what happens to the
	                                	// existing file to moveTo.
	                                	if(!duplicate){
	                                		move(i);
	                                	} else {
	                                		new AlertDialog.Builder(DiagramManagerActivity.this)
	                        					.setTitle("Duplicate")
	                        					.setMessage("Document with the same name exist at folder "+selectedMoveFolder+".")
	                        					.setPositiveButton("Cancel", new OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {}
												}).setNegativeButton("Replace", new OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														move(i);
													}
												}).create().show();
	                                	}
	                                }
									// Helper of this dialog listener; its parameter i is the row
									// index, which maps into listFolders. After the move the
									// current folder is redisplayed, so the moved diagram leaves
									// the grid.
									private void move(int i){
										diagram.moveTo(listFolders.get(i));
		                                showFoldersAndDiagrams(selectedFolder);
									}
	                            }).show();
	                    break;
	                case LONG_CLICK_DIAGRAM_RENAME:
	                    View renameBoxView = View.inflate(DiagramManagerActivity.this, R.layout.alert_rename_box, null);
	                    final EditText editName = (EditText) renameBoxView.findViewById(R.id.editName);
	                    editName.setText(diagram.getName());
	                    // The current name is prefilled and selected, so typing replaces it in one
	                    // go.
	                    editName.selectAll();
	                    AlertDialog.Builder builder = new AlertDialog.Builder(DiagramManagerActivity.this);
	                    builder.setTitle("Rename")
	                            .setView(renameBoxView)
	                            .setPositiveButton("OK", new OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) {
	                                	// The OK button is only enabled while the typed name is
	                                	// non-empty and differs from every diagram name in the
	                                	// current folder.
	                                	diagram.renameTo(editName.getText().toString());
	                                    showFoldersAndDiagrams(selectedFolder);
	                                }
	                            })
	                            .setNegativeButton("Cancel", new OnClickListener() {
	
	                                public void onClick(DialogInterface dialog, int which) {
	                                    dialog.dismiss();
	                                }
	                            });
	                    final AlertDialog dialogRename = builder.create();
	                    dialogRename.show();
	                    // AlertDialog creates its buttons when it is shown, so getButton must
	                    // follow show(). OK starts disabled because the prefilled name matches
	                    // this diagram itself.
	                    dialogRename.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	                    editName.addTextChangedListener(new TextWatcher() {
	
	                        @Override
	                        public void afterTextChanged(Editable s) {
	                        }
	
	                        @Override
	                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	                        }
	
	                        @Override
	                        public void onTextChanged(CharSequence s, int start, int before, int count) {
	                        	// Checks the typed name against every diagram in the grid,
	                        	// ignoring case. An empty name or a match disables OK and stops
	                        	// the loop; any other item enables it. Example: with items "Alpha"
	                        	// and "Beta", typing "beta" enables at item 0 and then disables at
	                        	// item 1. With an empty grid the button stays as it was.
	                        	for (int i = 0; i < diagramAdapter.getCount(); i++) {
	                                DocumentFile diagramTemp = diagramAdapter.getItem(i);
	                                if (editName.getText().length() == 0 || editName.getText().toString().equalsIgnoreCase(diagramTemp.getName())){
	                                	dialogRename.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	                                    break;
	                                }
	                                dialogRename.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	                        	}
	                        }
	                    });
	                    break;
	                case LONG_CLICK_DIAGRAM_EXPORT:
	                	// Row positions map to outputs: 0 is png, 1 is jpg, and 2 copies the .sdg
	                	// file. The "which" branches below follow these indices.
	                	CharSequence[] listExport = new CharSequence[3];
	                    listExport[0] = "Image File (.png)";
	                    listExport[1] = "Image File (.jpg)";
	                    listExport[2] = "DrawBox file (."+Utills.EXTENSION_SDG+")";
	                    new AlertDialog.Builder(DiagramManagerActivity.this)
	                            .setTitle("Export")
	                            .setItems(listExport, new OnClickListener() {
	                            	@Override
	                            	public void onClick(DialogInterface dialog, int which) {
	                            		// Everything is written to DrawBox/<diagram name> under
	                            		// the external storage root. A failed mkdirs only shows a
	                            		// toast, and the export is still attempted.
	                            		final File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DrawBox/" + diagram.getName());
	                            		if (!dir.exists()) {
	            	                        if (!dir.mkdirs()) {
	            	                            Toast.makeText(DiagramManagerActivity.this, "Save Path Creation Error", Toast.LENGTH_SHORT).show();
	            	                        }
	            	                    }
	                            		// PNG asks whether the background should be transparent.
	                            		// Yes passes true,true to generateImageForPrint, No passes
	                            		// true,false, and the jpg choice passes false,false.
	                            		if(which == 0){
	                            			new AlertDialog.Builder(DiagramManagerActivity.this)
	                            							.setTitle("Transparent Background")
	                            							.setMessage("Export the png image with transparent background?")
	                            							.setPositiveButton("Yes", new OnClickListener() {
	                            								@Override
	                            								public void onClick(DialogInterface dialog, int which) {
	                            									try {
	                            										tmpFiles = diagram.generateImageForPrint(DiagramManagerActivity.this, dir, true, true);
	                            										if(tmpFiles != null){
	                    													new AlertDialog.Builder(DiagramManagerActivity.this)
	                    													.setTitle("Export Complete")
	                    													.setMessage("File exported at: "+dir.getPath())
	                    													.setNeutralButton("OK", new OnClickListener() {
	                    														@Override
	                    														public void onClick(DialogInterface dialog, int which) {
	                																// Clearing tmpFiles keeps the exported images on
	                																// disk: otherwise a later INTENT_PRINT result would
	                																// delete every file still listed there.
	                																tmpFiles = null;
	                    															dialog.dismiss();
	                    														}
	                    													}).create().show();
	                    												}
	                												} catch (Exception e) {
	                													Toast.makeText(DiagramManagerActivity.this, "Unable to perform the action.", Toast.LENGTH_LONG).show();
	                    												e.printStackTrace();
	                												}
	                            									dialog.dismiss();
	                            								}
	                            	            	        }).setNegativeButton("No", new OnClickListener() {
	                            								@Override
	                            								public void onClick(DialogInterface dialog, int which) {
	                            									try {
	                            										tmpFiles = diagram.generateImageForPrint(DiagramManagerActivity.this, dir, true, false);
	                            										if(tmpFiles != null){
	                    													new AlertDialog.Builder(DiagramManagerActivity.this)
	                    													.setTitle("Export Complete")
	                    													.setMessage("File exported at: "+dir.getPath())
	                    													.setNeutralButton("OK", new OnClickListener() {
	                    														@Override
	                    														public void onClick(DialogInterface dialog, int which) {
	                																tmpFiles = null;
	                    															dialog.dismiss();
	                    														}
	                    													}).create().show();
	                    												}
	                												} catch (Exception e) {
	                													Toast.makeText(DiagramManagerActivity.this, "Unable to perform the action.", Toast.LENGTH_LONG).show();
	                    												e.printStackTrace();
	                												}
	                            									dialog.dismiss();
	                            								}
	                            			        }).create().show();
	                            		} else if(which == 1){
	                                			try {
	                                				tmpFiles = diagram.generateImageForPrint(DiagramManagerActivity.this, dir, false, false);
	                                			} catch (Exception e) {
	                            					Toast.makeText(DiagramManagerActivity.this, "Unable to perform the action.", Toast.LENGTH_LONG).show();
	                            					e.printStackTrace();
	                            				}
	                                			// The completion dialog appears only when tmpFiles
	                                			// is non-null after the attempt; an exception shows
	                                			// the error toast instead.
	                                			if(tmpFiles != null){
	    	                            			new AlertDialog.Builder(DiagramManagerActivity.this)
	    	                            				.setTitle("Export Complete")
	    	                            				.setMessage("File exported at: "+dir.getPath())
	    	                            				.setNeutralButton("OK", new OnClickListener() {
	    	                            					@Override
	    	                            					public void onClick(DialogInterface dialog, int which) {
	    	                            						tmpFiles = null;
	    	                            						dialog.dismiss();
	    	                            					}
	    	                            				}).create().show();
	                            				}
	                            		} else {
	                                			try {
	                                				// The .sdg export copies the document itself into
	                                				// the folder. An IOException is only logged, and
	                                				// then no dialog appears.
	                                				diagram.copyTo(dir);
	                                				new AlertDialog.Builder(DiagramManagerActivity.this)
	    		                            			.setTitle("Export Complete")
	    		                            			.setMessage("File exported at: "+dir.getPath())
	    		                            			.setNeutralButton("OK", new OnClickListener() {
	    		                            				@Override
	    		                            				public void onClick(DialogInterface dialog, int which) {
	    		                            					dialog.dismiss();
	    		                            				}
	    		                            			}).create().show();
	    											} catch (IOException e) {
	    												e.printStackTrace();
	    											}
	                                		}
	                            	}
	                            }).create().show();
	                    break;
	                case LONG_CLICK_DIAGRAM_LOCK_UNLOCK:
						try {
		                	// Unlocked diagrams get the set-password dialog and locked ones the
		                	// unlock dialog. Any exception, including from isLocked, ends in a
		                	// toast.
		                	if(!diagram.isLocked()){
		                        View lockBoxView = View.inflate(DiagramManagerActivity.this, R.layout.alert_lock_box, null);
		                        final EditText editPassword = (EditText) lockBoxView.findViewById(R.id.editPassword);
		                        final EditText editConfirmPassword = (EditText) lockBoxView.findViewById(R.id.editConirmPassword);
		                        AlertDialog.Builder lockBuilder = new AlertDialog.Builder(DiagramManagerActivity.this);
		                        lockBuilder.setTitle("Lock")
		                                .setView(lockBoxView)
		                                .setPositiveButton("OK", new OnClickListener() {
		                                    public void onClick(DialogInterface dialog, int which) {
		                                    	try {
		                                    		// The confirmation text is stored as the password.
		                                    		// OK is enabled only while both fields hold the same
		                                    		// text, so it equals the first field.
		                                    		diagram.setPassword(editConfirmPassword.getText().toString());
		                                    		showFoldersAndDiagrams(selectedFolder);
												} catch (Exception e) {
													e.printStackTrace();
													Toast.makeText(DiagramManagerActivity.this, "Action failed to complete!", Toast.LENGTH_LONG).show();
												}
		                                    }
		                                })
		                                .setNegativeButton("Cancel", new OnClickListener() {
		                                    public void onClick(DialogInterface dialog, int which) {
		                                        dialog.dismiss();
		                                    }
		                                });
		                        final AlertDialog lockDialog = lockBuilder.create();
		                        lockDialog.show();
		                        // OK starts disabled and is driven by the two watchers below, one
		                        // per field.
		                        lockDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		                        editConfirmPassword.addTextChangedListener(new TextWatcher() {
		                            public void afterTextChanged(Editable s) {
		                            } public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		                            } public void onTextChanged(CharSequence s, int start, int before, int count) {
		                    			// Enables OK only when the confirmation has more than two
		                    			// characters and equals the password field. Example: "abc"
		                    			// in both fields enables OK; "ab" in both, or "abc"
		                    			// against "abd", disables it.
		                    			if(editConfirmPassword.length() > 2 && editConfirmPassword.getText().toString().equals(editPassword.getText().toString())){
		                    				lockDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		                    			} else {
		                    				lockDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		                    			}
		                            }
		                        });
		                        editPassword.addTextChangedListener(new TextWatcher() {
		                            public void afterTextChanged(Editable s) {
		                            } public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		                            } public void onTextChanged(CharSequence s, int start, int before, int count) {
		                            	// Mirrors the check above for edits to the first field, so
		                            	// the button state is right whichever field changes last.
		                            	if(editPassword.length() > 2 && editPassword.getText().toString().equals(editConfirmPassword.getText().toString())){
		                    				lockDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		                    			} else {
		                    				lockDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		                    			}
		                            }
		                        });
		                    } else {
		                        View unlockBoxView = View.inflate(DiagramManagerActivity.this, R.layout.alert_unlock_box, null);
		                        final EditText editUnlock = (EditText) unlockBoxView.findViewById(R.id.editUnlock);
		                        AlertDialog.Builder unlockBuilder = new AlertDialog.Builder(DiagramManagerActivity.this);
		                        unlockBuilder.setTitle("Unlock")
	                                .setView(unlockBoxView)
	                                .setPositiveButton("OK", new OnClickListener() {
	                                    public void onClick(DialogInterface dialog, int which) {
	                            			try {
		                                    	// A wrong password only shows a toast. A correct one
		                                    	// removes the lock and refreshes the grid, so the
		                                    	// diagram shows as unlocked.
		                                    	if(!diagram.checkPassword(editUnlock.getText().toString())){
													Toast.makeText(DiagramManagerActivity.this, "Wrong Password", Toast.LENGTH_LONG).show();
		                                    	} else {
		                                    		diagram.removePassword();
			                                    	showFoldersAndDiagrams(selectedFolder);
		                                    	}
	                            			}catch (Exception e) {
												Toast.makeText(DiagramManagerActivity.this, "Action failed to complete!", Toast.LENGTH_LONG).show();
												e.printStackTrace();
											}
	                                    }
	                                })
	                                .setNegativeButton("Cancel", new OnClickListener() {
	                                    public void onClick(DialogInterface dialog, int which) {
	                                        dialog.dismiss();
	                                    }
	                                });
		                        final AlertDialog lockDialog = unlockBuilder.create();
		                        lockDialog.show();
		                        lockDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		                        editUnlock.addTextChangedListener(new TextWatcher() {
		                            public void afterTextChanged(Editable s) {
		                            } public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		                            } public void onTextChanged(CharSequence s, int start, int before, int count) {
		                            	// Any entry longer than two characters can be tried;
		                            	// correctness is checked only when OK is pressed.
		                            	if(editUnlock.length() > 2){
		                            		lockDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		                    			} else {
		                    				lockDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		                    			}
		                            }
		                        });
		                    }
	                    } catch (Exception e) {
	                    	Toast.makeText(DiagramManagerActivity.this, "Unable to perform the action!", Toast.LENGTH_LONG).show();
	                    	e.printStackTrace();
	                    }
	                    break;
	                case LONG_CLICK_DIAGRAM_PRINT:
	                	// Printing needs the external print app, found by package name. If it is
	                	// missing, the user is offered a store page, opened only when connected.
	                	if(checkPrinterApp("com.sec.print.mobileprint")){
	                		try {
	                			// The images made here stay in tmpFiles, and onActivityResult
	                			// deletes them when the print activity returns under INTENT_PRINT.
	                			tmpFiles = diagram.generateImageForPrint(DiagramManagerActivity.this, null, true, false);
	                			ArrayList<Uri> content = new ArrayList<Uri>();
	                			for (File fp : tmpFiles) {
	                				content.add(Uri.fromFile(fp));
	                			}
	                  			// Sends the images as one multi-content photo job titled with the
	                  			// diagram name and fitted to the page, using the print app's own
	                  			// action and extra names.
	                  			Intent in = new Intent("com.sec.print.mobileprint.action.PRINT"); 
	                  			in.putParcelableArrayListExtra("com.sec.print.mobileprint.extra.MULTIPLE_CONTENTS", content);
	                  			in.putExtra("com.sec.print.mobileprint.extra.CONTENT_TYPE", "PHOTO"); // sets content type to be photo
	                  			in.putExtra("com.sec.print.mobileprint.extra.OPTION_TYPE", "PHOTO_PRINT"); // sets option type to use photo print
	                  			in.putExtra("com.sec.print.mobileprint.extra.JOB_NAME", "DrawBox - "+diagram.getName());
	                  			in.putExtra("com.sec.print.mobileprint.extra.FIT_TO_PAGE", true);
	                  			startActivityForResult(in, INTENT_PRINT);
							} catch (Throwable e) {
								e.printStackTrace();
								Toast.makeText(DiagramManagerActivity.this, "Generate document for printing failed. Try again!", Toast.LENGTH_LONG).show();
							}
	                	} else {
	                		new AlertDialog.Builder(DiagramManagerActivity.this)
	                			.setTitle("Application Requiered")
	                			.setMessage("To print this document you need to install \"Samsung Mobile Print \" application.")
	                			.setPositiveButton("Install", new OnClickListener() {
	                				@Override
	                				public void onClick(DialogInterface dialog, int which) {
	                					if (CheckConnection.CheckInternetConnectivity(DiagramManagerActivity.this, true)) {
		                					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/com.sec.print.mobileprint")));
		                				}
	                				}
	                			}).setNegativeButton("Cancel", new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
	                			}).create().show();
	                	}
	                    break;
	                case LONG_CLICK_DIAGRAM_DELETE:
                        // A one-element array lets the checkbox listener change a value that the
                        // final, captured reference cannot.
                        final boolean[] deleteDropbox = new boolean[1];
                        deleteDropbox[0] = false;
                        View checkBoxView = View.inflate(DiagramManagerActivity.this, R.layout.alert_check_box, null);
                        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkDropbox);
                        // Remote deletion can be chosen only when an account is linked and the
                        // device is online. Otherwise the checkbox is disabled and deleteDropbox
                        // stays false.
                        if (dropboxSync.hasLinkedAcc() && CheckConnection.CheckInternetConnectivity(DiagramManagerActivity.this, false)) {
                            checkBox.setEnabled(true);
                        } else {
                            checkBox.setEnabled(false);
                        }
                        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                deleteDropbox[0] = isChecked;
                            }
                        });
                        new AlertDialog.Builder(DiagramManagerActivity.this)
                                .setTitle("Delete")
                                .setMessage("Are you sure you like to delete " + diagram.getName() + "?")
                                .setView(checkBoxView)
                                .setPositiveButton("Delete", new OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Remote removal runs first. If it throws DbxException
                                            // or IOException, the local files are kept and the
                                            // list is not refreshed, because the rest of the try
                                            // block is skipped; a toast tells the user.
                                            if (deleteDropbox[0]) {
                                                dropboxSync.removeDiagram(diagram);
                                            }
                                            // The thumbnail is removed before the document.
                                            // Neither delete result is checked, so a file that
                                            // cannot be deleted still leaves the list refreshed.
                                            diagram.getThumbFile().delete();
                                            diagram.getFile().delete();
                                            showFoldersAndDiagrams(selectedFolder);

                                        } catch (DbxException e) {
                                            Toast.makeText(DiagramManagerActivity.this, "Unable to perform the action.", Toast.LENGTH_LONG).show();
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            Toast.makeText(DiagramManagerActivity.this, "Unable to perform the action.", Toast.LENGTH_LONG).show();
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Cancel also refreshes the current folder.
                                        showFoldersAndDiagrams(selectedFolder);
                                    }
                                }).create().show();
	
	                    break;
	                case LONG_CLICK_DIAGRAM_SYNC:
	                    try {
							// Stored before linking starts so the REQUEST_LINK_TO_DBX_ADD_DIAGRAM
							// result in onActivityResult can still sync this diagram after the user
							// links an account.
							diagramToSync = diagram;
							// Without connectivity nothing is stored beyond diagramToSync and no
							// sync starts. Dropbox and IO errors are only logged.
							if (CheckConnection.CheckInternetConnectivity(DiagramManagerActivity.this, true)) {
							    if (dropboxSync.hasLinkedAcc()) {
							        dropboxSync.addDiagram(diagram, syncDocumentListener);
							    } else {
							    	// link, then sync the single diagram
							    	dropboxSync.linkToDropbox(DropboxSync.REQUEST_LINK_TO_DBX_ADD_DIAGRAM);
							    }
							} 
						} catch (DbxException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
	                    break;
	                }
            }
        });

        AlertDialog dialog = diagramDialog.create();
        dialog.show();
    }

    // Builds the long-press menu for a user folder. onItemLongClick opens it only for folders that
    // are neither native nor the create-new entry.
    public void showOptionsMenuFolder(final Folder folder) {
        AlertDialog.Builder folderDialog = new AlertDialog.Builder(this);
        folderDialog.setTitle(folder.getName());
        folderDialog.setCancelable(true);
        String[] items = getResources().getStringArray(R.array.longClickFolder);
        ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setTypeface(typeface);
                return v;
            }
        };

        folderDialog.setAdapter(adapter, new OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case LONG_CLICK_FOLDER_RENAME:
                        View renameBoxView = View.inflate(DiagramManagerActivity.this, R.layout.alert_rename_box, null);
                        final EditText editName = (EditText) renameBoxView.findViewById(R.id.editName);
                        editName.setText(folder.getName());
                        editName.selectAll();
                        AlertDialog.Builder builder = new AlertDialog.Builder(DiagramManagerActivity.this);
                        builder.setTitle("Rename")
                                .setView(renameBoxView)
                                .setPositiveButton("OK", new OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        File filePath = new File(folder.getPath());
                                        // Renames the folder directory to the typed name under
                                        // ROOT_FOLDER in the app's external files directory. The
                                        // result of renameTo is not checked before the refresh.
                                        filePath.renameTo(new File(getExternalFilesDir(null) + "/" + Utills.ROOT_FOLDER + "/" + editName.getText().toString()));
                                        showFoldersAndDiagrams(selectedFolder);
                                    }
                                })
                                .setNegativeButton("Cancel", new OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        final AlertDialog dialogRename = builder.create();
                        dialogRename.show();
                        dialogRename.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        editName.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                            } public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            } public void onTextChanged(CharSequence s, int start, int before, int count) {
                            	// Same rule as the diagram rename, but against the names of all
                            	// listed folders: OK stays disabled while the name is empty or
                            	// equals any folder name, ignoring case.
                            	for (int i = 0; i < folderAdapter.getCount(); i++) {
	                                Folder folderTemp = folderAdapter.getItem(i);
	                                if (editName.getText().length() == 0 || editName.getText().toString().equalsIgnoreCase(folderTemp.getName())){
	                                	dialogRename.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	                                    break;
	                                }
	                                dialogRename.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	                            }
                            }
                        });
                        break;
                    case LONG_CLICK_FOLDER_DELETE:
                        final boolean[] deleteDropbox = new boolean[1];
                        deleteDropbox[0] = false;

                        View checkBoxView = View.inflate(DiagramManagerActivity.this, R.layout.alert_check_box, null);
                        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkDropbox);
                        if (dropboxSync.hasLinkedAcc() && CheckConnection.CheckInternetConnectivity(DiagramManagerActivity.this, false)) {
                            checkBox.setEnabled(true);
                        } else {
                            checkBox.setEnabled(false);
                        }
                        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                deleteDropbox[0] = isChecked;
                            }
                        });

                        new AlertDialog.Builder(DiagramManagerActivity.this)
                                .setTitle("Delete")
                                .setMessage("Are you sure you like to delete " + folder.getName() + "? Note that all documents in this folder will be deleted!")
                                .setView(checkBoxView)
                                .setPositiveButton("Delete",
                                        new OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // When remote deletion is chosen it runs first, and
                                                    // an exception from it skips all local deletion.
                                                    if (deleteDropbox[0]) {
                                                        dropboxSync.removeFolder(folder);
                                                    }
                                                    // Each diagram file and its thumbnail are deleted
                                                    // before the folder. File.delete removes a directory
                                                    // only when it is empty.
                                                    List<DocumentFile> diagrams = folder.getDiagrams();
                                                    for (int i = 0; i < diagrams.size(); i++) {
                                                        DocumentFile diagram = diagrams.get(i);
                                                        diagram.getFile().delete();
                                                        diagram.getThumbFile().delete();
                                                    }
													File filePath = new File(folder.getPath());
                                                    filePath.delete();

													// Goes back to index 0, since the deleted folder's
													// index no longer refers to the same entry in the
													// reloaded list.
													showFoldersAndDiagrams(0);

                                                } catch (DbxException e) {
                                                    e.printStackTrace();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).setNegativeButton("Cancel", new OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        showFoldersAndDiagrams(selectedFolder);
                                    }
                                }).create().show();

                        break;
                }
            }
        });
        AlertDialog dialog = folderDialog.create();
        dialog.show();
    }

    // Offers one item whose label depends on the link state: disconnect when an account is linked,
    // connect otherwise.
    public void showOptionsMenuSync() {
        AlertDialog.Builder syncDropboxDialog = new AlertDialog.Builder(this);
        syncDropboxDialog.setTitle("Sync");
        syncDropboxDialog.setCancelable(true);
        String text;
        if (dropboxSync.hasLinkedAcc()) {
            text = getResources().getString(R.string.long_click_dropbox_disconnect);
        }else{
            text = getResources().getString(R.string.long_click_dropbox_connect);
        }
        String[] item = {text};
        ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, item) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setTypeface(typeface);
                return v;
            }
        };
        syncDropboxDialog.setAdapter(adapter, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // The menu has one item, so the index is always 0. That item unlinks a linked
                // account or starts linking for a full sync.
                switch (i) {
                    case LONG_CLICK_DROPBOX_SYNC:
                        if (dropboxSync.hasLinkedAcc()) {
                            dropboxSync.unlinkAccount();
                            // After unlinking, the button goes back to the plain icon at once;
                            // linking updates it later in onActivityResult.
                            btnSync.setText(getString(R.string.icon_dropbox));
                        } else {
                            dropboxSync.linkToDropbox(DropboxSync.REQUEST_LINK_TO_DBX_SYNC_ALL);
                        }
                        break;
                }
            }
        });
        AlertDialog dialog = syncDropboxDialog.create();
        dialog.show();
    }
    
    // Dispatches each finished child activity by request code. The sync button's icon is refreshed
    // after every result, because linking may have just succeeded or failed.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request codes must stay distinct: 0 and 1 are DropboxSync's full and single-diagram links,
    	// 2 is REQUEST_NEW_DIAGRAM and 3 is INTENT_PRINT. Each block below matches on one of them.
    	if(requestCode == REQUEST_NEW_DIAGRAM) {
    		if(resultCode == RESULT_OK) {
    			// The editor returns the saved diagram's File under "folderName". Its parent
    			// directory is used to reselect the folder it lives in.
    			if(data.hasExtra("folderName")) {
    				File file = (File) data.getExtras().get("folderName");
    				if(file != null) {
    					showFoldersAndDiagrams(file.getParentFile());
    					// The thumbnail is refreshed unless the editor marked the result with
    					// "dontUpdateThumb".
    					if(!data.hasExtra("dontUpdateThumb")) {
	    					DocumentFile docFile = new DocumentFile(file);
	    					diagramAdapter.updateThumb(docFile);
    					}
    				}
    			}
    		} else if (resultCode == RESULT_CANCELED) {
    			// Any RESULT_CANCELED from the editor is shown to the user as a pen SDK crash and
    			// logged under the application's name.
    			new AlertDialog.Builder(this)
                .setTitle("Problem")
                .setMessage(
                        "Application is terminated by Android because of SPen SDK Crash!")
                .setPositiveButton("Close", null).create().show();
    			Log.i(getApplicationInfo().name, "Spen SDK Crash!!!");
    		}
    	}
    	
    	// Both share and print return under this code. Each generated image is deleted and the
    	// field cleared, so the files do not pile up.
    	if(requestCode == INTENT_PRINT) {
    		if(tmpFiles != null) {
    	        for (File file : tmpFiles) {
					file.delete();
				}
    			tmpFiles = null;
    		}
    	}
        if (dropboxSync.hasLinkedAcc()) {
        	btnSync.setText(getString(R.string.icon_sync_refresh));
        } else {
            btnSync.setText(getString(R.string.icon_dropbox));
        }
        if (dropboxSync != null) {
            // A successful full link fetches the file system and then syncs the whole root folder
            // with the progress-dialog listener; an IOException is only logged.
            if (requestCode == DropboxSync.REQUEST_LINK_TO_DBX_SYNC_ALL) {
                if (resultCode == RESULT_OK) {
                    try {
                        if (dropboxSync.hasLinkedAcc()) {
                        	btnSync.setText(getString(R.string.icon_sync_refresh));
                        } else {
                        	btnSync.setText(getString(R.string.icon_dropbox));
                        }
                        dropboxSync.getFileSystem();
                        dropboxSync.doDropboxSync(new File(getExternalFilesDir(null) + "/" + Utills.ROOT_FOLDER), syncListener);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, "Link to Dropbox failed or was cancelled.", Toast.LENGTH_LONG).show();
                }
            } 
            else if (requestCode == DropboxSync.REQUEST_LINK_TO_DBX_ADD_DIAGRAM) {
            	if (resultCode == RESULT_OK) {
            		try {
            			dropboxSync.getFileSystem();
						// Syncs the diagram stored when its menu item started linking, then clears
						// it, so a later link result does not sync it again.
						if(diagramToSync != null){
							dropboxSync.addDiagram(diagramToSync, syncDocumentListener);
							diagramToSync = null;
						}
            		} catch (Exception e) {
						e.printStackTrace();
					}
	            } else {
	                Toast.makeText(this, "Link to Dropbox failed or was cancelled.", Toast.LENGTH_LONG).show();
	            }
            }
            else {
                // Results under REQUEST_NEW_DIAGRAM and INTENT_PRINT also reach this branch, since
                // they match neither Dropbox code.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    // Builds the header text from the current folder and a count, in upper case. Example: folder
    // "Projects" with 3 diagrams gives "PROJECTS (3)".
    private void updateHeaderTitle(int size) {
        String text = folder.getName() + " (" + size + ")";
        txtHeader.setText(text.toUpperCase());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only the folder list is handled here; clicks from the grid match no case.
        switch (adapterView.getId()) {
            case R.id.listFolder:
                showDiagrams(position);
                break;
        }
    }

    // Selects the folder at position. A real folder becomes selectedFolder and fills the grid and
    // header. The create-new entry opens the name dialog instead and leaves selectedFolder on the
    // previous folder.
    private void showDiagrams(int position) {
        folder = folderAdapter.getItem(position);
        folderAdapter.setSelected(position);
        if (!folder.isCreateNew()) {
            selectedFolder = position;
            diagramAdapter.fillData(folder.getDiagrams());
            updateHeaderTitle(diagramAdapter.getCount());
            // An empty folder hides the grid and shows the empty layout.
            if(folder.getDiagrams().size() == 0) {
            	layGrid.setVisibility(View.GONE);
            	layEmpty.setVisibility(View.VISIBLE);            	
            } else {
            	// The layouts are swapped back only while the grid is hidden, so a non-empty
            	// folder shown after another one changes nothing.
            	if(layGrid.getVisibility() == View.GONE) {
                	layGrid.setVisibility(View.VISIBLE);
                	layEmpty.setVisibility(View.GONE);            		
            	}
            }
        } else {
            createNewFolder(folder);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            case R.id.listFolder:
                Folder folder = folderAdapter.getItem(position);
                // Native folders and the create-new entry get no menu.
                if (!folder.isNative() && !folder.isCreateNew()) {
                    showOptionsMenuFolder(folder);
                }
                break;
        }
        // Returns false, so the long press is reported as not consumed.
        return false;
    }

    // Asks for a new folder name, starting from the placeholder's label, which is also the dialog
    // title.
    private void createNewFolder(final Folder folder) {
        View createBoxView = View.inflate(this, R.layout.alert_rename_box, null);
        final EditText editName = (EditText) createBoxView.findViewById(R.id.editName);
        editName.setText(folder.getName());
        editName.selectAll();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(folder.getName())
                .setView(createBoxView)
                .setPositiveButton("OK", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The placeholder's path is appended to the app's external files
                        // directory, and the typed name goes below it. An existing directory is
                        // left as it is, and a failed mkdirs only shows a toast.
                        File path = new File(getExternalFilesDir(null) + "/" + folder.getPath() + "/" + editName.getText().toString());
                        if (!path.exists()) {
                            if (!path.mkdirs()) {
                                Toast.makeText(DiagramManagerActivity.this, "Folder Creation Error", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // selectedFolder still points at the folder shown before the placeholder
                        // was tapped, so the same folder is reselected after the list reloads.
                        showFoldersAndDiagrams(selectedFolder);
                    }
                })
                .setNegativeButton("Cancel", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // OK starts disabled and follows the same rule as folder renaming: non-empty and different
        // from every listed folder name, ignoring case.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        editName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            } public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            } public void onTextChanged(CharSequence s, int start, int before, int count) {
            	for (int i = 0; i < folderAdapter.getCount(); i++) {
                    Folder folderTemp = folderAdapter.getItem(i);
                    if (editName.getText().length() == 0 || editName.getText().toString().equalsIgnoreCase(folderTemp.getName())){
                    	dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        break;
                    }
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }

    // Drives a blocking progress dialog for a full sync. preparing creates the dialog, and the
    // other callbacks use it, so preparing must be called first. Because every callback posts to
    // the same handler, the dialog exists before the posted setMax or setProgress runs.
    SynchStatusListener syncListener = new SynchStatusListener() {
        // Created anew by each preparing call and dismissed by finish or onError.
        private ProgressDialog progressDialog;

        @Override
        public void syncStarted(final int filesCount, final DocumentFile diagram) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Switches from the spinner to a bar with one step per file to sync.
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax(filesCount);
                }
            });
        }

        @Override
        public void syncProgress(final int progress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setProgress(progress);
                }
            });
        }

        @Override
        public void finish(DocumentFile document) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The dialog closes and the lists reload, so files fetched by the sync appear.
                    progressDialog.dismiss();
                    showFoldersAndDiagrams(selectedFolder);
                }
            });
        }

        @Override
        public void preparing() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog = ProgressDialog.show(DiagramManagerActivity.this, "Synchronization..", "Please wait while synchronisation in progress..");
                    progressDialog.setIndeterminate(true);
                }
            });
        }

        @Override
        public void onError(Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    Toast.makeText(DiagramManagerActivity.this, "Synchronisation doesn't success because of an error.", Toast.LENGTH_LONG).show();
                    showFoldersAndDiagrams(selectedFolder);
                }
            });
        }
    };
    // Used for single-diagram syncs. It marks the diagram as syncing while the transfer runs,
    // without a dialog, and redraws the grid through the adapter.
    SynchStatusListener syncDocumentListener = new SynchStatusListener() {

        @Override
        public void syncStarted(final int filesCount, final DocumentFile diagram) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                	// Marks the DocumentFile object passed in; the grid changes only if that same
                	// object is in the adapter.
                	diagram.setSyncing(true);
                	diagramAdapter.notifyDataSetChanged();
                }
            });
        }

        // Per-file progress is not shown for a single diagram.
        @Override
        public void syncProgress(final int progress) {
        }

        @Override
        public void finish(final DocumentFile document) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                	document.setSyncing(false);
                	diagramAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void preparing() { 
        }

        @Override
        public void onError(Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DiagramManagerActivity.this, "Synchronisation doesn't success because of an error.", Toast.LENGTH_LONG).show();
                    // On error the lists are reloaded from disk rather than the syncing flag being
                    // cleared.
                    showFoldersAndDiagrams(selectedFolder);
                }
            });
        }
    };
	// The loading dialog's onShow starts the editor, and the editor coming to the front pauses
	// this activity, so the dialog is closed here.
	@Override
	protected void onPause() {
		if(openDiagramProgress.isShowing()){
			openDiagramProgress.dismiss();
		}
		super.onPause();
	}

	// getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
	// the next line means the app is present.
	private boolean checkPrinterApp(String packageName) {
	    PackageManager packageManager = this.getPackageManager();
	    boolean app_installed = false;
	    try {
	        packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed;
	}

	// Opens the diagram options menu for a long press passed on by the adapter.
	@Override
	public void onDocLongClick(DocumentFile document) {
		showOptionsMenuDiagram(document);
	}

	// Opens a diagram in MainActivity under REQUEST_NEW_DIAGRAM, passing its file URI with type
	// application/sdg, its path and a "fromManager" marker. A locked diagram first needs its
	// password; an unlocked one opens behind a loading dialog.
	@Override
	public void onDocClick(final DocumentFile diagram) {
		try {
        	if(diagram.isLocked()){
                View unlockBoxView = View.inflate(this, R.layout.alert_unlock_box, null);
                final EditText editUnlock = (EditText) unlockBoxView.findViewById(R.id.editUnlock);
                new AlertDialog.Builder(DiagramManagerActivity.this)
                        .setTitle("Unlock")
                        .setView(unlockBoxView)
                        .setPositiveButton("OK", new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                    			try {
                                	// A wrong password only shows a toast. The dialog closes after
                                	// OK either way, so another try needs another tap.
                                	if(!diagram.checkPassword(editUnlock.getText().toString())){
										Toast.makeText(DiagramManagerActivity.this, "Wrong Password", Toast.LENGTH_LONG).show();
                                	} else {
                                        Intent intent = new Intent(DiagramManagerActivity.this, MainActivity.class);
                                    	intent.setDataAndType(Uri.fromFile(diagram.getFile()), "application/sdg");
                                        intent.putExtra("path", diagram.getPath());
                                        intent.putExtra("fromManager", "");
                                        startActivityForResult(intent, REQUEST_NEW_DIAGRAM);
                                	}
                    			}catch (IOException e) {
				            		e.printStackTrace();
				            	} catch (JSONException e) {
				            		e.printStackTrace();
				            	}
                            }
                        })
                        .setNegativeButton("Cancel", new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            } else {
            	openDiagramProgress.setTitle(diagram.getName());
            	openDiagramProgress.setMessage("Loading...");
            	// The editor is started only once the loading dialog is visible, so the user sees
            	// feedback first. Each open replaces the listener on the shared dialog.
            	openDiagramProgress.setOnShowListener(new OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
                        Intent intent = new Intent(DiagramManagerActivity.this, MainActivity.class);
                    	intent.setDataAndType(Uri.fromFile(diagram.getFile()), "application/sdg");
                        intent.putExtra("path", diagram.getPath());
                        intent.putExtra("fromManager", "");
                    	 // Also stores the intent as this activity's own result with RESULT_OK,
                    	 // which takes effect only if this activity finishes.
                    	 setResult(RESULT_OK, intent);
                    	startActivityForResult(intent, REQUEST_NEW_DIAGRAM);
					}
				});
            	// Showing the dialog fires the listener set above; onPause later dismisses it.
            	openDiagramProgress.show();
            	            }
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Unable to perform the action!", Toast.LENGTH_LONG).show();
		}
	}
}
