// Stand-in for the pen SDK's context-menu item: an id, a label and an enabled flag.
package com.samsung.android.sdk.pen.engine;

public class SpenContextMenuItemInfo {
	public int id;
	public String name;
	public boolean enable;

	public SpenContextMenuItemInfo(int id, String name, boolean enable) {
		this.id = id;
		this.name = name;
		this.enable = enable;
	}
}
