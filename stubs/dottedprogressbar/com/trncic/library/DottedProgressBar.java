/*
 * Stand-in for the dotted progress bar library (com.github.igortrncic.dotted-progress-bar), which no
 * registry here serves: a row of dots in which one lit dot steps along while the progress runs.
 */
package com.trncic.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DottedProgressBar extends View {

    private static final int DOTS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int active = -1;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            active = (active + 1) % DOTS;
            invalidate();
            postDelayed(this, 300);
        }
    };

    /**
     * The attrs are ignored, and the dot count, colours, size and speed are fixed. The library
     * instead reads the dot colours, size, spacing and jumping speed from XML attributes.
     */
    public DottedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startProgress() {
        removeCallbacks(step);
        post(step);
    }

    public void stopProgress() {
        removeCallbacks(step);
        active = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getHeight() / 2f, getWidth() / (DOTS * 3f));
        for (int i = 0; i < DOTS; i++) {
            paint.setColor(i == active ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(radius + i * 3 * radius, getHeight() / 2f, radius, paint);
        }
    }
}
