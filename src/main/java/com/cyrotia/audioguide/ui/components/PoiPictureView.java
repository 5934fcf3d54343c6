/*
 * Inflates poi_picture_view into itself and keeps the card, picture, title and both tag rows as
 * public fields that callers fill directly. hide and reset only close the card, and reset also
 * empties it.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cyrotia.audioguide.spb.R;

/**
 * The map's card for a picture POI: its picture, title and tag icons (beside the title, or on a
 * row of their own when they do not fit).
 */
public class PoiPictureView extends LinearLayout {

    public final CardView cardView;
    public final ImageView imageView;
    public final TextView titleView;
    public final LinearLayout imagesLayout;
    public final LinearLayout imagesLayoutAlt;

    public PoiPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root attaches the layout's views to this view, so the findViewById
        // calls below find them.
        LayoutInflater.from(context).inflate(R.layout.poi_picture_view, this);
        cardView = findViewById(R.id.poiPictureCard);
        imageView = findViewById(R.id.poiPictureImage);
        titleView = findViewById(R.id.poiPictureTitle);
        imagesLayout = findViewById(R.id.poiPictureTags);
        imagesLayoutAlt = findViewById(R.id.poiPictureTagsAlt);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** Closes and empties the card: no picture, title or tags. */
    public void reset() {
        hide();
        imageView.setImageDrawable(null);
        titleView.setText("");
        // Both tag rows are emptied, because the tags may sit in either one.
        imagesLayout.removeAllViews();
        imagesLayoutAlt.removeAllViews();
    }
}
