/*
 * Records one end of a UMLLine: which end it is and an integer position. update moves that end of
 * the line and stores the new position, and getOtherObject returns the object at the opposite end.
 */
package mk.g6.sdiagram.uml;

import android.graphics.PointF;

public class UMLLink {
    private UMLLine line;
    private int position;
    private boolean isFirst;
    public UMLLink(UMLLine line, int position, boolean isFirst) {
        this.line = line;
        this.position = position;
        this.isFirst = isFirst;
    }

    public int getPosition() {
        return this.position;
    }
    public void update(PointF point, int position) {
        this.line.setPoint(point, this.isFirst);
        this.position = position;
    }

    public UMLBaseObject getOtherObject() {
        return this.line.getObject(!this.isFirst);
    }

    public UMLLine getLine() {
        return this.line;
    }

}
