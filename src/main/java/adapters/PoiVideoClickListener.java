/*
 * Handles a click according to kind, and only kind 2 does anything. That kind needs target to be a
 * HotelPoiGridAdapter.PoiViewHolder and argument a PoiItem; it starts SlideShowActivity from the
 * holder's adapter activity.
 */
package adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cyrotia.audioguide.ui.activities.SlideShowActivity;

import poi.PoiItem;

/**
 * One of the app's small listeners that the minifier merged. Kind 2:
 * the video icon of a POI grid card opens the slideshow at the point's first video, which follows
 * its (at most 20) pictures.
 */
public final class PoiVideoClickListener implements View.OnClickListener {
    public final Object target;
    public final Object argument;
    public final int kind;

    public PoiVideoClickListener(Object target, Object argument, int kind) {
        this.target = target;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (kind == 2) {
            Activity activity = ((HotelPoiGridAdapter.PoiViewHolder) target).adapter.activity;
            PoiItem item = (PoiItem) argument;
            Intent intent = new Intent(activity, SlideShowActivity.class);
            // The start index is capped at 20: 25 photos give 20, and 3 photos give 3.
            intent.putExtra("KEY_IMAGEINDEX", Math.min(item.getPhotos().size(), 20));
            intent.putExtra("KEY_POI_ID", item.getId());
            intent.putExtra("title", item.getTitle());
            activity.startActivity(intent);
        }
    }
}
