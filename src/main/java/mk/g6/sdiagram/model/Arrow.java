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

	public static final Arrow Relation = new Arrow("Relation", R.drawable.arrow_relation, new ArrowStyle(8), LineStyle.SOLID);
	public static final Arrow Association = new Arrow("Association", R.drawable.arrow_association, new ArrowStyle(0), LineStyle.SOLID);
	public static final Arrow Aggregation = new Arrow("Aggregation", R.drawable.arrow_aggregation, new ArrowStyle(17), LineStyle.SOLID);
	public static final Arrow Composition = new Arrow("Composition", R.drawable.arrow_composition, new ArrowStyle(33), LineStyle.SOLID);
	public static final Arrow Dependency = new Arrow("Dependency", R.drawable.arrow_dependency, new ArrowStyle(1), LineStyle.DASH);
	public static final Arrow Generalisation = new Arrow("Generalisation", R.drawable.arrow_generalization, new ArrowStyle(2), LineStyle.SOLID);
	public static final Arrow Association2 = new Arrow("Two Way Association", R.drawable.arrow_association_two, new ArrowStyle(64), LineStyle.SOLID);
	
	private ArrowStyle arrowStyle;
	private LineStyle lineStyle;
	
	private static HashMap<String, Arrow> Arrows = new HashMap<String, Arrow>();
	
	static{
		Arrows.put("Relation", Relation);
		Arrows.put("Association",Association);
		Arrows.put("Aggregation",Aggregation);
		Arrows.put("Composition",Composition);
		Arrows.put("Dependency",Dependency);
		Arrows.put("Generalisation",Generalisation);
		Arrows.put("Two Way Association",Association2);
	}

	public ArrowStyle getArrowStyle() {
		return arrowStyle;
	}
	
	public LineStyle getLineStyle() {
		return lineStyle;
	}

	public boolean hasArrowAtStart(){
		return arrowStyle.hasDoubleFillTriangle() ||
				((arrowStyle.hasRomb() || arrowStyle.hasFillRomb()) && arrowStyle.hasArrow());
	}
	
	public boolean hasArrowAtEnd(){
		return arrowStyle.hasArrow() || arrowStyle.hasTriangle() || 
				arrowStyle.hasFillTriangle() || arrowStyle.hasDoubleFillTriangle();
	}
	
	public boolean hasPlaceEficientArrowAtEnd(){
		return arrowStyle.hasTriangle() || 
			arrowStyle.hasFillTriangle() || arrowStyle.hasDoubleFillTriangle();
	}
	
	public int getArrowAtStart(){
		if(arrowStyle.hasDoubleFillTriangle())
			return 8;
		if(arrowStyle.hasArrow()){
			if(arrowStyle.hasRomb())
				return 16;
			if(arrowStyle.hasFillRomb())
				return 32;
		}
		return 0;
	}
	
	public int getArrowAtEnd(){
		int id;
		if(arrowStyle.hasArrow())
			id = 1;
		else if(arrowStyle.hasTriangle())
			id = 2;
		else if(arrowStyle.hasFillTriangle() || arrowStyle.hasDoubleFillTriangle())
			id = 8;
		else
			id = 0;
		
		return id;
	}
	
	public static Arrow fromName(String name){
		return Arrows.get(name);
	}
}
