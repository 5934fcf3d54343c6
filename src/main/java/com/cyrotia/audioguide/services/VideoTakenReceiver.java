/*
 * Makes a fresh Comment from a recorded video's Uri and stores it as AppData's just-made comment,
 * replacing any earlier one.
 */
package com.cyrotia.audioguide.services;

import android.net.Uri;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.data.Comment;

/**
 * Takes the video that the camera has just recorded for a comment: it becomes the just-made
 * comment, named by the video's file.
 */
public final class VideoTakenReceiver {

    public void handleVideoTaken(Uri videoUri) {
        Comment comment = new Comment();
        // A path ending in /comments/123.mp4 gives the id 123.mp4; a Uri without path segments
        // gives null.
        comment.setId(videoUri.getLastPathSegment());
        AppData.getInstance().setJustMadeComment(comment);
    }
}
