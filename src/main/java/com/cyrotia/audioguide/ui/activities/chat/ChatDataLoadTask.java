/*
 * Carries a target, an argument and a kind, and runs only kind 2. Every other kind returns without
 * doing anything.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.os.HandlerThread;

import app.tasks.UiActionTask;
import logging.Logger;

/**
 * One of the app's small tasks that the minifier merged. Kind 2: the
 * chat start page's load on its own thread: the unsent changes go out, the chat data comes in,
 * then the partner list is drawn (UiActionTask 3) and the thread quits.
 */
public final class ChatDataLoadTask implements Runnable {
    public final Object target;
    public final Object argument;
    public final int kind;

    public ChatDataLoadTask(Object target, Object argument, int kind) {
        this.target = target;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) {
            ChatStartActivity activity = (ChatStartActivity) target;
            HandlerThread thread = (HandlerThread) argument;
            try {
                // Sending runs before syncing; if sending throws, the sync is skipped, because
                // both are in the same try.
                new HttpUtility.ChatSendTask(null).call();
                new HttpUtility.ChatSyncTask().call();
            } catch (Exception e) {
                Logger.error("ChatStartActivity", "Exception!!!", e);
            } finally {
                // The UI step and the thread quit sit in finally, so the partner list is drawn and
                // the thread ends even when the network work failed.
                activity.runOnUiThread(new UiActionTask(activity, 3));
                thread.quitSafely();
            }
        }
    }
}
