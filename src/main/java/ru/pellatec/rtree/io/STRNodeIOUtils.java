/*
 * Serialises a built JTS STR tree depth first through the byte-order-aware DataOutputStream. Each
 * node or item is written as a one-record header followed by its payload. Nodes recurse into their
 * children in list order, so a reader can rebuild the tree from the stream alone.
 */
package ru.pellatec.rtree.io;

import com.vividsolutions.jts.index.strtree.AbstractNode;
import com.vividsolutions.jts.index.strtree.Boundable;
import com.vividsolutions.jts.index.strtree.ItemBoundable;

import java.io.IOException;
import java.util.List;

import ru.pellatec.rtree.Envelope;
import ru.pellatec.tiny.stream.DataOutputStream;

public class STRNodeIOUtils {

    /**
     * Depth first: a short, 1 for a node and 0 for an item; the bounds as ints minX, maxX, minY,
     * maxY; then a node's child count and children, or an item's value as an int.
     */
    public static void writeBoundable(Boundable boundable, DataOutputStream out) throws IOException {
        // Anything that is not an AbstractNode is treated as an item and must be an ItemBoundable.
        boolean node = boundable instanceof AbstractNode;
        out.writeShort((short) (node ? 1 : 0));

        // A node without children has no bounds and is written with those of the empty envelope.
        com.vividsolutions.jts.geom.Envelope bounds = (com.vividsolutions.jts.geom.Envelope) boundable.getBounds();
        // The (int) casts truncate toward zero, so a bound of 1000.5 is written as 1000 and -0.5
        // as 0.
        Envelope envelope = bounds == null ? new Envelope() : new Envelope((int) bounds.getMinX(),
                (int) bounds.getMaxX(), (int) bounds.getMinY(), (int) bounds.getMaxY());
        out.writeInt(envelope.getMinX());
        out.writeInt(envelope.getMaxX());
        out.writeInt(envelope.getMinY());
        out.writeInt(envelope.getMaxY());

        if (node) {
            List<?> children = ((AbstractNode) boundable).getChildBoundables();
            // The count precedes the children so a reader knows how many records belong to this
            // node.
            out.writeInt(children.size());
            for (Object child : children) {
                writeBoundable((Boundable) child, out);
            }
        } else {
            // Item values must be Integers, which makes the item record the same size as the count
            // that a node writes in this position.
            out.writeInt((Integer) ((ItemBoundable) boundable).getItem());
        }
    }
}
