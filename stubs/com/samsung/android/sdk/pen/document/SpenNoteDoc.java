// Replacement for the pen SDK's note: its pages, app name, width and height.
package com.samsung.android.sdk.pen.document;

import android.content.Context;

import java.util.ArrayList;

public class SpenNoteDoc {
	private final ArrayList<SpenPageDoc> pages = new ArrayList<>();
	private final int width;
	private final int height;
	private String appName;

	/**
	 * The context is ignored and nothing touches storage, unlike the SDK's constructor, which can
	 * throw IOException.
	 */
	public SpenNoteDoc(Context context, int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String name) {
		appName = name;
	}

	public SpenPageDoc appendPage() {
		return insertPage(pages.size());
	}

	public SpenPageDoc insertPage(int index) {
		SpenPageDoc page = new SpenPageDoc(this);
		pages.add(index, page);
		return page;
	}

	public void removePage(int index) {
		pages.remove(index);
	}

	public SpenPageDoc getPage(int index) {
		return pages.get(index);
	}

	public int getPageCount() {
		return pages.size();
	}

	/** The index of the page with this id, or -1. */
	public int getPageIndexById(String id) {
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i).getId().equals(id)) return i;
		}
		return -1;
	}

	public void close() {
		pages.clear();
	}
}
