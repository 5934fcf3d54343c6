/*
 * Replaces all its lines on each setAttachments call. Each attachment gets one TextView showing
 * its name, and a click opens the file's shortcut, as a media server address, in whatever app can
 * view it.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.mtg.model.misc.NamedList;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.List;

import logging.Logger;

/** A POI's PDF attachments, one line each; a tap opens the file from the media server. */
public class PdfAttachmentsView extends LinearLayout {

    public PdfAttachmentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAttachments(List<NamedList> attachments, String ownerId) {
        removeAllViews();
        // attachments must not be null; an empty list leaves the view empty.
        for (NamedList attachment : attachments) {
            TextView line = new TextView(getContext());
            line.setText(attachment.getName());
            String file = attachment.getFileShortcut();
            line.setOnClickListener(v -> open(file));
            addView(line);
        }
    }

    private void open(String file) {
        // An attachment without a file shortcut still gets a line, but clicking it does nothing.
        if (file == null) return;
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(HttpRequestHelper.route("https://media.example/pub/" + file))));
        } catch (ActivityNotFoundException e) {
            // If no app can show the file, the error is only logged.
            Logger.error("PdfAttachmentsView", "Exception!!!", e);
        }
    }
}
