/*
 * A mutable set of options that TipView.show reads once when it builds the tip. Anchor, texts and
 * offsets are fixed at create. The colours are resource ids that show resolves through
 * ContextCompat. Title and text sizes are in sp, the corner radius is in dp, and the offsets are
 * in pixels.
 */
package tips;

import android.graphics.Typeface;
import android.view.View;

/** How a tutorial tip looks: the view it points at, its texts, colours (resource ids), sizes and offsets. */
public class TipBuilder {

    public final View anchor;
    public final String title;
    public final String text;
    /**
     * Pixels, passed unchanged to showAsDropDown.
     */
    public final int offsetX;
    public final int offsetY;
    public int backgroundColor;
    public int titleColor;
    public int textColor;
    public int buttonColor;
    public boolean outsideTouchable;
    public boolean shadowed;
    public boolean rounded;
    public boolean centered;
    /**
     * In dp; TipView multiplies it by the density and applies it only when rounded is set.
     */
    public int cornerRadius;
    /**
     * In sp, because TextView.setTextSize(float) uses scaled pixels.
     */
    public int titleSize = 20;
    public int textSize = 16;
    public Typeface typeface = Typeface.DEFAULT;

    private TipBuilder(View anchor, String title, String text, int offsetX, int offsetY) {
        this.anchor = anchor;
        this.title = title;
        this.text = text;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public static TipBuilder create(View anchor, String title, String text, int offsetX, int offsetY) {
        return new TipBuilder(anchor, title, text, offsetX, offsetY);
    }

    /** Touching outside closes the tip; it is rounded, with a shadow. */
    public void applyDefaults() {
        // Leaves colours, sizes, corner radius and centering as they were.
        outsideTouchable = true;
        shadowed = true;
        rounded = true;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }
}
