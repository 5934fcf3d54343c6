/*
 * Supplies the ViewSwitcher with plain ImageViews that fill the switcher and scale the picture to
 * fit inside it.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

/**
 * The views of the partner's image switcher in "contain" mode: the whole image, centred, over the
 * blurred "-bg" picture that shows through around it.
 */
public final class ContainModeViewFactory implements ViewSwitcher.ViewFactory {

    private final Context context;

    public ContainModeViewFactory(Context context) {
        this.context = context;
    }

    @Override
    public View makeView() {
        ImageView imageView = new ImageView(context);
        // FIT_CENTER keeps the aspect ratio, so the image may not fill the frame, and the
        // background behind it stays visible at the edges.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The params are FrameLayout ones because a ViewSwitcher is a FrameLayout; it calls
        // makeView once for each of its two children.
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return imageView;
    }
}
