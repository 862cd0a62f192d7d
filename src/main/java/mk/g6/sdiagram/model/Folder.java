/*
 * Plain holder for one folder entry: name, path, its diagram files, native and create-new flags,
 * and a mutable selection flag.
 */
package mk.g6.sdiagram.model;

import java.util.List;

import mk.g6.sdiagram.util.Utills;

public class Folder {

	private String name;
	private String path;
	private boolean isNative;
	private boolean isCreateNew;

	private List<DocumentFile> diagrams;

	private boolean isSelected = false;

	/**
	 * Placeholder entry named "New Folder" at the root folder path, marked create-new; its diagram
	 * list stays null.
	 */
	public Folder(){
		name = "New Folder";
		path = Utills.ROOT_FOLDER;
		isNative = false;
		isCreateNew = true;
	}

	public Folder(String name, String path, boolean isNative, boolean isCreateNew, List<DocumentFile> diagrams) {
		this.name = name;
		this.path = path;
		this.isNative = isNative;
		this.diagrams = diagrams;
		this.isCreateNew = isCreateNew;
	}

	public boolean isCreateNew() {
		return isCreateNew;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public boolean isNative() {
		return isNative;
	}

	public List<DocumentFile> getDiagrams(){
		return diagrams;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
