/*
 * A checked exception whose message describes a missing or mistyped JSON field.
 */
package mk.g6.sdiagram.util;

public class JsonStructureException extends Exception{
	private static final long serialVersionUID = -7966087847332545L;

	public JsonStructureException(String msg){
		super(msg);
	}
}
