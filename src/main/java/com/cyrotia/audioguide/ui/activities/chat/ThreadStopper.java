/*
 * Work for a dedicated HandlerThread that ends the thread itself. Kind 0 runs the chat send task
 * once, any other kind does nothing, and in every case the thread is quit afterwards.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.os.HandlerThread;

import logging.Logger;

/**
 * Runs on its own handler thread and quits that thread when done. Kind 0 sends the chat changes
 * that are not on the server yet (ChatCommonParentActivity.startCleanupThread).
 */
public final class ThreadStopper implements Runnable {
    public final HandlerThread thread;
    public final int kind;

    public ThreadStopper(HandlerThread thread, int kind) {
        this.thread = thread;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            if (kind == 0) {
                new HttpUtility.ChatSendTask(null).call();
            }
        } catch (Exception e) {
            Logger.error("ThreadStopper", "Exception!!!", e);
        } finally {
            // This is in finally so a failed send still ends the thread; quitSafely lets messages
            // that are already due run before the looper stops.
            thread.quitSafely();
        }
    }
}
