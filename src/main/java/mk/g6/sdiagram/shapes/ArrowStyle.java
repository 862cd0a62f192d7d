/*
 * Wraps an int of arrow-head flags, each constant a distinct power of two, so kinds can be OR-ed
 * together and each tested on its own; ShapeGenerator.makeArrow, however, matches only single
 * exact values.
 */
package mk.g6.sdiagram.shapes;

public class ArrowStyle {
	public static final int NONE = 0;
	public static final int ARROW = 1;
	public static final int TRIANGLE = 2;
	public static final int FILL_ARROW = 4;
	public static final int FILL_TRIANGLE = 8;
	public static final int ROMB = 16;
	public static final int FILL_ROMB = 32;
	public static final int FILL_TRIANGLE_DOUBLE = 64;
    private int type;

    public ArrowStyle(int type) {
        this.type = type;

    }

    public boolean isNone() {
        return type == NONE;
    }

    public boolean hasArrow() {
        // Masks out one bit: type 3 (ARROW|TRIANGLE) gives 3 & 1 = 1, so this is true, and
        // hasTriangle is true as well.
        return (type & ARROW) == ARROW;
    }
    
    public boolean hasTriangle() {
    	return (type & TRIANGLE) == TRIANGLE;
    }
    
    public boolean hasFillArrow() {
    	return (type & FILL_ARROW) == FILL_ARROW;
    }

    public boolean hasFillTriangle() {
    	return (type & FILL_TRIANGLE) == FILL_TRIANGLE;
    }

    public boolean hasRomb() {
    	return (type & ROMB) == ROMB;
    }

    public boolean hasFillRomb() {
    	return (type & FILL_ROMB) == FILL_ROMB;
    }

    public boolean hasDoubleFillTriangle() {
    	return (type & FILL_TRIANGLE_DOUBLE) == FILL_TRIANGLE_DOUBLE;
    }
}
