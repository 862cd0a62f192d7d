/*
 * Checked exception that DocumentFile throws when serialized metadata outgrows its fixed header.
 */
package mk.g6.sdiagram.exceptions;

public class MetaDataSizeExcededException extends Exception{
	private static final long serialVersionUID = -8915388823177205845L;
}
