/*
 * Wraps another tile data sink so that elements loaded for tile t1 can fill its descendant t2.
 * Each element is cut to t2's area, enlarged by 2^(zoom difference), shifted into t2's pixel frame
 * and then forwarded. Completion and tile images pass straight through.
 */
package com.cyrotia.audioguide.vtm.mvt;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.MapElement;
import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;
import org.oscim.utils.geom.TileClipper;
import org.oscim.utils.geom.TileSeparator;

public class OverzoomDataSink implements ITileDataSink {
    private final ITileDataSink sink;
    private final TileClipper clipper;
    private final TileSeparator separator;
    private final float scale;
    private final float dx;
    private final float dy;

    public OverzoomDataSink(ITileDataSink sink, Tile t1, Tile t2) {
        this.sink = sink;
        int zoomLevelDiff = t2.zoomLevel - t1.zoomLevel;
        // dx and dy are t2's pixel offset inside t1 at t2's scale. Example: t1 at zoom 14 with
        // x=10 and t2 at zoom 16 with x=41 give 10<<2=40, dx = Tile.SIZE * 1 and scale 4.
        this.dx = Tile.SIZE * (t2.tileX - (t1.tileX << zoomLevelDiff));
        this.dy = Tile.SIZE * (t2.tileY - (t1.tileY << zoomLevelDiff));
        this.scale = 1 << zoomLevelDiff;
        // The clip box is padded by 32 density-scaled pixels, so geometry just outside the tile
        // still reaches it.
        float buf = CanvasAdapter.getScale() * 32.0F;
        this.clipper = new TileClipper((this.dx - buf) / this.scale, (this.dy - buf) / this.scale, ((float)Tile.SIZE + this.dx + buf) / this.scale, ((float)Tile.SIZE + this.dy + buf) / this.scale);
        this.separator = new TileSeparator(this.dx / this.scale, this.dy / this.scale, ((float)Tile.SIZE + this.dx) / this.scale, ((float)Tile.SIZE + this.dy) / this.scale);
    }

    @Override
    public void process(MapElement element) {
        // Buildings and building parts go through the separator with the unpadded box; everything
        // else is clipped. Any element rejected by either is dropped.
        if (!element.isBuilding() && !element.isBuildingPart()) {
            if (!this.clipper.clip(element)) {
                return;
            }
        } else if (!this.separator.separate(element)) {
            return;
        }

        // Scaling comes before translating because dx and dy are measured at t2's scale.
        element.scale(this.scale, this.scale);
        element.translate(-this.dx, -this.dy);
        this.sink.process(element);
    }

    @Override
    public void completed(QueryResult result) {
        this.sink.completed(result);
    }

    @Override
    public void setTileImage(Bitmap bitmap) {
        this.sink.setTileImage(bitmap);
    }
}
