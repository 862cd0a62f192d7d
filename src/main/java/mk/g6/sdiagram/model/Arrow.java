/*
 * Catalogue of connector kinds: each constant pairs a display name and drawable with an ArrowStyle
 * flag combination and a LineStyle. fromName finds a constant by its display name. The query
 * methods read the style flags to decide which head is drawn at each end of a line.
 */
package mk.g6.sdiagram.model;

import java.util.HashMap;

import mk.g6.sdiagram.R;
import mk.g6.sdiagram.shapes.ArrowStyle;

public class Arrow extends ObjectSample{

	public Arrow(String name, int imageId, ArrowStyle arrowStyle, LineStyle lineStyle) {
		super(name, imageId);
		this.arrowStyle = arrowStyle;
		this.lineStyle = lineStyle;
	}

	public static final Arrow Relation = new Arrow("Relation", R.drawable.arrow_relation, new ArrowStyle(ArrowStyle.FILL_TRIANGLE), LineStyle.SOLID);
	public static final Arrow Association = new Arrow("Association", R.drawable.arrow_association, new ArrowStyle(ArrowStyle.NONE), LineStyle.SOLID);
	public static final Arrow Aggregation = new Arrow("Aggregation", R.drawable.arrow_aggregation, new ArrowStyle(ArrowStyle.ARROW | ArrowStyle.ROMB), LineStyle.SOLID);
	public static final Arrow Composition = new Arrow("Composition", R.drawable.arrow_composition, new ArrowStyle(ArrowStyle.ARROW | ArrowStyle.FILL_ROMB), LineStyle.SOLID);
	public static final Arrow Dependency = new Arrow("Dependency", R.drawable.arrow_dependency, new ArrowStyle(ArrowStyle.ARROW), LineStyle.DASH);
	public static final Arrow Generalisation = new Arrow("Generalisation", R.drawable.arrow_generalization, new ArrowStyle(ArrowStyle.TRIANGLE), LineStyle.SOLID);
	public static final Arrow Association2 = new Arrow("Two Way Association", R.drawable.arrow_association_two, new ArrowStyle(ArrowStyle.FILL_TRIANGLE_DOUBLE), LineStyle.SOLID);
	
	private ArrowStyle arrowStyle;
	private LineStyle lineStyle;
	
	/**
	 * Filled by the static block, which must stay below the constants: static initializers run in
	 * textual order, so an earlier block would store null values.
	 */
	private static HashMap<String, Arrow> arrows = new HashMap<String, Arrow>();
	
	static{
		arrows.put("Relation", Relation);
		arrows.put("Association",Association);
		arrows.put("Aggregation",Aggregation);
		arrows.put("Composition",Composition);
		arrows.put("Dependency",Dependency);
		arrows.put("Generalisation",Generalisation);
		arrows.put("Two Way Association",Association2);
	}

	public ArrowStyle getArrowStyle() {
		return arrowStyle;
	}
	
	public LineStyle getLineStyle() {
		return lineStyle;
	}

	/**
	 * True only for the double filled triangle or for a diamond combined with ARROW; Aggregation
	 * (ARROW | ROMB) qualifies, a diamond alone would not.
	 */
	public boolean hasArrowAtStart(){
		return arrowStyle.hasDoubleFillTriangle() ||
				((arrowStyle.hasRomb() || arrowStyle.hasFillRomb()) && arrowStyle.hasArrow());
	}
	
	public boolean hasArrowAtEnd(){
		return arrowStyle.hasArrow() || arrowStyle.hasTriangle() || 
				arrowStyle.hasFillTriangle() || arrowStyle.hasDoubleFillTriangle();
	}
	
	/**
	 * Same as hasArrowAtEnd, except that a plain ARROW head does not count.
	 */
	public boolean hasPlaceEficientArrowAtEnd(){
		return arrowStyle.hasTriangle() || 
			arrowStyle.hasFillTriangle() || arrowStyle.hasDoubleFillTriangle();
	}
	
	/**
	 * Diamond checks apply only together with ARROW, and ROMB is checked before FILL_ROMB;
	 * Composition yields FILL_ROMB, Two Way Association yields FILL_TRIANGLE.
	 */
	public int getArrowAtStart(){
		if(arrowStyle.hasDoubleFillTriangle())
			return ArrowStyle.FILL_TRIANGLE;
		if(arrowStyle.hasArrow()){
			if(arrowStyle.hasRomb())
				return ArrowStyle.ROMB;
			if(arrowStyle.hasFillRomb())
				return ArrowStyle.FILL_ROMB;
		}
		return ArrowStyle.NONE;
	}
	
	/**
	 * Checks run in priority order, so ARROW wins over a diamond: Aggregation and Composition both
	 * end in ARROW, and the double filled triangle ends in FILL_TRIANGLE.
	 */
	public int getArrowAtEnd(){
		int id;
		if(arrowStyle.hasArrow())
			id = ArrowStyle.ARROW;
		else if(arrowStyle.hasTriangle())
			id = ArrowStyle.TRIANGLE;
		else if(arrowStyle.hasFillTriangle() || arrowStyle.hasDoubleFillTriangle())
			id = ArrowStyle.FILL_TRIANGLE;
		else
			id = ArrowStyle.NONE;
		
		return id;
	}
	
	/**
	 * Keys match exactly, case included; an unknown name returns null.
	 */
	public static Arrow fromName(String name){
		return arrows.get(name);
	}
}
