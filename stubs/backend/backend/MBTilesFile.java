/*
 * Part of the stand-in backend: writes a city's map file (GET /pub/mbtiles/<cityId>.mbtiles) as
 * MBTiles, an SQLite 3 database with the tables metadata(name, value) and tiles(zoom_level,
 * tile_column, tile_row, tile_data), in SQLite's file format with the JDK alone. Each table is a
 * b-tree: its rows in leaf pages (by rowid, from 1), under interior pages when it needs more than
 * one; a row too long for its page goes on in overflow pages.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class MBTilesFile {
    private static final int PAGE = 4096;
    private final List<ByteBuffer> pages = new ArrayList<>();

    private MBTilesFile() {
    }

    /**
     * A city's map file: the tiles of tilesDir ({z}/{x}/{y}.pbf, XYZ) that meet the boundingBox
     * {north, south, east, west} of one of its maps, with their rows flipped (TMS).
     */
    @SuppressWarnings("unchecked")
    static byte[] city(String name, List<Object> maps, Path tilesDir) throws IOException {
        List<Object[]> tiles = new ArrayList<>();
        int minZoom = Integer.MAX_VALUE, maxZoom = 0;
        try (Stream<Path> files = Files.walk(tilesDir)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Matcher t = Pattern.compile("(\\d+)/(\\d+)/(\\d+)\\.pbf").matcher(tilesDir.relativize(f).toString().replace('\\', '/'));
                if (!t.matches()) continue;
                int z = Integer.parseInt(t.group(1)), x = Integer.parseInt(t.group(2)), y = Integer.parseInt(t.group(3));
                for (Object map : maps) {
                    Map<String, Number> box = (Map<String, Number>) ((Map<String, Object>) map).get("boundingBox");
                    if (lng(x, z) < box.get("east").doubleValue() && lng(x + 1, z) > box.get("west").doubleValue()
                            && lat(y + 1, z) < box.get("north").doubleValue() && lat(y, z) > box.get("south").doubleValue()) {
                        tiles.add(new Object[]{z, x, (1 << z) - 1 - y, Files.readAllBytes(f)});
                        minZoom = Math.min(minZoom, z);
                        maxZoom = Math.max(maxZoom, z);
                        break;
                    }
                }
            }
        }
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("name", name);
        metadata.put("format", "pbf");
        metadata.put("minzoom", String.valueOf(Math.min(minZoom, maxZoom)));
        metadata.put("maxzoom", String.valueOf(maxZoom));
        return write(metadata, tiles);
    }

    /** The longitude of a tile column's west edge; the latitude of a tile row's north edge (Web Mercator). */
    private static double lng(int x, int z) {
        return x / (double) (1 << z) * 360 - 180;
    }

    private static double lat(int y, int z) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / (1 << z)))));
    }

    /** The file's bytes; each tile is {zoom, column, row, data}. */
    static byte[] write(Map<String, String> metadata, List<Object[]> tiles) {
        MBTilesFile db = new MBTilesFile();
        db.newPage();
        List<Object[]> rows = new ArrayList<>();
        metadata.forEach((name, value) -> rows.add(new Object[]{name, value}));
        long metadataRoot = db.table(rows);
        long tilesRoot = db.table(tiles);
        List<byte[]> schema = new ArrayList<>();
        schema.add(db.cell(1, new Object[]{"table", "metadata", "metadata", metadataRoot, "CREATE TABLE metadata (name TEXT, value TEXT)"}));
        schema.add(db.cell(2, new Object[]{"table", "tiles", "tiles", tilesRoot,
                "CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)"}));
        ByteBuffer first = db.pages.get(0);
        db.fill(first, 100, 0x0D, schema, 0);
        first.put(0, "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII));
        first.putShort(16, (short) PAGE);
        first.put(18, (byte) 1).put(19, (byte) 1).put(21, (byte) 64).put(22, (byte) 32).put(23, (byte) 32);
        first.putInt(24, 1).putInt(28, db.pages.size()).putInt(40, 1).putInt(44, 4).putInt(56, 1).putInt(92, 1).putInt(96, 3045000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ByteBuffer page : db.pages) out.write(page.array(), 0, PAGE);
        return out.toByteArray();
    }

    private ByteBuffer newPage() {
        ByteBuffer page = ByteBuffer.allocate(PAGE);
        pages.add(page);
        return page;
    }

    /** Writes the rows as a table b-tree; answers its root page. */
    private long table(List<Object[]> rows) {
        List<long[]> level = new ArrayList<>(); // {page, largest rowid below it}
        List<byte[]> cells = new ArrayList<>();
        int used = 8;
        for (int i = 0; i < rows.size(); i++) {
            byte[] cell = cell(i + 1, rows.get(i));
            if (used + cell.length + 2 > PAGE && !cells.isEmpty()) {
                level.add(new long[]{leaf(cells), i});
                cells = new ArrayList<>();
                used = 8;
            }
            cells.add(cell);
            used += cell.length + 2;
        }
        level.add(new long[]{leaf(cells), rows.size()});
        while (level.size() > 1) {
            List<long[]> up = new ArrayList<>();
            for (int i = 0; i < level.size(); ) {
                List<byte[]> pointers = new ArrayList<>();
                int size = 12;
                for (; i < level.size() - 1 && size + 15 < PAGE; i++) {
                    ByteArrayOutputStream pointer = new ByteArrayOutputStream();
                    pointer.writeBytes(ByteBuffer.allocate(4).putInt((int) level.get(i)[0]).array());
                    varint(pointer, level.get(i)[1]);
                    pointers.add(pointer.toByteArray());
                    size += pointer.size() + 2;
                }
                ByteBuffer page = newPage();
                fill(page, 0, 0x05, pointers, (int) level.get(i)[0]);
                up.add(new long[]{pages.size(), level.get(i++)[1]});
            }
            level = up;
        }
        return level.get(0)[0];
    }

    private long leaf(List<byte[]> cells) {
        fill(newPage(), 0, 0x0D, cells, 0);
        return pages.size();
    }

    /** A b-tree page's header at offset, its cell pointers in order and its cells from the end of the page down. */
    private void fill(ByteBuffer page, int offset, int type, List<byte[]> cells, int rightChild) {
        int end = PAGE;
        int pointer = offset + (type == 0x05 ? 12 : 8);
        for (byte[] cell : cells) {
            end -= cell.length;
            page.put(end, cell);
            page.putShort(pointer, (short) end);
            pointer += 2;
        }
        page.put(offset, (byte) type).putShort(offset + 3, (short) cells.size()).putShort(offset + 5, (short) end);
        if (type == 0x05) page.putInt(offset + 8, rightChild);
    }

    /** A leaf cell: payload size, rowid and the record, its tail in overflow pages where it is too long. */
    private byte[] cell(long rowid, Object[] values) {
        byte[] payload = record(values);
        ByteArrayOutputStream cell = new ByteArrayOutputStream();
        varint(cell, payload.length);
        varint(cell, rowid);
        int max = PAGE - 35;
        int min = (PAGE - 12) * 32 / 255 - 23;
        int local = min + (payload.length - min) % (PAGE - 4);
        if (payload.length <= max) local = payload.length;
        else if (local > max) local = min;
        cell.write(payload, 0, local);
        if (local < payload.length) {
            cell.writeBytes(ByteBuffer.allocate(4).putInt(pages.size() + 1).array());
            for (int at = local; at < payload.length; at += PAGE - 4) {
                ByteBuffer overflow = newPage();
                int n = Math.min(PAGE - 4, payload.length - at);
                overflow.putInt(0, at + n < payload.length ? pages.size() + 1 : 0).put(4, payload, at, n);
            }
        }
        return cell.toByteArray();
    }

    /** A record: its header (serial types) and its values; integers as 8 bytes, strings in UTF-8. */
    private static byte[] record(Object[] values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object value : values) {
            if (value instanceof Number) {
                varint(types, 6);
                body.writeBytes(ByteBuffer.allocate(8).putLong(((Number) value).longValue()).array());
            } else {
                byte[] bytes = value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
                varint(types, bytes.length * 2L + (value instanceof byte[] ? 12 : 13));
                body.writeBytes(bytes);
            }
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        varint(record, types.size() + 1);
        record.writeBytes(types.toByteArray());
        record.writeBytes(body.toByteArray());
        return record.toByteArray();
    }

    /** SQLite's varint: seven bits a byte, the highest first, each but the last with its top bit set. */
    private static void varint(ByteArrayOutputStream out, long value) {
        int n = 1;
        while (n < 8 && value >>> (7 * n) != 0) n++;
        for (int i = n - 1; i >= 0; i--) out.write((int) (value >>> (7 * i)) & 0x7F | (i > 0 ? 0x80 : 0));
    }
}
