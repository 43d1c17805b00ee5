/*
 * Checks that the empty envelope is left out of both translation and expansion.
 */
package ru.pellatec.rtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnvelopeTest {

    private static String bounds(Envelope envelope) {
        return envelope.getMinX() + " " + envelope.getMaxX() + " " + envelope.getMinY() + " " + envelope.getMaxY();
    }

    @Test
    public void emptyEnvelopeNeitherMovesNorWidensAnother() {
        Envelope empty = new Envelope();
        // Translating the empty box leaves its minima at 0, so it stays empty.
        empty.translate(5, 5);
        assertTrue(empty.isNull());
        assertEquals(0, empty.getMinX());
        assertEquals(0, empty.getMinY());

        Envelope extent = new Envelope();
        // Expanding an empty box takes the other box whole, rather than keeping 0 as a minimum.
        extent.expandToInclude(new Envelope(-3, 2, 10, 20));
        assertEquals("-3 2 10 20", bounds(extent));
        // Expanding by an empty box changes nothing.
        extent.expandToInclude(empty);
        assertEquals("-3 2 10 20", bounds(extent));
        // min(-3, 0) = -3, max(2, 7) = 7, and Y stays 10..20 because 15 lies inside it.
        extent.expandToInclude(new Envelope(0, 7, 15, 15));
        assertEquals("-3 7 10 20", bounds(extent));
    }
}
