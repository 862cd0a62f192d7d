/*
 * Callbacks for dropping the chosen shape at x, y and for touching the shape list.
 */
package mk.g6.sdiagram.adapter;

import mk.g6.sdiagram.model.Shape;

public interface OnShapeDropListener {
        void onShapeDrop(Shape shapeSelected, float x, float y);
        void onShapeListTouch();
}
