package com.cyrotia.audioguide.vtm.mvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.sun.net.httpserver.HttpServer;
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
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.source.OkHttpEngine;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The map's online tiles come from the configured server, not from the address the code names. */
@RunWith(RobolectricTestRunner.class)
public class OpenMapTilesGZIPMvtTileSourceTest {

    @Test
    public void fetchesTileFromConfiguredServerAndDecodesLocalName() throws Exception {
        GeometryFactory factory = new GeometryFactory();
        Geometry lake = factory.createPolygon(new Coordinate[]{new Coordinate(0, 0), new Coordinate(2048, 0),
                new Coordinate(2048, 2048), new Coordinate(0, 0)});
        Map<String, Object> properties = new HashMap<>();
        properties.put("name", "Lake");
        properties.put("name:de", "See");
        lake.setUserData(properties);
        byte[] tile = MvtEncoder.encode(new JtsMvt(new JtsLayer("water", Collections.singletonList(lake))));
        List<String> paths = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, tile.length);
            exchange.getResponseBody().write(tile);
            exchange.close();
        });
        server.start();
        String backend = HttpRequestHelper.backend;
        HttpRequestHelper.backend = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            OpenMapTilesGZIPMvtTileSource source = OpenMapTilesGZIPMvtTileSource.builder().locale("de")
                    .httpFactory(new OkHttpEngine.OkHttpFactory())
                    .url(HttpRequestHelper.route("http://203.0.113.10/pub/map2"))
                    .tilePath("/{Z}/{X}/{Y}.pbf.pict").useGzip(false).build();
            source.open();
            List<MapElement> elements = new ArrayList<>();
            List<QueryResult> results = new ArrayList<>();
            source.getDataSource().query(new MapTile(8, 5, 4), new ITileDataSink() {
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
            assertEquals(Collections.singletonList("/pub/map2/4/8/5.pbf.pict"), paths);
            assertEquals(Collections.singletonList(QueryResult.SUCCESS), results);
            MapElement element = elements.get(0);
            assertEquals("water", element.tags.getValue("layer"));
            assertEquals("See", element.tags.getValue("name"));
            assertTrue(element.isPoly());
        } finally {
            HttpRequestHelper.backend = backend;
            server.stop(0);
        }
    }
}
