/*
 * An image view that reshapes its bitmap on every draw, as a flag, with a shadow, or rounded. The
 * style is picked in that order of priority from flags read in the constructor. The shaped copy is
 * drawn centred, except for flags, which are drawn at the top left. If shaping fails or returns
 * null, the original bitmap is drawn at the same centred spot.
 */
package com.cyrotia.audioguide.ui.adapters.hotels;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

import adapters.BitmapShaper;

@SuppressLint("DrawAllocation")
public class RoundedImageView extends AppCompatImageView {

    public boolean edgeCut = true;
    public boolean usePadding = false;
    public boolean dropShadow = false;
    public boolean countryFlag = false;
    public int flagDiameter = 0;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes come from the app namespace. Absent ones take the defaults given here, so
        // edge_cut starts true and flagDiameter starts at 0.
        this.edgeCut = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "edge_cut", true);
        this.usePadding = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "usePadding", false);
        this.dropShadow = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "dropShadow", false);
        this.countryFlag = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "countryFlag", false);
        this.flagDiameter = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "flagDiameter", 0);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec for both dimensions makes the height follow the width, so the
        // view is laid out square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Drawable drawable = this.getDrawable();
        if (drawable == null) {
            return;
        }
        if (this.getWidth() == 0 || this.getHeight() == 0) {
            return; // view not ready
        }

        // Only bitmap drawables can be shaped; any other drawable type draws nothing.
        if (!(drawable instanceof BitmapDrawable)) {
            return;
        }

        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        if (canvas == null || b == null) {
            return;
        }

        // The shaped image spans 95% of the canvas width. Example: a 200 px canvas gives 190, so
        // the image is placed at x = 100 - 95 = 5.
        int centerOffset = (int)(canvas.getWidth() * 0.95f);
        if (countryFlag) {
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            // flagDiameter is in dp and converted to pixels; at density 2.0 a value of 40 gives
            // 80.
            centerOffset = (int) (this.flagDiameter *  metrics.density);
        }

        Bitmap b2 = null;
        try {
            if (countryFlag) {
                b2 = BitmapShaper.createFlag(b, centerOffset);
            } else if (dropShadow) {
                b2 = BitmapShaper.createShadow(b, centerOffset, edgeCut, usePadding);
            } else {
                b2 = BitmapShaper.createRounded(b, centerOffset, edgeCut, usePadding);
            }
        } catch (Throwable e) {
        }
        // b2 is still null when the shaper threw, which leads to the fallback branch.
        if (b2 != null) {
            if (countryFlag) {
                canvas.drawBitmap(b2, 0, 0, null);
            } else {
                canvas.drawBitmap(b2, canvas.getWidth() / 2 - (centerOffset / 2), canvas.getHeight() / 2 - (centerOffset / 2), null);
            }
            // A new copy is made on every draw, so it is recycled right after use. The drawable's
            // own bitmap b is not recycled here.
            b2.recycle();
        } else {
            canvas.drawBitmap(b, canvas.getWidth() / 2 - (centerOffset / 2), canvas.getHeight() / 2 - (centerOffset / 2), null);
        }
    }

    public void setEdgeCut(boolean edgeCut) {
        this.edgeCut = edgeCut;
    }

    public void setDropShadow(boolean dropShadow) {
        this.dropShadow = dropShadow;
    }

}
