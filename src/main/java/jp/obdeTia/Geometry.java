/*
 * Two float hit tests: one inclusive against a box given by two corners in any order, one
 * exclusive against an origin-and-size rectangle.
 */
package jp.obdeTia;

public class Geometry {
    /**
     * Inclusive on every edge; e.g. corners (10,0) and (0,5) accept the point (10,5).
     */
    public boolean isWithinBounds(float x, float y, float px, float py, float rx, float ry) {
        if (px >= rx) {
            if (x < rx || px < x) {
                return false;
            }
        } else if (x < px || rx < x) {
            return false;
        }
        if (py >= ry) {
            if (y < ry || py < y) {
                return false;
            }
        } else if (y < py || ry < y) {
            return false;
        }
        return true;
    }

    public boolean isPointInRect(float px, float py, float sx, float sy, float width, float height) {
        return sx < px && px < sx + width && sy < py && py < sy + height;
    }
}
