/*
 * Checked exception whose message names the integer id of an object that was looked up but not
 * found.
 */
package mk.g6.sdiagram.uml;

public class NoObjectException extends Exception {

	private static final long serialVersionUID = 5882118454373830447L;

	public NoObjectException(int id) {
		super("Object '" + id + "' doesn't exist!");
	}
}
