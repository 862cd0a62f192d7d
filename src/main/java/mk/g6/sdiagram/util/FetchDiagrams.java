/*
 * Scans the app's external files directory and builds one Folder per subdirectory of the given
 * root. Each Folder holds DocumentFile entries for the files in it that have the sdg extension.
 * getListOfFolders calls getListOfDiagrams for each subdirectory and marks the one named
 * ROOT_PROJECTS as native.
 */
package mk.g6.sdiagram.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mk.g6.sdiagram.model.DocumentFile;
import mk.g6.sdiagram.model.Folder;

public class FetchDiagrams {

	private Context context;

	public FetchDiagrams(Context context) {
		this.context = context;
	}

	public List<Folder> getListOfFolders(String rootFolder) {
		List<Folder> listOfFolders = new ArrayList<Folder>();
		try {
			File file = new File(context.getExternalFilesDir(null) + "/" + rootFolder);
			File[] files = file.listFiles();
			// listFiles gives null when the root is missing, so the save directory is created and
			// the root is listed again. If the listing is still null, the loop below throws, the
			// catch logs it, and an empty list is returned.
			if(files == null){
				File filePath = new File(context.getExternalFilesDir(null)
						+ Utills.SAVE_PATH);
				if (!filePath.exists() && !filePath.mkdirs()) {
					Toast.makeText(context,
							"Save Path Creation Error",
							Toast.LENGTH_SHORT).show();
				}
				file = new File(context.getExternalFilesDir(null) + "/" + rootFolder);
				files = file.listFiles();
			}
			for (File fileInFolder : files) {
				if(!fileInFolder.isDirectory()) //check if file is directory, only take folders
					continue;
				List<DocumentFile> tempDiagramList = getListOfDiagrams(fileInFolder);
				boolean isNative = false;
				if(fileInFolder.getName().equals(Utills.ROOT_PROJECTS)){
					isNative = true;
				}
					
				Folder folder = new Folder(fileInFolder.getName(),fileInFolder.getPath(),isNative,false, tempDiagramList);
				listOfFolders.add(folder);
			}
			// One default-constructed Folder is appended after all directory entries, but only
			// when the scan finishes without an exception.
			Folder folder = new Folder();
			listOfFolders.add(folder);
			return listOfFolders;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return listOfFolders;
	}

	public List<DocumentFile> getListOfDiagrams(File folder) {
		List<DocumentFile> savedDiagrams = new ArrayList<DocumentFile>();
		try {

			File dir = new File(folder.getAbsolutePath());
			File[] listOfDocuments = dir.listFiles();
			for (File docFile : listOfDocuments) {
				// CHeck If file is SDG file
				String[] filenameArray = docFile.getName().split("\\.");
				// split drops trailing empty strings, so a name like "..." yields no parts.
				// "plan.v2.SDG" yields a last part of SDG, which matches case-insensitively.
				if(filenameArray.length > 0){
					String extension = filenameArray[filenameArray.length - 1];
					if(extension.equalsIgnoreCase(Utills.EXTENSION_SDG)){
						DocumentFile sdgFile = new DocumentFile(docFile);
						savedDiagrams.add(sdgFile);
					}
				}
			}

			return savedDiagrams;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return savedDiagrams;
	}

	public boolean isSdAvailable() {
		Boolean isSDPresent = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		return isSDPresent;
	}

	void DeleteRecursive(File filedir) {
		if (filedir.isDirectory()) {
			// Children are deleted first because File.delete does not remove a non-empty
			// directory.
			for (File child : filedir.listFiles()) {
				DeleteRecursive(child);
			}
		}
		filedir.delete();
	}

}
