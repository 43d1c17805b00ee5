/*
 * Integer axis-aligned box used for R-tree bounds. It can grow to cover another box and can move
 * by a whole offset. Both operations treat the empty box as absent: it neither widens nor moves.
 */
package ru.pellatec.rtree;

/**
 * A box in ints. The empty envelope has maxima below its minima of 0.
 */
public class Envelope {

    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    /**
     * Example: (0, -1, 0, -1) has maxX -1 below minX 0, so isNull is true.
     */
    public Envelope() {
        this(0, -1, 0, -1);
    }

    public Envelope(int minX, int maxX, int minY, int maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    public int getMinX() {
        return minX;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return maxY;
    }

    /**
     * Emptiness is judged on X alone; the Y fields are not consulted.
     */
    public boolean isNull() {
        return maxX < minX;
    }

    public void expandToInclude(Envelope other) {
        if (other.isNull())
            return;

        // Copying rather than taking min/max keeps the empty box's 0 minima out of the result:
        // expanding empty by (-3, 2, 10, 20) gives exactly that box, not (-3, 2, 0, 20).
        if (isNull()) {
            minX = other.minX;
            maxX = other.maxX;
            minY = other.minY;
            maxY = other.maxY;
        } else {
            minX = Math.min(minX, other.minX);
            maxX = Math.max(maxX, other.maxX);
            minY = Math.min(minY, other.minY);
            maxY = Math.max(maxY, other.maxY);
        }
    }

    public void translate(int dx, int dy) {
        // Shifting an empty box is skipped, so its maxima stay below its minima and it stays
        // empty.
        if (isNull())
            return;

        minX += dx;
        maxX += dx;
        minY += dy;
        maxY += dy;
    }
}
