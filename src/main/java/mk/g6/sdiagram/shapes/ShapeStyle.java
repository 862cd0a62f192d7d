/*
 * Holds a shape-kind int with power-of-two constants; only isNone reads it, true just when the
 * value is 0.
 */
package mk.g6.sdiagram.shapes;

public class ShapeStyle {
    public static final int NONE = 0;

    public static final int OBJECT = 1;
    public static final int CLASS = 2;
    public static final int MODULE = 4;
    public static final int COMPONENT = 8;

    private int type;

    public ShapeStyle(int type) {
        this.type = type;
    }

    public boolean isNone() {
        return type == NONE;
    }

}
