/*
 * Shape kinds. The first nine carry no resource and are the values ShapeTools.recognizeShapeType
 * returns; each of the rest carries a raw resource id.
 */
package mk.g6.sdiagram.shapes;

import mk.g6.sdiagram.R;

public enum ShapeType {
	LINE, 
	CIRCLE, 
	RECT, 
	ROMB, 
	ARROW, 
	UNKNOWN, 
	DOT, 
	TRIANGLE, 
	CURVE,
	
	UML_CLASS(R.raw.uml_class),
	MODULE(R.raw.uml_module),
	COMPONENT(R.raw.uml_component),
	LOLIPOP(R.raw.uml_lolipop),
	BLOCK(R.raw.uml_block),
	PACKAGE(R.raw.uml_package),
	OBJECT1(R.raw.uml_object_one),
	ENTITY(R.raw.uml_entity),
	NOTE(R.raw.uml_note),
	ACTOR(R.raw.uml_actor),
	START(R.raw.uml_start),
	END(R.raw.uml_end),
	ACTIVITY(R.raw.uml_activity),
	STATE(R.raw.uml_state),
	CONDITION(R.raw.uml_condition),
	FORK(R.raw.uml_fork),
	LIFELINE(R.raw.uml_lifeline),
	INVOCATION(R.raw.uml_invocation),
	SYNC_INVOCATION(R.raw.uml_sync_invocation),
	;
	
	/**
	 * 0 means no resource, and hasRes tests exactly that.
	 */
	int resId = 0;
	
	ShapeType(){};
	ShapeType(int resId){
		this.resId = resId;
	}
	
	public boolean hasRes(){
		return resId != 0;
	}
	
	public int getResId(){
		return resId;
	}
	
}
