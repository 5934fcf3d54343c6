package com.cyrotia.audioguide.vtm.mvt;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.wdtinc.mapbox_vector_tile.adapt.jts.MvtEncoder;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsLayer;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsMvt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.oscim.core.MapElement;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Offline tiles: rows stored flipped (TMS) unless inverted, deeper zooms cut from the deepest one. */
@RunWith(RobolectricTestRunner.class)
public class MBTiles4TileSourceTest {

    @Test
    public void readsFlippedRowsAndCutsOverzoomedTilesFromTheDeepest() throws Exception {
        File file = File.createTempFile("city", ".mbtiles");
        file.delete();
        Geometry street = new GeometryFactory().createLineString(new Coordinate[]{new Coordinate(0, 0), new Coordinate(4096, 4096)});
        street.setUserData(Collections.singletonMap("class", "primary"));
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            db.execSQL("INSERT INTO metadata VALUES ('format', 'pbf'), ('minzoom', '0'), ('maxzoom', '14')");
            ContentValues tile = new ContentValues();
            tile.put("zoom_level", 14);
            tile.put("tile_column", 9000);
            tile.put("tile_row", (1 << 14) - 1 - 5000);
            tile.put("tile_data", MvtEncoder.encode(new JtsMvt(new JtsLayer("transportation", Collections.singletonList(street)))));
            db.insert("tiles", null, tile);
        }
        ITileDataSource flipped = MBTiles4TileSource.builder().fileName(file.getPath()).defaultOverzoom(2).build().getDataSource();
        assertEquals(QueryResult.SUCCESS, query(flipped, new MapTile(9000, 5000, 14), new ArrayList<>()));
        List<MapElement> elements = new ArrayList<>();
        assertEquals(QueryResult.SUCCESS, query(flipped, new MapTile(18001, 10001, 15), elements));
        assertEquals("transportation", elements.get(0).tags.getValue("layer"));
        ITileDataSource inverted = MBTiles4TileSource.builder().fileName(file.getPath()).inverted(true).build().getDataSource();
        assertEquals(QueryResult.TILE_NOT_FOUND, query(inverted, new MapTile(9000, 5000, 14), new ArrayList<>()));
    }

    private static QueryResult query(ITileDataSource source, MapTile tile, List<MapElement> elements) {
        List<QueryResult> results = new ArrayList<>();
        source.query(tile, new ITileDataSink() {
            @Override
            public void process(MapElement element) {
                elements.add(element);
            }

            @Override
            public void setTileImage(org.oscim.backend.canvas.Bitmap bitmap) {
            }

            @Override
            public void completed(QueryResult result) {
                results.add(result);
            }
        });
        return results.get(0);
    }
}
