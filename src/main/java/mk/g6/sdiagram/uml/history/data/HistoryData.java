/*
 * Base for one recorded change. It holds the id of the affected element and its creation time, and
 * subclasses restore the captured state through undo(document).
 */
package mk.g6.sdiagram.uml.history.data;

import mk.g6.sdiagram.DocumentInterface;

public abstract class HistoryData {
	private long timestamp;
	private int elementId;

	public HistoryData(int elementId) {
		this.timestamp = System.currentTimeMillis();
		this.elementId = elementId;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public int getElementId() {
		return elementId;
	}
	
	/**
	 * Mutable so a replay that recreates an element under a new id can retarget this record.
	 */
	public void setElementId(int elementId) {
		this.elementId = elementId;
	}
	
	public abstract void undo(DocumentInterface document);

}
