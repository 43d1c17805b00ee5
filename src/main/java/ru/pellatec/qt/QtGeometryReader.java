/*
 * Streams the Qt geometry file into a GeometryVisiter in one pass, so nothing but the current
 * geometry is held in memory. convert reads the layer count and reports it first. It then walks
 * layers and geometries in file order and builds a fresh metadata map for each geometry. readValue
 * picks each value's width and type from its key, and readBytes reads the length-prefixed blocks
 * used for both labels and WKB. The stream is closed on every exit, including a truncated file or
 * a failing visitor.
 */
package ru.pellatec.qt;

import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.pellatec.rtree.Envelope;
import ru.pellatec.tiny.stream.DataInputStream;

/**
 * Reads the Qt program's little-endian geometry file: an int layer count; per layer a long id and
 * an int geometry count; per geometry an int count of metadata entries, each an int key and its
 * value, then an int byte count and the geometry as WKB.
 */
public class QtGeometryReader {

    /**
     * Metadata keys as found in the file; LAYER_ID_LONG is never read from the file, it is added
     * by convert from the enclosing layer.
     */
    public static final int LAYER_ID_LONG = 0;
    public static final int GEOOBJECT_ID_LONG = 1;
    public static final int GEOMETRY_ID_INT = 2;
    public static final int LABEL_STRING = 3;
    public static final int LABEL_X_DOUBLE = 4;
    public static final int LABEL_Y_DOUBLE = 5;
    public static final int GEOMETRY_HEIGHT_DOUBLE = 6;
    public static final int GLYPH_ENVELOPE = 7;
    public static final int GLYPH_ANGLE = 8;
    public static final int GLYPH_SIZE = 9;

    public static void convert(File file, GeometryVisiter visiter) throws IOException {
        // true makes every rawRead reverse the big-endian result of java.io, matching the file's
        // little-endian order.
        DataInputStream in = new DataInputStream(new FileInputStream(file), true);
        WKBReader wkbReader = new WKBReader();

        try {
            int layerCount = in.rawReadInt();
            visiter.visitLayerCount(layerCount);

            for (; layerCount > 0; layerCount--) {
                Long layerId = in.rawReadLong();

                for (int geometryCount = in.rawReadInt(); geometryCount > 0; geometryCount--) {
                    Map<Integer, Object> metadata = new HashMap<Integer, Object>();
                    // The layer id goes in first; a geometry entry with key 0 cannot replace it,
                    // because readValue rejects key 0.
                    metadata.put(LAYER_ID_LONG, layerId);

                    for (int entryCount = in.rawReadInt(); entryCount > 0; entryCount--) {
                        int key = in.rawReadInt();
                        metadata.put(key, readValue(key, in));
                    }

                    try {
                        // The WKB reader is shared across geometries, so each call parses only the
                        // bytes just read.
                        visiter.visitGeometry(metadata, wkbReader.read(readBytes(in)));
                    } catch (ParseException e) {
                        throw new IOException("Bad WKB in layer #" + layerId, e);
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    private static Object readValue(int key, DataInputStream in) throws IOException {
        switch (key) {
            case GEOOBJECT_ID_LONG:
                return in.rawReadLong();
            case GEOMETRY_ID_INT:
                // Widened so both id keys hold a Long, letting consumers cast either the same way.
                return (long) in.rawReadInt();
            case LABEL_X_DOUBLE:
            case LABEL_Y_DOUBLE:
            case GEOMETRY_HEIGHT_DOUBLE:
            case GLYPH_ANGLE:
            case GLYPH_SIZE:
                return in.rawReadDouble();
            case LABEL_STRING:
                // Length-prefixed UTF-8, read with the same int-count framing as the WKB.
                return new String(readBytes(in), "utf-8");
            case GLYPH_ENVELOPE:
                // Java evaluates arguments left to right, so the four ints are taken in file order
                // as minX, maxX, minY, maxY.
                return new Envelope(in.rawReadInt(), in.rawReadInt(), in.rawReadInt(), in.rawReadInt());
            default:
                // Any other key aborts the whole read, because the value's width is unknown and
                // the following bytes could not be framed.
                throw new IOException("Unknown metadata key " + key);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.rawReadInt()];
        in.readFully(bytes);
        return bytes;
    }
}
