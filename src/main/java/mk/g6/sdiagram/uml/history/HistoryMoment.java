/*
 * Groups the change records committed together as one undo step, in insertion order, which is the
 * order HistoryManager replays them. It also notes when the group was created.
 */
package mk.g6.sdiagram.uml.history;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mk.g6.sdiagram.uml.history.data.HistoryData;

public class HistoryMoment implements Iterable<HistoryData> {
	private long timestamp;
	private List<HistoryData> changes;

	public HistoryMoment() {
		changes = new ArrayList<HistoryData>();
		// Set when the group is created, not when it is committed.
		timestamp = System.currentTimeMillis();
	}
	
	public void add(HistoryData change) {
		changes.add(change);
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public Iterator<HistoryData> iterator() {
		return changes.iterator();
	}

	/**
	 * Throws IndexOutOfBoundsException outside 0 to size()-1.
	 */
	public HistoryData get(int location) {
		return changes.get(location);
	}

	public int size() {
		return changes.size();
	}

}
