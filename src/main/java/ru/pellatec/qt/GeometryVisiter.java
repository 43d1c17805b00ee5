/*
 * Callback for the geometry file reader: told the layer count once, then given each geometry with
 * its metadata.
 */
package ru.pellatec.qt;

import com.vividsolutions.jts.geom.Geometry;

import java.util.Map;

public interface GeometryVisiter {

    void visitLayerCount(int layersCount);

    /**
     * The metadata is keyed by the constants of QtGeometryReader.
     */
    void visitGeometry(Map<Integer, Object> metadata, Geometry geometry);
}
