/*
 * Shows a save dialog for a UMLDocument, with a name field prefilled from the document and a
 * spinner of folder names taken from a given Folder list. Save builds the path <external files
 * dir>/<ROOT_FOLDER>/<folder>/<name>.sdg, creates the folder if needed, writes the document and
 * then runs the success callback. Discard runs the discard callback, and Back only dismisses.
 * While the dialog is open, spinner and text listeners disable Save whenever the chosen folder
 * already lists a diagram with the typed name.
 */
package mk.g6.sdiagram.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mk.g6.sdiagram.R;
import mk.g6.sdiagram.adapter.FolderListAdapter;
import mk.g6.sdiagram.model.DocumentFile;
import mk.g6.sdiagram.model.Folder;
import mk.g6.sdiagram.uml.UMLDocument;

public class SaveDiagramUtil {
	private Activity context;
	private UMLDocument umlDocument;
	private String inflaterService;

	public SaveDiagramUtil(Activity context, UMLDocument umlDocument, String inflaterService) {
		this.context = context;
		this.umlDocument = umlDocument;
		this.inflaterService = inflaterService;
	}
	
	private String getInflaterService(){
		return this.inflaterService;
	}

	public boolean saveNoteFile(final Runnable callback, final Runnable callbackDiscard, final List<Folder> listFolders) {
		// The caller-supplied service name must resolve to a LayoutInflater, or this cast fails.
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(getInflaterService());
		View dlgSaveFile = layoutInflater.inflate(R.layout.save_file_dialog,
				(ViewGroup) context.findViewById(R.id.layout_root));

		AlertDialog.Builder builderSave = new AlertDialog.Builder(context);
		builderSave.setTitle("Save Diagram");
		builderSave.setView(dlgSaveFile);
		
		final EditText inputName = (EditText)dlgSaveFile.findViewById(R.id.input_path);
		inputName.setText(umlDocument.getNoteDocument().getAppName());
		// Selecting the prefilled name lets the first keystroke replace it.
		inputName.selectAll();
		
		// Create Folder listing
		final List<String> listFoldersName = new ArrayList<String>();
		// Spinner positions index listFoldersName, not listFolders, because create-new entries are
		// skipped here, so the item listener reads names from listFoldersName.
		for(int i =0;i<listFolders.size();i++){
			Folder folder = listFolders.get(i);
			if(!folder.isCreateNew()) //Skip the "create new" entry
				listFoldersName.add(folder.getName());
		}
		
		
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, listFoldersName);
		final Spinner spinFolder = (Spinner)dlgSaveFile.findViewById(R.id.spinFolder);
		FolderListAdapter listAdapter = new FolderListAdapter(context);
		spinFolder.setAdapter(spinnerArrayAdapter);
		listAdapter.fillData(listFolders);
		
		builderSave.setPositiveButton(
				"Save",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Create path
						File filePath = new File(context.getExternalFilesDir(null) + "/" + Utills.ROOT_FOLDER + "/" + spinFolder.getSelectedItem().toString());
						if (!filePath.exists() && !filePath.mkdirs()) {
							Toast.makeText(context,
									"Save Path Creation Error",
									Toast.LENGTH_SHORT).show();
						} else {
							
							String filePathFinal = filePath.getPath() + '/';
							String filename = inputName.getText().toString();
							// An empty name only shows a toast; the builder's button still closes
							// the dialog, and callback is not run.
							if (!filename.equals("")) {
								// The name is stored in the document before saving, so the written
								// file carries it.
								umlDocument.getNoteDocument().setAppName(filename);
								filePathFinal = filePathFinal + filename;
								filePathFinal = filePathFinal + "." + Utills.EXTENSION_SDG;//Saving as sdg files
								// The overload's boolean result is not consulted, so callback runs
								// after every attempt that reaches this point.
								saveNoteFile(filePathFinal);
								if (callback != null) {
									callback.run();
								}
							} else {
								Toast.makeText(
										context,
										"Invalid filename !!!",
										Toast.LENGTH_LONG).show();
							}
						}

					}
				});
		
		builderSave.setNeutralButton("Discard", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(callbackDiscard != null){
					callbackDiscard.run();
				}
			}
		});
		
		builderSave.setNegativeButton(
				"Back",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		final AlertDialog dlgSave = builderSave.create();
		// Listeners are attached after show() because getButton returns null until the dialog has
		// been created.
		dlgSave.show();
		
		spinFolder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				String selectedFolder = listFoldersName.get(pos);
				boolean duplicate = checkDuplicate(selectedFolder,inputName.getText().toString(),listFolders);
				if(!duplicate){
					dlgSave.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}else{
					dlgSave.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					Toast.makeText(context, "Project with this name already exist in this folder!", Toast.LENGTH_LONG).show();
				}
					
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		inputName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// By the time onTextChanged runs, the field already holds the new text, and each
				// keystroke that matches an existing diagram raises another toast.
				boolean duplicate = checkDuplicate(spinFolder.getSelectedItem().toString(),inputName.getText().toString(),listFolders);
				if(!duplicate){
					dlgSave.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}else{
					dlgSave.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					Toast.makeText(context, "Project with this name already exist in this folder!", Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// The dialog works asynchronously, so true only means it was shown, not that anything was
		// saved.
		return true;
	}
	
	/**
	 * Folder names match case-insensitively and diagram names case-sensitively. The first match
	 * returns true, and a folder absent from the list gives false. For example, folderToCheck
	 * projects matches a Folder named Projects.
	 */
	private boolean checkDuplicate(String folderToCheck, String filename, List<Folder> listFolders) {
		for(int i =0;i<listFolders.size();i++){
			Folder folder = listFolders.get(i);
			if(folder.getName().equalsIgnoreCase(folderToCheck)){
				List<DocumentFile> diagramsCheck =  folder.getDiagrams();
				for (DocumentFile diag : diagramsCheck) {
					if(diag.getName().equals(filename))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true only if UMLDocument.save returns normally. An IOException shows a toast; any
	 * other exception is only logged.
	 */
	private boolean saveNoteFile(String strFileName) {
		boolean saved = false;
		try {
			umlDocument.save(new File(strFileName));
			saved = true;
		} catch (IOException e) {
			Toast.makeText(context, "Cannot save NoteDoc file.", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}

		return saved;
	}
}
