/*
 * Catalogue of shapes offered for placement: each constant pairs a display name and drawable with
 * the ShapeType that selects its geometry. Display names and types need not match; for example,
 * "Object" uses RECT and "Use Case" uses CIRCLE. Unlike Arrow, this class has no lookup by name.
 */
package mk.g6.sdiagram.model;

import mk.g6.sdiagram.R;
import mk.g6.sdiagram.shapes.ShapeType;

public class Shape extends ObjectSample{
	
	private ShapeType shapeType;
	
	public Shape(String name, int imageId, ShapeType shapeType) {
		super(name, imageId);
		this.shapeType = shapeType;
	}
	
	/**
	 * Returns the type passed to the constructor; with no setter, it is fixed for each instance.
	 */
	public ShapeType getShapeStyle() {
		return shapeType;
	}
	
	/**
	 * Inside this class, a simple name such as Object or Class in an expression refers to these
	 * fields rather than the java.lang types, because Java prefers a variable where a name could
	 * be either.
	 */
	public static final Shape Object = new Shape("Object", R.drawable.shape_object, ShapeType.RECT);
	public static final Shape Class = new Shape("Class", R.drawable.shape_class, ShapeType.UML_CLASS);
	public static final Shape Module = new Shape("Module", R.drawable.shape_module, ShapeType.MODULE);
	public static final Shape Component = new Shape("Component", R.drawable.shape_component, ShapeType.COMPONENT);
	public static final Shape Lollipop = new Shape("Lollipop", R.drawable.shape_lollipop, ShapeType.LOLIPOP);
	public static final Shape Block = new Shape("Block", R.drawable.shape_block, ShapeType.BLOCK);
	public static final Shape Package = new Shape("Package", R.drawable.shape_package, ShapeType.PACKAGE);
	public static final Shape Object1 = new Shape("Object One", R.drawable.shape_object_one, ShapeType.OBJECT1);
	public static final Shape Entity = new Shape("Entity", R.drawable.shape_entity, ShapeType.ENTITY);
	public static final Shape Note = new Shape("Note", R.drawable.shape_note, ShapeType.NOTE);
	public static final Shape Actor = new Shape("Actor", R.drawable.shape_actor, ShapeType.ACTOR);
	public static final Shape UseCase = new Shape("Use Case", R.drawable.shape_use_case, ShapeType.CIRCLE);
	public static final Shape Start = new Shape("Start", R.drawable.shape_start, ShapeType.START);
	public static final Shape End = new Shape("End", R.drawable.shape_end, ShapeType.END);
	public static final Shape Activity = new Shape("Activity", R.drawable.shape_activity, ShapeType.ACTIVITY);
	public static final Shape State = new Shape("State", R.drawable.shape_state, ShapeType.STATE);
	public static final Shape Condition = new Shape("Condition", R.drawable.shape_condition, ShapeType.CONDITION);
	public static final Shape Fork = new Shape("Fork", R.drawable.shape_fork, ShapeType.FORK);
	public static final Shape Lifeline = new Shape("Lifeline", R.drawable.shape_lifeline, ShapeType.LIFELINE);
	public static final Shape Invocation = new Shape("Invocation", R.drawable.shape_invocation, ShapeType.INVOCATION);
	public static final Shape SynchronousInvoation = new Shape("Synchronous Invoation", R.drawable.shape_synchnorus_invocation, ShapeType.SYNC_INVOCATION);
}
