/*
 * Keeps the edit history as two stacks of HistoryMoment groups. addChange collects records in the
 * pending atTheMoment, and commit pushes them onto the undo stack, clearing redo for a fresh edit.
 * undo and redo pop a moment and call undo on each of its records against the document, with
 * history deactivated for the replay. Any records added during that replay are then pushed onto
 * the opposite stack, so replaying a change produces its own inverse. Every state change is
 * reported to the listener as canUndo and canRedo.
 */
package mk.g6.sdiagram.uml.history;

import java.util.Stack;

import mk.g6.sdiagram.DocumentInterface;
import mk.g6.sdiagram.uml.history.data.HistoryData;

public class HistoryManager {
	private Stack<HistoryMoment> undo = new Stack<HistoryMoment>();
	private Stack<HistoryMoment> redo = new Stack<HistoryMoment>();
	private HistoryMoment atTheMoment;
	private boolean isDoing;
	private boolean isRedoing;
	private boolean isActive;
	private DocumentInterface document;
	private HistoryChangeListener historyChangeListener;
	
	public HistoryManager(DocumentInterface document) {
		this.document = document;
		atTheMoment = new HistoryMoment();
		// Set so that commit pushes onto the undo stack by default.
		isDoing = true;
		isRedoing = false;
		isActive = true;
	}
	
	public void enable() {
		isActive = true;
	}
	
	public void disable() {
		isActive = false;
	}
	
	public boolean canUndo() {
		return isActive && undo.size() > 0;
	}
	
	public boolean canRedo() {
		return isActive && redo.size() > 0;
	}
	
	/**
	 * The undo stack must not be empty; Stack.pop throws EmptyStackException otherwise, so check
	 * canUndo first.
	 */
	public HistoryMoment undo() {
		isDoing = false;
		boolean wasActive = isActive;
		// With isActive false, commit calls made while the document replays the changes do
		// nothing, and canUndo and canRedo report false.
		isActive = false;
		HistoryMoment moment = undo.pop();
		for (HistoryData change : moment) {
			change.undo(document);
		}
		isDoing = true;
		isActive = wasActive;
		// If history was disabled before the call, records added during the replay stay pending
		// instead of going to redo.
		if (wasActive && atTheMoment.size() > 0) {
			redo.add(atTheMoment);
			atTheMoment = new HistoryMoment();
		}
		if (historyChangeListener != null) historyChangeListener.onHistoryChange(canUndo(), canRedo());
		return moment;
	}
	
	/**
	 * Redo moments hold the inverse records captured during undo, so calling their undo reapplies
	 * the undone change.
	 */
	public HistoryMoment redo() {
		isDoing = true;
		isRedoing = true;
		boolean wasActive = isActive;
		isActive = false;
		HistoryMoment moment = redo.pop();
		for (HistoryData change : moment) {
			change.undo(document);
		}
		isRedoing = false;
		isActive = wasActive;
		// The redo stack is not cleared here because this path does not go through commit.
		if (wasActive && atTheMoment.size() > 0) {
			undo.add(atTheMoment);
			atTheMoment = new HistoryMoment();
		}
		if (historyChangeListener != null) historyChangeListener.onHistoryChange(canUndo(), canRedo());
		return moment;
	}

	/**
	 * Records are collected even while history is disabled; they wait for a later active commit.
	 */
	public void addChange(HistoryData data) {
		atTheMoment.add(data);
		if (historyChangeListener != null) historyChangeListener.onHistoryChange(canUndo(), canRedo());
	}

	public void commit() {
		// While history is disabled, pending changes stay pending; with none, nothing is committed.
		if (isActive && atTheMoment.size() > 0) {
			if (isDoing) {
				undo.add(atTheMoment);
				atTheMoment = new HistoryMoment();
				// A new edit makes the redo chain invalid, so it is dropped unless the commit
				// comes from a redo.
				if (!isRedoing) redo.clear();
			} else {
				redo.add(atTheMoment);
				atTheMoment = new HistoryMoment();
			}
			if (historyChangeListener != null) historyChangeListener.onHistoryChange(canUndo(), canRedo());
		}
	}
	
	public void setHistoryChangeListener(HistoryChangeListener historyListener) {
		this.historyChangeListener = historyListener;
		if (historyChangeListener != null) historyChangeListener.onHistoryChange(canUndo(), canRedo());
	}

	public void notifyHistoryState() {
		if (historyChangeListener != null) historyChangeListener.onHistoryChange(canUndo(), canRedo());
	}
}
