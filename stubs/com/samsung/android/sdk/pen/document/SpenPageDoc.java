// Replacement for the pen SDK's page: an ordered list of objects (first drawn first), the
// selection, grouping, a background colour, int extra data and a unique id. It keeps no history.
package com.samsung.android.sdk.pen.document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SpenPageDoc {
	/** One step of the page's own history; this page records none. */
	public static class HistoryUpdateInfo {
	}

	private final SpenNoteDoc note;
	private final String id = UUID.randomUUID().toString();
	private final ArrayList<SpenObjectBase> objects = new ArrayList<>();
	private final ArrayList<SpenObjectBase> selected = new ArrayList<>();
	private final HashMap<String, Integer> extraInts = new HashMap<>();
	private int backgroundColor;

	SpenPageDoc(SpenNoteDoc note) {
		this.note = note;
	}

	public String getId() {
		return id;
	}

	public int getWidth() {
		return note.getWidth();
	}

	public int getHeight() {
		return note.getHeight();
	}

	public void appendObject(SpenObjectBase object) {
		objects.add(object);
	}

	public void removeObject(SpenObjectBase object) {
		objects.remove(object);
		selected.remove(object);
	}

	/** A copy of the page's objects, in drawing order. */
	public ArrayList<SpenObjectBase> getObjectList() {
		return new ArrayList<>(objects);
	}

	/** A copy of the page's objects of one type (SpenObjectBase.TYPE_*). */
	public ArrayList<SpenObjectBase> getObjectList(int type) {
		ArrayList<SpenObjectBase> ret = new ArrayList<>();
		for (SpenObjectBase object : objects) {
			if (object.getType() == type) ret.add(object);
		}
		return ret;
	}

	public int getObjectIndex(SpenObjectBase object) {
		return objects.indexOf(object);
	}

	public int getObjectCount(boolean includeInvisible) {
		int count = 0;
		for (SpenObjectBase object : objects) {
			if (includeInvisible || object.isVisible()) count++;
		}
		return count;
	}

	/** Moves the object by step places (negative: towards the bottom), kept within the list. */
	public void moveObjectIndex(SpenObjectBase object, int step, boolean isUpdate) {
		int index = objects.indexOf(object);
		if (index < 0) return;
		int to = Math.max(0, Math.min(objects.size() - 1, index + step));
		objects.remove(index);
		objects.add(to, object);
	}

	/** Selects this object alone; null clears the selection. */
	public void selectObject(SpenObjectBase object) {
		selected.clear();
		if (object != null) selected.add(object);
	}

	/** Selects these objects; null or an empty list clears the selection. */
	public void selectObject(List<SpenObjectBase> objects) {
		selected.clear();
		if (objects != null) selected.addAll(objects);
	}

	/** A copy of the selection. */
	public ArrayList<SpenObjectBase> getSelectedObject() {
		return new ArrayList<>(selected);
	}

	/** Puts the objects, in page order, into a new container that takes the place of the lowest. */
	public SpenObjectContainer groupObject(List<SpenObjectBase> list, boolean isSelected) {
		SpenObjectContainer group = new SpenObjectContainer(true);
		int at = objects.size();
		for (SpenObjectBase object : new ArrayList<>(objects)) {
			if (!list.contains(object)) continue;
			at = Math.min(at, objects.indexOf(object));
			group.appendObject(object);
			removeObject(object);
		}
		objects.add(Math.min(at, objects.size()), group);
		if (isSelected) selectObject(group);
		return group;
	}

	/** Puts the container's children back on the page where the container was. */
	public void ungroupObject(SpenObjectContainer group, boolean isSelected) {
		int at = objects.indexOf(group);
		if (at < 0) return;
		removeObject(group);
		ArrayList<SpenObjectBase> children = group.getObjectList();
		objects.addAll(at, children);
		for (SpenObjectBase child : children) group.removeObject(child);
		if (isSelected) selectObject(children);
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setExtraDataInt(String key, int value) {
		extraInts.put(key, value);
	}

	public int getExtraDataInt(String key) {
		Integer value = extraInts.get(key);
		return value == null ? 0 : value;
	}

	public void clearHistory() {
	}
}
