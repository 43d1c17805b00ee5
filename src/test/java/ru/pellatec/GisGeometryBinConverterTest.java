/*
 * Tests geometry conversion by building a Qt file byte by byte and parsing the output by hand. A
 * little-endian buffer is filled by layer, geometry and bytes, which follow QtGeometryReader's
 * format. convert writes the buffer to a file, minus an optional tail, and runs the dispatcher
 * while capturing stdout. The output is read back big-endian with java.io, and record and items
 * walk its records and tree nodes.
 */
package ru.pellatec;

import static org.junit.Assert.assertEquals;

import com.vividsolutions.jts.io.WKBWriter;
import com.vividsolutions.jts.io.WKTReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GisGeometryBinConverterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled in the Qt file's little-endian order; 4096 bytes is room enough for the fixtures
     * here.
     */
    private ByteBuffer qt = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);

    /** Starts a layer of the Qt file. */
    private void layer(long id, int geometryCount) {
        qt.putLong(id).putInt(geometryCount);
    }

    /** Adds a geometry with its metadata as pairs of QtGeometryReader key and value. */
    private void geometry(String wkt, Object... metadata) throws Exception {
        // Arguments come as key-value pairs, so the entry count is half their number.
        qt.putInt(metadata.length / 2);
        for (int i = 0; i < metadata.length; i += 2) {
            qt.putInt((Integer) metadata[i]);
            Object value = metadata[i + 1];
            // The value's Java type picks its encoding: Long for key 1, Integer for key 2, Double
            // for coordinates, angle and size, String as length-prefixed UTF-8, and int[] for the
            // four glyph-envelope bounds.
            if (value instanceof Long)
                qt.putLong((Long) value);
            else if (value instanceof Integer)
                qt.putInt((Integer) value);
            else if (value instanceof Double)
                qt.putDouble((Double) value);
            else if (value instanceof String)
                bytes(((String) value).getBytes("utf-8"));
            else
                for (int bound : (int[]) value)
                    qt.putInt(bound);
        }
        // The geometry is stored as WKB, length-prefixed like the labels.
        bytes(new WKBWriter().write(new WKTReader().read(wkt)));
    }

    private void bytes(byte[] bytes) {
        qt.putInt(bytes.length).put(bytes);
    }

    private String convert(int cut, File output) throws Exception {
        File input = folder.newFile();
        // cut drops that many bytes from the end, imitating a file that stops partway through a
        // geometry.
        Files.write(input.toPath(), Arrays.copyOf(qt.array(), qt.position() - cut));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // stdout is swapped for a buffer so the converter's messages can be asserted; the finally
        // restores it even if the dispatcher throws.
        System.setOut(new PrintStream(printed, true, "utf-8"));
        try {
            Dispatcher.main(new String[] {"convert-geometry", input.getPath(), output.getPath()});
        } finally {
            System.setOut(out);
        }
        return printed.toString("utf-8");
    }

    private void writeLayersOneAndTwo(int layerCount) throws Exception {
        qt.putInt(layerCount);
        layer(1, 1);
        // Keys 1 and 2 give geoobject id 100 and geometry id 7.
        geometry("POLYGON ((1000.5 2000.5, 1010 2000.5, 1010 2010, 1000.5 2010, 1000.5 2000.5))", 1, 100L, 2, 7);
        layer(2, 2);
        // Keys 3, 4 and 5 add the label text and its x and y.
        geometry("MULTILINESTRING ((1001 2001, 1002 2002), (1003 2003, 1004 2004))",
                1, 200L, 2, 8, 3, "Улица", 4, 1005.0, 5, 2005.0);
        // Keys 7, 8 and 9 add the glyph envelope, angle and size.
        geometry("POINT (1021 2021)", 1, 201L, 2, 9, 7, new int[] {1020, 1022, 2020, 2022}, 8, 45.0, 9, 12.0);
    }

    /** Checks a record's ids and returns its payload. */
    private static DataInputStream record(DataInputStream in, long geometryId, long geoobjectId) throws Exception {
        assertEquals(1, in.readByte());
        assertEquals(geometryId, in.readLong());
        assertEquals(1, in.readByte());
        assertEquals(geoobjectId, in.readLong());
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        return new DataInputStream(new ByteArrayInputStream(payload));
    }

    /** Counts the items below a node of the .tree file. */
    private static int items(DataInputStream in) throws Exception {
        // A record opens with a node flag, then four int bounds (16 bytes), then an int that is
        // the child count for a node or the item value for an item.
        short node = in.readShort();
        in.skipBytes(16);
        int count = in.readInt();
        // An item counts 1, and a node sums its children recursively, so the result is the number
        // of leaves.
        int items = node == 1 ? 0 : 1;
        for (int i = 0; node == 1 && i < count; i++)
            items += items(in);
        return items;
    }

    @Test
    public void writesKeptLayersShiftedToTheMinimumCornerWithTheirIndex() throws Exception {
        // Three layers are declared; the third, layer 10, is expected to be skipped.
        writeLayersOneAndTwo(3);
        layer(10, 1);
        geometry("LINESTRING (1500 2500, 1501 2501)", 1, 300L, 2, 10);
        File output = new File(folder.getRoot(), "gis.geometry.bin");

        // Printed corner 1000 2000: the smallest kept coordinates, 1000.5 and 2000.5, are cut down
        // to whole numbers. \r is stripped so the check passes on either line separator.
        assertEquals("Skip layer #10\n1000 2000\n", convert(0, output).replace("\r", ""));

        DataInputStream in = new DataInputStream(new FileInputStream(output));
        // The output opens with two shorts, 1 and 2.
        assertEquals(1, in.readShort());
        assertEquals(2, in.readShort());
        // Layer 1 with one geometry.
        assertEquals(1, in.readInt());
        assertEquals(1, in.readInt());
        DataInputStream polygon = record(in, 7, 100);
        // No label x or y, a default label "$", and no height.
        assertEquals(0, polygon.readByte());
        assertEquals(0, polygon.readByte());
        assertEquals(1, polygon.readByte());
        assertEquals("$", polygon.readUTF());
        assertEquals(0, polygon.readByte());
        // One part, of type POLYGON, with 4 points: the closing point of the 5-point ring is not
        // written.
        assertEquals(1, polygon.readShort());
        assertEquals(2, polygon.readShort()); // GeometryType.POLYGON
        assertEquals(4, polygon.readShort());
        // Each point is shifted by the corner: 1000.5 - 1000 = 0.5 and 2010 - 2000 = 10.
        float[] expected = {0.5f, 0.5f, 10, 0.5f, 10, 10, 0.5f, 10};
        for (float coordinate : expected)
            assertEquals(coordinate, polygon.readFloat(), 0);

        assertEquals(2, in.readInt());
        assertEquals(2, in.readInt());
        DataInputStream lines = record(in, 8, 200);
        assertEquals(1, lines.readByte());
        // The label position is shifted too: 1005 - 1000 = 5 and 2005 - 2000 = 5.
        assertEquals(5, lines.readFloat(), 0);
        assertEquals(1, lines.readByte());
        assertEquals(5, lines.readFloat(), 0);
        assertEquals(1, lines.readByte());
        assertEquals("Улица", lines.readUTF());
        assertEquals(0, lines.readByte());
        // Two parts, one per line of the MULTILINESTRING.
        assertEquals(2, lines.readShort());
        record(in, 9, 201);
        // Layer 10's line is nowhere in the output; the file ends after the point.
        assertEquals(-1, in.read());
        in.close();

        in = new DataInputStream(new FileInputStream(output + ".tree"));
        // An int, 1 and then 2, precedes each kept layer's tree, whose leaf counts match the
        // layers' geometry counts.
        assertEquals(1, in.readInt());
        assertEquals(1, items(in));
        assertEquals(2, in.readInt());
        assertEquals(2, items(in));
        assertEquals(-1, in.read());
        in.close();
    }

    @Test
    public void writesAnEmptyPolygonOfAMultiPolygonWithNoPoints() throws Exception {
        qt.putInt(1);
        layer(1, 1);
        // The empty member is checked to still take up a part, with zero points.
        geometry("MULTIPOLYGON (EMPTY, ((0 0, 4 0, 4 4, 0 0)))", 1, 100L, 2, 7);
        File output = new File(folder.getRoot(), "empty.geometry.bin");

        convert(0, output);

        DataInputStream in = new DataInputStream(new FileInputStream(output));
        // Skips the two header shorts and the layer's id and geometry-count ints.
        in.skipBytes(12);
        DataInputStream polygons = record(in, 7, 100);
        // Byte tally: 1 + 1 for the absent label x and y, 1 + 2 + 1 for a present "$" in UTF, and
        // 1 for the absent height, which makes 7.
        polygons.skipBytes(7); // no label x or y, "$" and no height
        // Two parts: POLYGON with 0 points, then POLYGON with 3, the closed 4-point ring less its
        // closing point.
        assertEquals(2, polygons.readShort());
        assertEquals(2, polygons.readShort());
        assertEquals(0, polygons.readShort());
        assertEquals(2, polygons.readShort());
        assertEquals(3, polygons.readShort());
        in.close();
    }

    @Test
    public void keepsTheGeometriesReadBeforeTheInputEnds() throws Exception {
        writeLayersOneAndTwo(2);
        File output = new File(folder.getRoot(), "cut.geometry.bin");

        // Cutting 5 bytes leaves the point's WKB incomplete, so reading stops inside layer 2's
        // second geometry.
        convert(5, output);

        DataInputStream in = new DataInputStream(new FileInputStream(output));
        assertEquals(1, in.readShort());
        assertEquals(2, in.readShort());
        assertEquals(1, in.readInt());
        assertEquals(1, in.readInt());
        record(in, 7, 100);
        // Layer 2 declares two geometries but is written with a count of 1, only the one read
        // before the end.
        assertEquals(2, in.readInt());
        assertEquals(1, in.readInt());
        record(in, 8, 200);
        assertEquals(-1, in.read());
        in.close();
    }
}
