/*
 * Serializes JTS geometries into the compact part format used by AndroidGeometryWriter. Each
 * simple geometry is a short type tag from GeometryType's ordinal followed by float coordinates. A
 * collection is written as its members one after another, with no header of its own. Doubles are
 * narrowed to float on the way out.
 */
package ru.pellatec.impl;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.IOException;
import java.util.Arrays;

import ru.pellatec.geometry.GeometryType;
import ru.pellatec.tiny.stream.DataOutputStream;

class SmallJTSStreamer {

    public SmallJTSStreamer() {
    }
    
    public void write(Geometry geometry, DataOutputStream dataOutputStream) throws IOException {
        // LineString is tested first, so a LinearRing, being a LineString, is written as a LINE.
        // Multi-geometries reach the GeometryCollection branch, and anything else throws.
        if (geometry instanceof LineString) {
            writeLineString((LineString) geometry, dataOutputStream);
        } else if (geometry instanceof Point) {
            writePoint((Point) geometry, dataOutputStream);
        } else if (geometry instanceof Polygon) {
            writePolygon((Polygon) geometry, dataOutputStream);
        } else if (geometry instanceof GeometryCollection) {
            writeGeometryCollection((GeometryCollection) geometry, dataOutputStream);
        } else
            throw new IllegalArgumentException("Unknown geometry type " + geometry.getClass().getSimpleName());
    }
    
    
    public void writeCoordinates(Coordinate[] coordinates, DataOutputStream dataOutputStream) throws IOException {
        // The count is a short, followed by one x, y float pair per coordinate; for example, 3
        // coordinates give the count 3 and six floats.
        dataOutputStream.writeShort((short) coordinates.length);

        for (Coordinate coordinate : coordinates) {
            dataOutputStream.getOutStream().writeFloat((float) coordinate.x);
            dataOutputStream.getOutStream().writeFloat((float) coordinate.y);
        }
    }

    /**
     * Every coordinate is written, including the repeated closing point when the line is a ring.
     */
    public void writeLineString(LineString lineString, DataOutputStream dataOutputStream) throws IOException {

        dataOutputStream.writeShort((short) GeometryType.LINE.ordinal());
        writeCoordinates(lineString.getCoordinates(), dataOutputStream);
    }

    private void writePoint(Point point, DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeShort((short) GeometryType.POINT.ordinal());
        dataOutputStream.getOutStream().writeFloat((float) point.getX());
        dataOutputStream.getOutStream().writeFloat((float) point.getY());
    }

    private void writePolygon(Polygon polygon, DataOutputStream dataOutputStream) throws IOException {
        // Only the exterior ring is written; interior rings are not part of the output.
        dataOutputStream.writeShort((short) GeometryType.POLYGON.ordinal());
        // the closing point of the exterior ring repeats the first one and is not written; an empty
        // ring writes no points
        writeCoordinates(Arrays.copyOf(polygon.getExteriorRing().getCoordinates(), Math.max(polygon.getExteriorRing().getCoordinates().length-1, 0)), dataOutputStream);
    }

    private void writeGeometryCollection(GeometryCollection geometryCollection, DataOutputStream dataOutputStream) throws IOException {
        // Members go out back to back with no count of their own, so a reader sees them as
        // separate consecutive parts.
        for(int i=0; i<geometryCollection.getNumGeometries(); i++) {
            this.write(geometryCollection.getGeometryN(i), dataOutputStream);
        }
    }
}
