package utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cyrotia.audioguide.AGApplication;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import android.net.Uri;

/** The app's small decoding helpers: link parameters, images and files. */
public final class BitmapDecoder {

    private BitmapDecoder() {
    }

    /**
     * Reads a link's query of key and value pairs joined by "_" ("destination_a1_node_n2" gives
     * destination=a1 and node=n2). Null when the parts do not pair up.
     */
    public static Map<String, String> parseParams(String query) {
        String[] parts = query.split("_");
        if (parts.length % 2 != 0) return null;
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < parts.length; i += 2) params.put(parts[i], parts[i + 1]);
        return params;
    }

    /** Deletes the files directly in the folder; its subfolders stay. */
    public static void clearDirectory(String dir) {
        java.io.File[] files = new java.io.File(dir).listFiles();
        if (files == null) return;
        for (java.io.File file : files) {
            if (file.isFile()) file.delete();
        }
    }

    public static Uri toUri(String url) {
        return Uri.parse(url);
    }

    /** The image in the stream as a drawable, at its own size; null when it holds no image. */
    public static Drawable decodeDrawable(String name, InputStream in, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        return bitmap == null ? null : new BitmapDrawable(AGApplication.appContext.getResources(), bitmap);
    }

    /** A text of the content (HTML) as plain text for a text view. */
    public static String formatText(String html) {
        return android.text.Html.fromHtml(html).toString().trim();
    }
}
