/*
 * Stroke pattern of a connector line, solid or dashed.
 */
package mk.g6.sdiagram.model;

public enum LineStyle {
	SOLID,
	DASH
}
