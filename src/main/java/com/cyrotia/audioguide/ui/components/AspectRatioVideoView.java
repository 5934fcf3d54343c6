/*
 * The prepared listener stores the video's pixel size and requests a layout; onMeasure then
 * derives the height from the measured width. setVideoSource chooses or creates the file that is
 * played.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import logging.Logger;

/** A VideoView that plays a video given as a stream and keeps the video's width to height ratio. */
public class AspectRatioVideoView extends VideoView {
    public int videoWidth;
    public int videoHeight;

    public AspectRatioVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(player -> {
            videoWidth = player.getVideoWidth();
            videoHeight = player.getVideoHeight();
            requestLayout();
        });
    }

    /**
     * Plays the file named by url when it is on the device; else the stream (the media server's
     * copy) is kept in the cache folder under the url's last name and played from there.
     */
    public void setVideoSource(InputStream stream, String url) {
        File file = new File(url);
        if (!file.exists() && stream != null) {
            // The cache name is the text after the last '/', so "a/b/tour.mp4" gives "tour.mp4"; a
            // url with no '/' is used whole, and a repeated name overwrites the earlier copy.
            file = new File(getContext().getCacheDir(), url.substring(url.lastIndexOf('/') + 1));
            try (InputStream in = stream; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException e) {
                Logger.error("AspectRatioVideoView", "Exception!!!", e);
                // A failed copy leaves the view's source unchanged; the try block closes the
                // stream either way.
                return;
            }
        }
        setVideoPath(file.getPath());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            int width = getMeasuredWidth();
            // Height = width × videoHeight / videoWidth in integer arithmetic; a 1080 px wide view
            // showing 1920×1080 video gets 1080 × 1080 / 1920 = 607.
            setMeasuredDimension(width, width * videoHeight / videoWidth);
        }
    }
}
