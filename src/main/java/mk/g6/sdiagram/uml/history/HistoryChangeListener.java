/*
 * Reports whether undo and redo are available each time the history changes.
 */
package mk.g6.sdiagram.uml.history;

public interface HistoryChangeListener {
	void onHistoryChange(boolean canUndo, boolean canRedo); 
}
