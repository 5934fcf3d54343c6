/*
 * Draws a source bitmap as a circle in a new square ARGB_8888 bitmap. It does so by painting a
 * circle whose shader is the source, scaled and centred through a matrix. The public methods
 * differ only in radius and extras: createShadow paints a translucent black circle first, and
 * createFlag strokes a white ring over a createRounded result. All of them rely on drawCircle for
 * the scaling.
 */
package adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Cuts pictures into round shapes of a given side: plain, with a drop shadow, or as a country
 * flag. With edgeCut the picture fills the circle and its edges are cut off, else it is fitted
 * whole; usePadding leaves a margin of a tenth of the side around the circle.
 */
public final class BitmapShaper {

    private BitmapShaper() {
    }

    public static Bitmap createRounded(Bitmap source, int size, boolean edgeCut, boolean usePadding) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // For example, size 100 with padding gives a margin of 10, so a circle of radius 40
        // centred at 50,50.
        float margin = usePadding ? size / 10f : 0f;
        drawCircle(new Canvas(result), source, size / 2f, size / 2f, size / 2f - margin, edgeCut);
        return result;
    }

    /** The round picture, raised over a grey shadow below and to the right of it. */
    public static Bitmap createShadow(Bitmap source, int size, boolean edgeCut, boolean usePadding) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Without padding a twentieth is still kept free so the offset shadow fits. Size 100 gives
        // radius 45 and a shadow shifted 2.5 pixels right and down.
        float radius = size / 2f - (usePadding ? size / 10f : size / 20f);
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(Color.argb(96, 0, 0, 0));
        canvas.drawCircle(size / 2f + size / 40f, size / 2f + size / 40f, radius, shadow);
        drawCircle(canvas, source, size / 2f, size / 2f, radius, edgeCut);
        return result;
    }

    /** A flag filling a circle of the given diameter, with a thin white border. */
    public static Bitmap createFlag(Bitmap source, int diameter) {
        Bitmap result = createRounded(source, diameter, true, false);
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.WHITE);
        // The stroke is never thinner than one pixel. The circle is inset by half the stroke so
        // the ring stays inside the bitmap; diameter 48 gives stroke 2 and radius 23.
        border.setStrokeWidth(Math.max(1f, diameter / 24f));
        new Canvas(result).drawCircle(diameter / 2f, diameter / 2f, diameter / 2f - border.getStrokeWidth() / 2, border);
        return result;
    }

    private static void drawCircle(Canvas canvas, Bitmap source, float cx, float cy, float radius, boolean edgeCut) {
        float side = 2 * radius;
        // This chooses cover or fit. A 200x100 source in radius 40 (side 80) scales by max(0.4,
        // 0.8)=0.8 to 160x80 with edgeCut, or by min=0.4 to 80x40 without. The translate then
        // centres the scaled picture on cx, cy.
        float scale = edgeCut ? Math.max(side / source.getWidth(), side / source.getHeight())
                : Math.min(side / source.getWidth(), side / source.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(cx - source.getWidth() * scale / 2, cy - source.getHeight() * scale / 2);
        // CLAMP repeats the source's edge pixels outside its bounds, so a fitted picture's free
        // space inside the circle is filled with them.
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        canvas.drawCircle(cx, cy, radius, paint);
    }
}
