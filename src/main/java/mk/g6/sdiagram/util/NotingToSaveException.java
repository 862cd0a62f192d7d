/*
 * A checked exception with no message and no fields beyond a serial version.
 */
package mk.g6.sdiagram.util;

public class NotingToSaveException extends Exception {
	private static final long serialVersionUID = 7918364647123928385L;
}
