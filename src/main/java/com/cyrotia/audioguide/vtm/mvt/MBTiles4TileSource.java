/*
 * The Builder gathers the file name and the decoding options, and build opens an MBTilesDataSource
 * on that file. build then raises the source's deepest zoom above the file's own by
 * defaultOverzoom. Without defaultOverzoom, the map stops at the file's deepest zoom.
 */
package com.cyrotia.audioguide.vtm.mvt;

import org.oscim.android.tiling.source.mbtiles.MBTilesTileSource;

/** The map's offline tiles: an MBTiles file of OpenMapTiles vector tiles (MBTilesDataSource). */
public class MBTiles4TileSource extends MBTilesTileSource {

    public static class Builder {
        private String locale = "";
        private String fileName;
        private boolean inverted;
        private boolean useGzip;
        private int defaultOverzoom;

        public Builder locale(String locale) {
            this.locale = locale;
            return this;
        }

        /**
         * fileName must be set before build, because it names the file that the data source opens.
         */
        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder inverted(boolean inverted) {
            this.inverted = inverted;
            return this;
        }

        public Builder useGZIP(boolean useGzip) {
            this.useGzip = useGzip;
            return this;
        }

        /** How many levels past the file's deepest zoom the map still shows (cut from that zoom). */
        public Builder defaultOverzoom(int defaultOverzoom) {
            this.defaultOverzoom = defaultOverzoom;
            return this;
        }

        public MBTiles4TileSource build() {
            MBTiles4TileSource source = new MBTiles4TileSource(new MBTilesDataSource(fileName, locale, inverted, useGzip));
            // For example, a file that reaches zoom 14, with defaultOverzoom 4, lets the map zoom
            // to 18; MBTilesDataSource cuts levels 15 to 18 from zoom-14 tiles.
            source.mZoomMax = source.getDataSource().getMaxZoom() + defaultOverzoom;
            return source;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public MBTiles4TileSource(MBTilesDataSource dataSource) {
        super(dataSource);
    }
}
