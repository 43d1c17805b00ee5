/*
 * Collects the geometries passed to visitGeometry, grouped by layer id, while growing an integer
 * envelope around every kept geometry. flush must follow all visits. It moves every geometry so
 * the extent's minimum corner becomes the origin, then discards layers outside the accepted set.
 * It writes version, layers and length-prefixed geometry records to the file, then each layer's
 * STR tree root to the same path with ".tree" appended. Geometries are shifted in place, so a
 * second flush would shift them again.
 */
package ru.pellatec.impl;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.Point;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pellatec.qt.GeometryVisiter;
import ru.pellatec.qt.QtGeometryReader;
import ru.pellatec.rtree.Envelope;
import ru.pellatec.rtree.STRtree;
import ru.pellatec.rtree.io.STRNodeIOUtils;
import ru.pellatec.tiny.stream.DataOutputStream;

/**
 * для записи и построения индекса
 */
public class AndroidGeometryWriter implements GeometryVisiter {

    private short VERSION = 1;

    private File file;

    /**
     * Maps a layer id to its geometries. A layer is created on its first visited geometry even if
     * that geometry is then rejected, so a kept layer can hold no geometries and is still written
     * with a count of 0.
     */
    private Map<Long, IndexedLayer> map;
    
    /**
     * Holds the layer ids that flush keeps; all other layers are removed from map there, after the
     * shift.
     */
    private Set<Long> acceptableLayers;

    /**
     * Union of the integer envelopes of all kept geometries in every layer, including layers that
     * flush later discards; it starts empty.
     */
    private Envelope fullExtent;

    public AndroidGeometryWriter(File file) {
        this.file = file;

        this.map = new HashMap<Long, IndexedLayer>();

        acceptableLayers = new HashSet<Long>();
        fullExtent = new Envelope();
        
        acceptableLayers.add(1L);
        acceptableLayers.add(2L);
        acceptableLayers.add(46L);
        acceptableLayers.add(3L);
        acceptableLayers.add(4L);
        acceptableLayers.add(5L);
        acceptableLayers.add(6L);
        acceptableLayers.add(7L);
        acceptableLayers.add(8L);
        acceptableLayers.add(9L);
        acceptableLayers.add(14L);
        acceptableLayers.add(65538L);
        acceptableLayers.add(13L);
        acceptableLayers.add(16L);
        acceptableLayers.add(15L);
        acceptableLayers.add(17L);
        acceptableLayers.add(18L);
        acceptableLayers.add(19L);
        acceptableLayers.add(20L);
        acceptableLayers.add(21L);
        acceptableLayers.add(22L);
        acceptableLayers.add(23L);
        acceptableLayers.add(24L);
        acceptableLayers.add(25L);
        acceptableLayers.add(26L);
        acceptableLayers.add(27L);
        acceptableLayers.add(28L);
        acceptableLayers.add(29L);        
        acceptableLayers.add(300L);
        acceptableLayers.add(320L);
        acceptableLayers.add(39L);
        acceptableLayers.add(331L);
        acceptableLayers.add(29L);
        acceptableLayers.add(30L);
        acceptableLayers.add(32L);
        acceptableLayers.add(33L);
        acceptableLayers.add(34L);
        acceptableLayers.add(35L);
        acceptableLayers.add(36L);
        acceptableLayers.add(41L);
        acceptableLayers.add(42L);
        acceptableLayers.add(43L);
        acceptableLayers.add(44L);
        acceptableLayers.add(45L);        
    }

    public void flush() throws IOException {
        // Subtracting the minimum corner moves everything toward the origin: with min X 1000, a
        // coordinate at 1003.5 is written as 3.5.
        for(IndexedLayer layer : map.values()) {
            for(AndroidGeometry geometry : layer.geometries) {
                geometry.shift(-fullExtent.getMinX(), -fullExtent.getMinY());
            }
        }

        Set<Integer> writedLayerSet = new HashSet<Integer>();
        SmallJTSStreamer smallJTSStreamer = new SmallJTSStreamer();
        DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(this.file), false);

        // Keys are copied so that removing entries inside the loop does not throw
        // ConcurrentModificationException.
        Set<Long> keySet = new HashSet<Long>(map.keySet());
        for(Long layerId : keySet) {
            if (!acceptableLayers.contains(layerId)) {
                System.out.println("Skip layer #" + layerId);
                map.remove(layerId);
            }
        }
        
        // The layout is a short version and a short layer count. Per layer come an int id and an
        // int geometry count; per geometry, two long ids, an int byte length and that many bytes
        // of record.
        outputStream.writeShort(VERSION);
        outputStream.writeShort(((short)map.size()));
        for (Long layerId : map.keySet()) {
            // Ids are written as ints, so two Long ids with the same low 32 bits, such as 1 and
            // 4294967297, would collide; this check stops before the same int is written twice.
            if (writedLayerSet.contains(layerId.intValue()))
                throw new IllegalStateException("Double layer write, id#" + layerId.intValue());
            writedLayerSet.add(layerId.intValue());

            outputStream.writeInt(layerId.intValue());
            IndexedLayer layer = map.get(layerId);
            List<AndroidGeometry> geometries = layer.geometries;

            outputStream.writeInt(geometries.size());
            for (AndroidGeometry geometry : geometries) {
                outputStream.writeLong(geometry.geometryId);
                outputStream.writeLong(geometry.geoobjectId);
                // Each record is built in memory first because its byte length has to be written
                // before it.
                ByteArrayOutputStream geometryArray = new ByteArrayOutputStream();
                DataOutputStream geometryStream = new DataOutputStream(geometryArray, false);
                // A record holds label X, label Y, label string and height, then a short part
                // count and the parts themselves.
                geometryStream.writeFloat(geometry.labelX);
                geometryStream.writeFloat(geometry.labelY);
                geometryStream.writeUTF(geometry.labelString);
                geometryStream.writeFloat(geometry.height);
                
                // visitGeometry keeps only geometries with parts, so this fails only when the
                // short cast wraps, for example 32768 parts becoming -32768.
                short count = ((short)geometry.geometries.size());
                if (count <= 0)
                    throw new IllegalArgumentException("Count < 0 real size: " + geometry.geometries.size());
                
                geometryStream.writeShort(((short)geometry.geometries.size()));
                for (Geometry g : geometry.geometries) {
                    smallJTSStreamer.write(g, geometryStream);
                }

                int spatialDataSize = geometryArray.size();
                if (spatialDataSize < 0)
                    throw new IllegalArgumentException("Spatial data size < 0, array size " + geometryArray.size());
                
                outputStream.getOutStream().writeInt(geometryArray.size());
                outputStream.getOutStream().write(geometryArray.toByteArray());
            }
        }

        outputStream.close();
        
        // The second file holds, per remaining layer, an int id followed by the serialized root of
        // that layer's STR tree.
        outputStream = new DataOutputStream(new FileOutputStream(this.file + ".tree"), false);
        for(Long layerId : map.keySet()) {
            outputStream.writeInt(layerId.intValue());
            // getIndex stores each geometry under its position in the layer list, which is the
            // order in which the main file lists them, so index entries point at records by
            // position.
            STRtree index = map.get(layerId).getIndex();
            
            STRNodeIOUtils.writeBoundable(index.getRoot(), outputStream);
        }
        outputStream.close();
    }

    @Override
    public void visitGeometry(Map<Integer, Object> metadata, Geometry geometry) {
        // A missing layer id gives a null key, which the accepted set does not contain, so such
        // geometries are dropped at flush.
        Long layerId = (Long) metadata.get(QtGeometryReader.LAYER_ID_LONG);

        IndexedLayer layer = map.get(layerId);

        if (layer == null) {
            layer = new IndexedLayer();
            map.put(layerId, layer);
        }

        AndroidGeometry androidGeometry = new AndroidGeometry(metadata, geometry);
        // Non-glyph points flatten to no parts and are dropped here without widening the extent.
        if (androidGeometry.geometries.size() > 0 && !androidGeometry.envelope.isNull()) {
            fullExtent.expandToInclude(androidGeometry.envelope);

            layer.add(androidGeometry);
        }
    }

    @Override
    public void visitLayerCount(int layersCount) {
    }

    /**
     * One output record: the flattened parts or the glyph point, the ids and label values taken
     * from metadata, and the envelope used for the extent and the index.
     */
    private static class AndroidGeometry {
        public Long geometryId;
        public Long geoobjectId;
        public List<Geometry> geometries = new ArrayList<Geometry>();
        public String labelString;
        public Float labelX;
        public Float labelY;
        public Float height;
        private Envelope envelope;
        private boolean glyph;

        public AndroidGeometry(Map<Integer, Object> metadata, Geometry geometry) {
            // Any one of the three glyph keys marks a glyph, which must be a single point whose
            // envelope comes from metadata rather than from the geometry.
            glyph = metadata.containsKey(QtGeometryReader.GLYPH_ENVELOPE) ||
                    metadata.containsKey(QtGeometryReader.GLYPH_ANGLE) ||
                    metadata.containsKey(QtGeometryReader.GLYPH_SIZE);
            
            if (glyph) {
                if (!(geometry instanceof Point))
                    throw new IllegalArgumentException("For glyph geometry must be a point");
                geometries.add(geometry);
                
                envelope = (Envelope)metadata.get(QtGeometryReader.GLYPH_ENVELOPE);
            } else {
             // Добавляем сами геометрии
                flat(geometry, geometries);
    
                com.vividsolutions.jts.geom.Envelope envelopeInternal = geometry.getEnvelopeInternal();
                // Minima round down and maxima up (-3.7 becomes -4, 3.2 becomes 4), so the integer
                // envelope covers the whole geometry, including points that flat discards.
                envelope = new Envelope((int) Math.floor(envelopeInternal.getMinX()), (int) Math.ceil(envelopeInternal.getMaxX()),
                        (int) Math.floor(envelopeInternal.getMinY()), (int) Math.ceil(envelopeInternal.getMaxY()));
            }

            labelString = extractLabelString(metadata);
            geoobjectId = (Long) metadata.get(QtGeometryReader.GEOOBJECT_ID_LONG);
            
            // Glyphs reuse the label X and Y fields for angle and size; other geometries keep
            // their label coordinates, or null when these are absent.
            if (glyph)
                labelX = new Float((Double) metadata.get(QtGeometryReader.GLYPH_ANGLE));
            else
                labelX = metadata.get(QtGeometryReader.LABEL_X_DOUBLE) == null ? null : new Float((Double) metadata.get(QtGeometryReader.LABEL_X_DOUBLE));
            
            if (glyph)
                labelY = new Float((Double)metadata.get(QtGeometryReader.GLYPH_SIZE));
            else
                labelY = metadata.get(QtGeometryReader.LABEL_Y_DOUBLE) == null ? null : new Float((Double)metadata.get(QtGeometryReader.LABEL_Y_DOUBLE));
            
            geometryId = (Long) metadata.get(QtGeometryReader.GEOMETRY_ID_INT);
            height = metadata.get(QtGeometryReader.GEOMETRY_HEIGHT_DOUBLE) == null ? null : new Float((Double)metadata.get(QtGeometryReader.GEOMETRY_HEIGHT_DOUBLE));
        }

        public void shift(final int shiftX, final int shiftY) {
            if (envelope != null)
                envelope.translate(shiftX, shiftY);

            // Label values are shifted only for non-glyphs, because for glyphs they hold angle and
            // size, not coordinates.
            if (!glyph) {
                if (labelX != null)
                    labelX = labelX + shiftX;
                if (labelY != null)
                    labelY = labelY + shiftY;
            }
            
            for (Geometry geometry : geometries) {
                // Coordinates are changed in place, and geometryChanged makes JTS drop its cached
                // envelope for the moved geometry.
                geometry.apply(new CoordinateFilter() {
                    @Override
                    public void filter(Coordinate coord) {
                        coord.x += shiftX;
                        coord.y += shiftY;
                    }
                });
                geometry.geometryChanged();
            }
        }

        /**
         * Расплющиваем комплексные геометрии
         *
         * @param geometry
         * @param geometries куда складываем лучи
         */
        private void flat(Geometry geometry, List<Geometry> geometries) {
            // точки нам не нужны
            if (geometry instanceof Point) {
                return;
            }

            // Recurses into nested collections so only simple parts remain: a MultiPolygon of two
            // polygons yields two entries, and a collection holding a point and a line yields only
            // the line.
            if (geometry instanceof GeometryCollection) {
                int numGeometries = geometry.getNumGeometries();
                for (int i = 0; i < numGeometries; i++) {
                    flat(geometry.getGeometryN(i), geometries);
                }
            } else {
                geometries.add(geometry);
            }
        }

        private String extractLabelString(Map<Integer, Object> metadata) {
            String labelString = (String) metadata.get(QtGeometryReader.LABEL_STRING);
            // A missing label is written as "$".
            if (labelString == null)
                labelString = "$";

            return labelString;
        }
    }

    /**
     * Holds the geometries of one layer, plus the STR tree built over their envelopes when
     * requested.
     */
    protected static class IndexedLayer {
        private STRtree index = new STRtree();
        public List<AndroidGeometry> geometries = new ArrayList<AndroidGeometry>();

        public void add(AndroidGeometry geometry) {
            geometries.add(geometry);
        }

        /**
         * Each call inserts every geometry again into the same tree field before building it, with
         * the list index as the entry value.
         */
        public STRtree getIndex() {
            for (int i = 0; i < geometries.size(); i++) {
                AndroidGeometry geometry = geometries.get(i);
                index.insert(geometry.envelope, i);
            }
            index.build();

            return index;
        }
    }

    protected Map<Long, IndexedLayer> getMap() {
        return map;
    }

    /**
     * Returns the live extent; flush does not change it, so afterwards it still holds the offset
     * that was subtracted.
     */
    public Envelope getFullExtent() {
        return this.fullExtent;
    }
}
