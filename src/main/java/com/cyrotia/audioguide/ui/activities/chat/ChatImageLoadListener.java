/*
 * Handles the outcome of a Glide image load for the chat screen, with cleanup tied to a worker
 * HandlerThread. A loaded bitmap is saved in scaled form under fileName and wrapped in an "IMAGE"
 * chat message. The message is shown when pageCounter is zero and sent when the network is up, and
 * then the source file at imagePath is removed. Both callbacks end by quitting the thread, and the
 * ready path also hides the activity's spinner on the UI thread.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.graphics.Bitmap;
import android.os.HandlerThread;
import android.view.View;

import app.tasks.ActionRunnable;
import app.tasks.SubscribeTask;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import logging.Logger;
import utils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

public final class ChatImageLoadListener implements RequestListener {

    public final CustomHolderMessagesActivity activity;
    public final HandlerThread thread;
    public final String fileName;
    public final String imagePath;

    public ChatImageLoadListener(CustomHolderMessagesActivity activity, HandlerThread thread, String fileName, String imagePath) {
        this.activity = activity;
        this.thread = thread;
        this.fileName = fileName;
        this.imagePath = imagePath;
    }

    /**
     * Static so it can be called from the UI-thread lambda below; it does nothing when the
     * activity has no spinner layout.
     */
    public static void hideLoadingView(ChatImageLoadListener objectHolder) {
        if (objectHolder.activity.spinnerLayout != null) {
            objectHolder.activity.spinnerLayout.setVisibility(View.GONE);
            objectHolder.activity.spinnerLayout.invalidate();
        }
    }

    @Override
    public final boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
        Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
        activity.runOnUiThread(new ActionRunnable(this, 6));
        // quitSafely lets messages already queued on the thread finish before its looper stops.
        thread.quitSafely();
        return false;
    }

    @Override
    public final boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        final Bitmap bitmap = (Bitmap)resource;

        try {
            try {
                CustomHolderMessagesActivity.saveScaledBitmap(activity, bitmap, fileName);
                final ChatMessage newMsg = activity.createChatMessage(fileName, "IMAGE", ".jpg", 0);

                if (ChatMessagesBaseActivity.pageCounter.get() == 0)
                    activity.runOnUiThread(new SubscribeTask(this, newMsg, 2));

                if (NetworkUtils.isNetworkAvailable()) {
                    ArrayList<ChatMessage> list = new ArrayList<>();
                    list.add(newMsg);
                    activity.sendMessages(list);
                }
            } catch (Exception e) {
                // A failed save, message build or send returns early, so the image at imagePath is
                // kept, but the finally block still hides the spinner and quits the thread.
                activity.runOnUiThread(new ActionRunnable(this, 6));
                Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                CustomHolderMessagesActivity.deleteMediaFiles(activity, fileName);
                return false;
            }

            try {
                // Removing the source image is best-effort; any exception from the delete is
                // swallowed.
                new File(imagePath).delete();
            } catch (Exception e) {}
        } finally {
            activity.runOnUiThread(() -> hideLoadingView(this));
            thread.quitSafely();
        }

        // Returning false, as on every path here, lets Glide go on to deliver the resource to its
        // target.
        return false;
    }

}
