/*
 * Unrelated static helpers: splitting link parameters, deleting and making folders, decoding
 * images, writing streams to files, and formatting text and distances.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.cyrotia.audioguide.AGApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/** The app's small decoding helpers: link parameters, images and files. */
public final class BitmapDecoder {

    private BitmapDecoder() {
    }

    /**
     * Reads a link's query of key and value pairs joined by "_" ("destination_a1_node_n2" gives
     * destination=a1 and node=n2). Null when the parts do not pair up.
     */
    public static Map<String, String> parseParams(String query) {
        // split drops trailing empty parts, so "destination_a1_" still pairs up. "a_b_c" has three
        // parts and gives null. A repeated key keeps its last value, and a key or value that
        // itself contains "_" breaks the pairing.
        String[] parts = query.split("_");
        if (parts.length % 2 != 0) return null;
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < parts.length; i += 2) params.put(parts[i], parts[i + 1]);
        return params;
    }

    /** Deletes the files directly in the folder; its subfolders stay. */
    public static void clearDirectory(String dir) {
        // listFiles returns null when the path is missing or is not a folder, and then nothing
        // happens. The result of each delete is ignored.
        java.io.File[] files = new java.io.File(dir).listFiles();
        if (files == null) return;
        for (java.io.File file : files) {
            if (file.isFile()) file.delete();
        }
    }

    public static Uri toUri(String url) {
        return Uri.parse(url);
    }

    /** The current time in ms as text: a name for a file made now. */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** The image in the stream as a drawable, scaled to width x height when both are given; null when unreadable. */
    public static Drawable decodeDrawable(String name, InputStream in, int width, int height) {
        // try-with-resources closes the caller's stream on every path, including the null returns.
        try (InputStream stream = in) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap == null) return null;
            // Scaling ignores the aspect ratio. If either size is 0 or less, the bitmap keeps its
            // own size.
            if (width > 0 && height > 0) bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            return new BitmapDrawable(AGApplication.appContext.getResources(), bitmap);
        } catch (IOException e) {
            // BitmapFactory returns null for data it cannot decode instead of throwing, so this
            // catch handles only errors from reading or closing the stream.
            return null;
        }
    }

    /** A link as the node gives it, URL-decoded ("https%3A%2F%2F..." gives "https://..."). */
    public static String decodeUrl(String link) {
        try {
            // Also turns "+" into a space. A malformed % sequence throws IllegalArgumentException,
            // and the link is then returned unchanged.
            return URLDecoder.decode(link, "UTF-8");
        } catch (Exception e) {
            return link;
        }
    }

    /** Makes the folder and its parents where they are missing. */
    public static void createDir(String dir) {
        // The result is ignored, and a folder that already exists is fine.
        new java.io.File(dir).mkdirs();
    }

    /** Writes the stream to dir/name (the folder is made when missing) and closes it. */
    public static java.io.File saveStreamToFile(java.io.InputStream in, String dir, String name) throws java.io.IOException {
        createDir(dir);
        java.io.File file = new java.io.File(dir, name);
        try (java.io.InputStream source = in; java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB chunks until read returns -1. If writing fails, a partial file stays
            // behind, and both streams are still closed.
            for (int n; (n = source.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return file;
    }

    public static void ensureDirectory(String dir) {
        new java.io.File(dir).mkdirs();
    }

    /** A text of the content (HTML) as plain text for a text view. */
    public static String formatText(String html) {
        // Tags are dropped and entities decoded. trim removes the whitespace and line breaks that
        // paragraphs leave at both ends.
        return android.text.Html.fromHtml(html).toString().trim();
    }

    /** A distance in metres as text: metres below a kilometre, else kilometres with one decimal. */
    public static String formatDistance(double metres) {
        // 999.6 rounds to "1000 m" because the test uses the unrounded value. 1500 gives "1.5 km",
        // always with a dot because of Locale.US.
        return metres < 1000 ? Math.round(metres) + " m" : String.format(java.util.Locale.US, "%.1f km", metres / 1000);
    }

    private static final java.util.concurrent.atomic.AtomicInteger threadCount = new java.util.concurrent.atomic.AtomicInteger(1);

    /** A new number for naming a worker thread. */
    public static int nextId() {
        // Starts at 1. Because the counter is atomic, callers on different threads get distinct
        // numbers.
        return threadCount.getAndIncrement();
    }
}
