/*
 * Drives TouchImageView with synthesized touch events to check pinch zoom, panning and tapping.
 * The view gets a 400×400 bitmap and is measured at 400×400 inside a FrameLayout. One test then
 * runs three gestures in sequence on the same instance, so the pan starts from the maximum zoom
 * the pinch left behind. The touch helper turns x,y pairs into a MotionEvent, advances a shared
 * clock and dispatches the event straight to the view.
 */
package adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.cyrotia.audioguide.ui.adapters.hotels.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat's zoomable picture: a pinch zooms within its limits, a drag pans the zoomed picture, a tap is a click. */
@RunWith(RobolectricTestRunner.class)
public class ZoomPanTouchListenerTest {

    @Test
    public void pinchDragAndTap() {
        TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication(), null);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.addView(view);
        view.setImageBitmap(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        boolean[] clicked = {false};
        view.setOnClickListener(v -> clicked[0] = true);

        touch(view, MotionEvent.ACTION_DOWN, 150, 200);
        // The second pointer goes down with its index 1 packed into the action bits, so the two
        // fingers start 100 px apart.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 250, 200);
        // Each step widens the gap by 40 px, so after 20 steps the fingers are 900 px apart, a
        // ninefold spread, and the zoom must stop at maxZoom.
        for (int step = 1; step <= 20; step++) {
            touch(view, MotionEvent.ACTION_MOVE, 150 - 20 * step, 200, 250 + 20 * step, 200);
        }
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -250, 200, 650, 200);
        touch(view, MotionEvent.ACTION_UP, -250, 200);
        assertEquals(view.maxZoom, view.currentZoom, 0.01f);

        float[] before = new float[9];
        view.imageMatrix.getValues(before);
        touch(view, MotionEvent.ACTION_DOWN, 200, 200);
        touch(view, MotionEvent.ACTION_MOVE, 260, 230);
        touch(view, MotionEvent.ACTION_UP, 260, 230);
        float[] after = new float[9];
        view.imageMatrix.getValues(after);
        // Index 2 of the matrix values is the x translation; the 60 px drag must shift it by
        // exactly 60, so the pan is neither scaled nor clamped at this zoom.
        assertEquals(60, after[2] - before[2], 0.01f);

        clicked[0] = false;
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // A move of only 1 px between down and up still counts as a tap and fires the click
        // listener.
        touch(view, MotionEvent.ACTION_UP, 101, 100);
        assertTrue(clicked[0]);
    }

    /**
     * Event clock shared by every touch call; rising 20 ms per event keeps each event time after
     * the fixed down time of 1000 passed to obtain.
     */
    private static long time = 1000;

    private static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 20;
        // The trailing arguments are meta state, button state, x and y precision of 1, device id,
        // edge flags, source and flags, all others zero.
        MotionEvent event = MotionEvent.obtain(1000, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled once dispatched, because obtain takes it from a pool.
        event.recycle();
    }
}
