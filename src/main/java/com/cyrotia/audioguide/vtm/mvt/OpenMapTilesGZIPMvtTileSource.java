/*
 * The Builder fixes the URL path as /{Z}/{X}/{Y}.pbf and passes no base URL to UrlTileSource, so
 * the server address must come through the inherited builder methods. getDataSource creates a new
 * UrlTileDataSource with a new Decoder on every call; MBTilesDataSource uses the same Decoder for
 * stored tiles. decode reads every layer of the tile and turns each geometry into one MapElement
 * with its tags. It scales coordinates from the layer's extent to Tile.SIZE and sends every
 * element to the sink.
 */
package com.cyrotia.audioguide.vtm.mvt;

import com.wdtinc.mapbox_vector_tile.adapt.jts.MvtReader;
import com.wdtinc.mapbox_vector_tile.adapt.jts.TagKeyValueMapConverter;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsLayer;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.oscim.core.MapElement;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.source.ITileDecoder;
import org.oscim.tiling.source.UrlTileDataSource;
import org.oscim.tiling.source.UrlTileSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Vector tiles (Mapbox Vector Tile, OpenMapTiles schema) fetched from a tile server, gzipped or
 * not. Each feature becomes a map element tagged with its layer's name under "layer" and its
 * properties; the name in the chosen language, where the tile has one, is used as "name".
 */
public class OpenMapTilesGZIPMvtTileSource extends UrlTileSource {

    private final String locale;
    private final boolean useGzip;

    public static class Builder extends UrlTileSource.Builder<Builder> {
        private String locale = "";
        private boolean useGzip;

        public Builder() {
            super(null, "/{Z}/{X}/{Y}.pbf");
        }

        public Builder locale(String locale) {
            this.locale = locale;
            return this;
        }

        public Builder useGzip(boolean useGzip) {
            this.useGzip = useGzip;
            return this;
        }

        @Override
        public OpenMapTilesGZIPMvtTileSource build() {
            return new OpenMapTilesGZIPMvtTileSource(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public OpenMapTilesGZIPMvtTileSource(Builder builder) {
        super(builder);
        locale = builder.locale;
        useGzip = builder.useGzip;
    }

    @Override
    public ITileDataSource getDataSource() {
        return new UrlTileDataSource(this, new Decoder(locale, useGzip), getHttpEngine());
    }

    /** Decodes one vector tile into map elements in the tile's pixel coordinates. */
    public static class Decoder implements ITileDecoder {

        private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();
        private final String locale;
        private final boolean gzip;

        public Decoder(String locale, boolean gzip) {
            this.locale = locale;
            this.gzip = gzip;
        }

        @Override
        public boolean decode(Tile tile, ITileDataSink sink, InputStream is) throws IOException {
            // The gzip flag must match how the tiles are stored, because without it the stream is
            // passed to MvtReader unchanged.
            InputStream in = gzip ? new GZIPInputStream(is) : is;
            for (JtsLayer layer : MvtReader.loadMvt(in, GEOMETRY_FACTORY, new TagKeyValueMapConverter()).getLayers()) {
                // For example, a layer extent of 4096 with Tile.SIZE 512 gives a scale of 0.125,
                // so 4096 maps to the tile's edge at 512 and 2048 maps to its middle.
                float scale = (float) Tile.SIZE / layer.getExtent();
                for (Geometry geometry : layer.getGeometries()) {
                    MapElement element = new MapElement();
                    element.tags.add(new Tag("layer", layer.getName()));
                    // TagKeyValueMapConverter leaves each geometry's properties as a Map in its
                    // user data.
                    Map<?, ?> properties = (Map<?, ?>) geometry.getUserData();
                    // "name:<locale>" wins over "name_<locale>". With locale de and properties
                    // name=A and name:de=B, the name tag becomes B, and the name:de tag stays B.
                    Object localName = properties.containsKey("name:" + locale) ? properties.get("name:" + locale) : properties.get("name_" + locale);
                    for (Map.Entry<?, ?> property : properties.entrySet()) {
                        String key = String.valueOf(property.getKey());
                        Object value = localName != null && key.equals("name") ? localName : property.getValue();
                        // Every value becomes a string through String.valueOf, so the number 3
                        // becomes "3".
                        element.tags.add(new Tag(key, String.valueOf(value)));
                    }
                    // The parts of a multi-geometry all go into the same element, each one
                    // starting its own polygon, line or point set.
                    for (int i = 0; i < geometry.getNumGeometries(); i++) {
                        add(element, geometry.getGeometryN(i), scale);
                    }
                    sink.process(element);
                }
            }
            return true;
        }

        private static void add(MapElement element, Geometry part, float scale) {
            // JTS rings are closed, so each ring's first point is added again at its end.
            if (part instanceof Polygon) {
                Polygon polygon = (Polygon) part;
                element.startPolygon();
                addCoordinates(element, polygon.getExteriorRing().getCoordinates(), scale);
                for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                    // Each interior ring becomes a hole of the polygon just started.
                    element.startHole();
                    addCoordinates(element, polygon.getInteriorRingN(i).getCoordinates(), scale);
                }
            } else if (part instanceof LineString) {
                element.startLine();
                addCoordinates(element, part.getCoordinates(), scale);
            } else {
                // Points, and any other part that is not a polygon or a line, become point sets.
                element.startPoints();
                addCoordinates(element, part.getCoordinates(), scale);
            }
        }

        private static void addCoordinates(MapElement element, Coordinate[] coordinates, float scale) {
            for (Coordinate coordinate : coordinates) {
                element.addPoint((float) coordinate.x * scale, (float) coordinate.y * scale);
            }
        }
    }
}
