/*
 * Fits a text to a view by shrinking its size one pixel at a time until every word, measured
 * alone, fits the inner width.
 */
package text;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/** Sets a text at the largest size, up to textSize (px), at which its longest word fits the view's width. */
public class TextAutoSizer {

    public float textSize;

    public TextAutoSizer(float textSize) {
        this.textSize = textSize;
    }

    public void fitText(TextView view, String text) {
        float size = textSize;
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        // While the view has no inner width yet, for example before layout, or when the text is
        // null, the text is set at textSize unchanged.
        if (width > 0 && text != null) {
            Paint paint = new Paint(view.getPaint());
            for (String word : text.split("\\s+")) {
                paint.setTextSize(size);
                // The size only shrinks, never grows back for later words, and it stops at 1.
                // Example: textSize 40, width 200, and a word measuring 250 at 40 shrinks step by
                // step until it measures 200 or less.
                while (size > 1 && paint.measureText(word) > width) {
                    size--;
                    paint.setTextSize(size);
                }
            }
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        view.setText(text);
    }

    /** Fits the view's text again once it is laid out and has its width. */
    public void attach(TextView view) {
        // post puts the call behind work already queued on the view, so the width is usually known
        // by the time it runs.
        view.post(() -> fitText(view, view.getText().toString()));
    }
}
