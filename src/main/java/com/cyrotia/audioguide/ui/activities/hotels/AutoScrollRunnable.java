/*
 * Runs a timed demo on the start page by reposting itself on the given Handler. It first waits for
 * the RecyclerView row at adapter position column to be bound and clicks that row once. It then
 * clicks images one at a time, starting at startOffset and ending once currentIndex reaches
 * maxCount. Mode 2 works on a horizontal strip, imagesList inside imagesScrollView, and animates
 * its scrollX. Other modes work on the row's imagesContainer, a grid with two images per row, and
 * scroll the RecyclerView vertically. In both, firstPass separates a setup step that waits for
 * enough children from the later per-image steps.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import adapters.CountryListAdapter;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import logging.Logger;

/**
 * Clicks through the images of a start page item one after another, scrolling them into view.
 */
public final class AutoScrollRunnable implements Runnable {
    public final HotelInfoStartPageActivity activity;
    public final int startOffset;
    public final int column;
    public final int mode;
    public final int maxCount;
    public final Handler handler;
    /**
     * True once the row's item view has been clicked, so reposts do not open the row again.
     */
    public boolean clicked;
    /**
     * Index of the next image to click; it starts at startOffset and grows by one after each
     * click.
     */
    public int currentIndex;
    /**
     * Stays true until the setup step has clicked its first image, and picks which branch run
     * takes.
     */
    public boolean firstPass;
    public final LinearLayout container;
    /**
     * Used only in mode 2: a running pixel offset along the strip, seeded at the first loaded
     * image and grown by one image width per click.
     */
    public int scrollOffset;
    /**
     * Last scrollX target animated in the non-setup step of mode 2.
     */
    public int lastScrollX;
    /**
     * Height of the first grid row plus margin_3, measured in the setup step of the grid modes.
     */
    public int itemHeight;

    public AutoScrollRunnable(final HotelInfoStartPageActivity activity,
                              final int startOffset,
                              final int column,
                              final int mode,
                              final int maxCount,
                              final Handler handler) {
        this.activity = activity;
        this.startOffset = startOffset;
        this.column = column;
        this.mode = mode;
        this.maxCount = maxCount;
        this.handler = handler;
        this.clicked = false;
        this.currentIndex = this.startOffset;
        this.firstPass = true;
        // Looked up once here; in mode 2 its width is the threshold that decides when the strip
        // must scroll.
        this.container = this.activity.findViewById(R.id.containerLL);
        this.scrollOffset = 0;
        this.lastScrollX = 0;
    }

    @Override
    public void run() {
        try {
            // Null while position column is not laid out; the outer else then retries after 500
            // ms.
            final CountryListAdapter.ViewHolder holder = (CountryListAdapter.ViewHolder) this.activity.countriesRecyclerView.findViewHolderForAdapterPosition(this.column);
            if (holder != null) {
                if (!this.clicked) {
                    holder.itemView.callOnClick();
                    this.clicked = true;
                }
                if (this.mode == 2) {
                    if (!this.firstPass) {
                        int delayed = 1000;
                        final LinearLayout imagesList = this.activity.findViewById(R.id.imagesList);
                        // Returning without postDelayed ends the cycle, both here when all images
                        // are done and on the null checks below.
                        if (this.currentIndex >= this.maxCount) {
                            return;
                        }
                        final HorizontalScrollView imagesScrollView = this.activity.findViewById(R.id.imagesScrollView);
                        View currentImageContainer = imagesList.getChildAt(this.currentIndex);
                        if (currentImageContainer == null) {
                            return;
                        }
                        ImageView currentImage = currentImageContainer.findViewById(R.id.pictureIV);
                        if (currentImage == null) {
                            return;
                        }
                        // Clicks only once the image is tagged "loaded" under load_image_number;
                        // otherwise delayed stays 1000 and the same index is retried.
                        final boolean loaded = currentImage.getTag(R.integer.load_image_number) != null
                                && (currentImage.getTag(R.integer.load_image_number) instanceof String)
                                && ((String) currentImage.getTag(R.integer.load_image_number)).equals("loaded");
                        if (loaded) {
                            final int width = currentImageContainer.getWidth();
                            if (this.scrollOffset == 0) {
                                // Seeds the offset as (startOffset + 1) widths, e.g. startOffset 2
                                // and width 300 give 900.
                                this.scrollOffset = this.startOffset * width + width;
                            }
                            // Scrolls only when one more width would pass the container width.
                            // Example: container 1000, scrollOffset 900, width 300 gives 1200 >
                            // 1000, so scrollX = 900 + 330 = 1230, x = 230, and the strip animates
                            // to 230.
                            if (this.container.getWidth() < this.scrollOffset + width) {
                                final int scrollX = this.scrollOffset + (int) (currentImageContainer.getWidth() * 1.1f);
                                int x = scrollX - this.container.getWidth();
                                // The target expression works out to x, and lastScrollX is set to
                                // that same value.
                                final ObjectAnimator objectAnimatorX = ObjectAnimator.ofInt(imagesScrollView, "scrollX", this.lastScrollX + x - this.lastScrollX);
                                this.lastScrollX = this.lastScrollX + x - this.lastScrollX;
                                objectAnimatorX.setDuration(800);
                                objectAnimatorX.start();
                            }
                            this.scrollOffset += width;
                            currentImage.setTag(R.integer.aux_image_number, "clickFromAutoScroll");
                            currentImage.callOnClick();
                            this.currentIndex++;
                            // After a click the next image waits 3 s rather than the 1 s retry.
                            delayed = 3000;
                        }
                        this.handler.postDelayed(this, delayed);
                    } else {
                        int delayed = 1000;
                        final LinearLayout imagesList = this.activity.findViewById(R.id.imagesList);
                        // Setup rechecks every second until the strip holds at least maxCount
                        // children.
                        if (imagesList == null || imagesList.getChildCount() < this.maxCount) {
                            this.handler.postDelayed(this, delayed);
                        } else {
                            final HorizontalScrollView imagesScrollView = this.activity.findViewById(R.id.imagesScrollView);
                            // Jumps to the left edge first, so the animation below starts from 0.
                            imagesScrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
                            if (this.currentIndex > 1) {
                                // The image size is multiplied by density and divided by 0.5,
                                // which doubles it. Example: size 100 and density 2 give 400, so
                                // itemWidth is number_1 + 400, and currentIndex 3 animates to 2 ×
                                // itemWidth, plus 200 when deviceSizeClass > 0.
                                final int imageWidth = (int) (this.activity.getImageSizes()[1] * AGActionBarActivity.displayMetrics.density / 0.5f);
                                final int itemWidth = (int) this.activity.getResources().getDimension(R.dimen.number_1) + imageWidth;
                                int scrollX = itemWidth * (this.currentIndex - 1);
                                if (AGActionBarActivity.deviceSizeClass > 0) {
                                    scrollX += imageWidth / 2;
                                }
                                final ObjectAnimator objectAnimatorX = ObjectAnimator.ofInt(imagesScrollView, "scrollX", scrollX);
                                objectAnimatorX.setDuration(800);
                                objectAnimatorX.start();
                            }
                            // Relies on currentIndex being below the child count confirmed above;
                            // if it is not, the exception is caught and logged, and nothing is
                            // reposted.
                            final ImageView currentImage = imagesList.getChildAt(this.currentIndex).findViewById(R.id.pictureIV);
                            currentImage.setTag(R.integer.aux_image_number, "clickFromAutoScroll");
                            currentImage.callOnClick();
                            this.currentIndex++;
                            this.firstPass = false;
                            // The first image clicked in the setup step stays up for 5 s before
                            // the next step.
                            delayed = 5000;
                            this.handler.postDelayed(this, delayed);
                        }
                    }
                } else if (!this.firstPass) {
                    int delayed = 3000;
                    if (this.currentIndex >= this.maxCount) {
                        return;
                    }
                    final ViewGroup imagesList = holder.imagesContainer;
                    View currentImageContainer = null;
                    // Each row holds two images, so index i sits in row i / 2 at child i % 2; e.g.
                    // index 5 is the second child of row 2.
                    final int rowIndex = this.currentIndex / 2;
                    LinearLayout row = (LinearLayout) imagesList.getChildAt(rowIndex);
                    if (row != null) {
                        //noinspection ConstantConditions
                        if ((this.currentIndex + 2) % 2 == 0) {
                            currentImageContainer = row.getChildAt(0);

                            // At each new row the list scrolls down by one row height plus
                            // margin_3.
                            int scrollY = row.getHeight() + (int) this.activity.getResources().getDimension(R.dimen.margin_3);

                            boolean condition = true;
                            // No scroll for column 0 until index 4 or for column 1 until index 2,
                            // which keeps the first two rows, or the first row, in place.
                            if (column == 0 && currentIndex < 4) {
                                condition = false;
                            }
                            if (column == 1 && currentIndex < 2) {
                                condition = false;
                            }

                            if (condition) {
                                activity.countriesRecyclerView.smoothScrollBy(0, scrollY);
                            }

                        } else {
                            currentImageContainer = row.getChildAt(1);
                        }
                    }
                    if (currentImageContainer == null) {
                        return;
                    }
                    ImageView currentImage = currentImageContainer.findViewById(R.id.pictureIV);
                    if (currentImage == null) {
                        return;
                    }
                    currentImage.setTag(R.integer.aux_image_number, "clickFromAutoScroll");
                    currentImage.callOnClick();
                    this.currentIndex++;
                    this.handler.postDelayed(this, delayed);
                } else {
                    int delayed = 1000;
                    final ViewGroup imagesList = holder.imagesContainer;
                    // Setup waits until the container has at least maxCount / 2 rows (integer
                    // division), e.g. maxCount 7 needs 3 rows.
                    if (imagesList == null || imagesList.getChildCount() <= 0 || holder.imagesContainer.getChildCount() < this.maxCount / 2) {
                        this.handler.postDelayed(this, delayed);
                    } else {
                        final int rowIndex = this.currentIndex / 2;
                        LinearLayout row = (LinearLayout) imagesList.getChildAt(0);
                        this.itemHeight = row.getHeight();
                        this.itemHeight += (int) this.activity.getResources().getDimension(R.dimen.margin_3);

                        boolean condition = true;
                        if (column == 0 && currentIndex < 4) {
                            condition = false;
                        }
                        if (column == 1 && currentIndex < 2) {
                            condition = false;
                        }

                        if (condition) {
                            // Brings row rowIndex into view. Example: itemHeight 400 and rowIndex
                            // 3 give scrollY 800, and the list scrolls by 800 + 400 + 200 = 1400,
                            // or by 1200 + 600 = 1800 when column > 5. When rowIndex ≤ 1 it
                            // scrolls by only 200.
                            int scrollY = this.itemHeight * (rowIndex - 1);
                            if (column > 5) {
                                scrollY = this.itemHeight * rowIndex;
                            }
                            if (rowIndex > 1) {
                                activity.countriesRecyclerView.smoothScrollBy(0, scrollY + itemHeight + itemHeight / 2);
                            } else {
                                activity.countriesRecyclerView.smoothScrollBy(0, itemHeight / 2);
                            }
                        }

                        // Unlike the later steps, this row is used without a null check, so a
                        // missing row throws and is caught and logged below.
                        row = (LinearLayout) imagesList.getChildAt(rowIndex);
                        View currentImageContainer;
                        //noinspection ConstantConditions
                        if ((currentIndex + 2) % 2 == 0) {
                            currentImageContainer = row.getChildAt(0);
                        } else {
                            currentImageContainer = row.getChildAt(1);
                        }
                        final ImageView currentImage = currentImageContainer.findViewById(R.id.pictureIV);
                        if (currentImage == null) {
                            return;
                        }
                        currentImage.setTag(R.integer.aux_image_number, "clickFromAutoScroll");
                        currentImage.callOnClick();
                        this.currentIndex++;
                        this.firstPass = false;
                        delayed = 5000;
                        this.handler.postDelayed(this, delayed);
                    }
                }
            } else {
                this.handler.postDelayed(this, 500);
            }
        } catch (Exception e) {
            Logger.error("HotelInfoStartPageActivity", "Exception!!!", e);
        }
    }
}
