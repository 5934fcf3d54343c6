package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.os.HandlerThread;

import com.cyrotia.audioguide.ui.activities.chat.ChatStartActivity;
import com.cyrotia.audioguide.ui.activities.chat.HttpUtility;

import app.tasks.UiActionTask;
import logging.Logger;

/**
 * One of the app's small tasks that the minifier merged and placed under this name. Kind 2: the
 * chat start page's load on its own thread: the unsent changes go out, the chat data comes in,
 * then the partner list is drawn (UiActionTask 3) and the thread quits.
 */
public final class b_2 implements Runnable {
    public final Object target;
    public final Object argument;
    public final int kind;

    public b_2(Object target, Object argument, int kind) {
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
                new HttpUtility.ChatSendTask(null).call();
                new HttpUtility.ChatSyncTask().call();
            } catch (Exception e) {
                Logger.error("ChatStartActivity", "Exception!!!", e);
            } finally {
                activity.runOnUiThread(new UiActionTask(activity, 3));
                thread.quitSafely();
            }
        }
    }
}
