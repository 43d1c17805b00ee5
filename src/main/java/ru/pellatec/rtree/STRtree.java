/*
 * Lets callers insert items into JTS's STR-packed tree with integer envelopes instead of JTS ones.
 */
package ru.pellatec.rtree;

/**
 * JTS's STR-packed R-tree, filled with integer envelopes.
 */
public class STRtree extends com.vividsolutions.jts.index.strtree.STRtree {

    private static final long serialVersionUID = 1L;

    public void insert(Envelope envelope, Object item) {
        // The JTS constructor takes x1, x2, y1, y2, so the order minX, maxX, minY, maxY here
        // matches it.
        insert(new com.vividsolutions.jts.geom.Envelope(envelope.getMinX(), envelope.getMaxX(),
                envelope.getMinY(), envelope.getMaxY()), item);
    }
}
