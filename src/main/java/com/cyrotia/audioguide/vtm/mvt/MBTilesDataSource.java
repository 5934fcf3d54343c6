/*
 * query maps each requested tile to the stored tile it comes from, reads that tile's blob with
 * SQL, and hands it to the vector tile Decoder. Over-zoomed requests share their ancestor through
 * the static tileLoads cache. One lock object per key in tileThreads guards that cache, so
 * concurrent loaders of sibling tiles read the ancestor from the file only once. Every query
 * completes its sink exactly once.
 */
package com.cyrotia.audioguide.vtm.mvt;

import android.database.Cursor;

import org.oscim.android.tiling.source.mbtiles.MBTilesTileDataSource;
import org.oscim.core.Tile;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import logging.Logger;

/**
 * Vector tiles read from a downloaded MBTiles file. A tile deeper than the file's deepest zoom
 * is cut from its ancestor at that zoom (OverzoomDataSink). Rows are stored flipped (TMS) unless
 * the file is marked inverted.
 */
public class MBTilesDataSource extends MBTilesTileDataSource {

    /** Ancestor tiles read for over-zoomed tiles, by "zoom/x/y", kept until a new map opens. */
    public static final Map<String, byte[]> tileLoads = new ConcurrentHashMap<>();
    /** One lock per ancestor tile, so that the loader threads read each from the file once. */
    public static final Map<String, Object> tileThreads = new ConcurrentHashMap<>();

    private final OpenMapTilesGZIPMvtTileSource.Decoder decoder;
    private final boolean inverted;

    public MBTilesDataSource(String fileName, String locale, boolean inverted, boolean useGzip) {
        super(fileName);
        this.decoder = new OpenMapTilesGZIPMvtTileSource.Decoder(locale, useGzip);
        this.inverted = inverted;
    }

    @Override
    public List<String> getSupportedFormats() {
        return Collections.singletonList("pbf");
    }

    @Override
    public void query(MapTile tile, ITileDataSink sink) {
        QueryResult result = QueryResult.TILE_NOT_FOUND;
        try {
            // diff is how many levels the tile lies below the file's deepest zoom. With max zoom
            // 14, tile 16/40000/20000 gives diff 2 and the ancestor 14/10000/5000, because each
            // level up halves x and y.
            int diff = Math.max(0, tile.zoomLevel - getMaxZoom());
            Tile source = diff == 0 ? tile : new Tile(tile.tileX >> diff, tile.tileY >> diff, (byte) (tile.zoomLevel - diff));
            byte[] data = diff == 0 ? read(source) : readAncestor(source);
            // A missing row leaves TILE_NOT_FOUND; any exception, including one thrown while
            // decoding, gives FAILED.
            if (data != null) {
                decoder.decode(tile, diff == 0 ? sink : new OverzoomDataSink(sink, source, tile), new ByteArrayInputStream(data));
                result = QueryResult.SUCCESS;
            }
        } catch (Exception e) {
            Logger.error("MBTilesDataSource", "Exception!!!", e);
            result = QueryResult.FAILED;
        } finally {
            sink.completed(result);
        }
    }

    private byte[] readAncestor(Tile tile) {
        String key = tile.zoomLevel + "/" + tile.tileX + "/" + tile.tileY;
        // computeIfAbsent gives every thread the same lock for a key, so only the first thread
        // reads the file and the rest find the data cached. A missing tile is not cached and is
        // looked up again the next time.
        synchronized (tileThreads.computeIfAbsent(key, k -> new Object())) {
            byte[] data = tileLoads.get(key);
            if (data == null) {
                data = read(tile);
                if (data != null) tileLoads.put(key, data);
            }
            return data;
        }
    }

    private byte[] read(Tile tile) {
        // TMS rows count from the bottom: at zoom 2, tile y 0 is row 3, since (1 << 2) - 1 - 0 =
        // 3.
        int row = inverted ? tile.tileY : (1 << tile.zoomLevel) - 1 - tile.tileY;
        try (Cursor cursor = mDatabase.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[]{String.valueOf(tile.zoomLevel), String.valueOf(tile.tileX), String.valueOf(row)})) {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }

    @Override
    public void dispose() {
        if (mDatabase.isOpen()) mDatabase.close();
    }

    /**
     * Does nothing, so a query already in progress runs to its end.
     */
    @Override
    public void cancel() {
    }
}
