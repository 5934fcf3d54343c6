/*
 * Runs on its own HandlerThread after a voice recording. It has the activity store the recording
 * as an AUDIO message, adds it to the list when the user is on the newest page, and sends it at
 * once when the network is up. Any failure is logged and reported with a toast on the UI thread,
 * and the thread is always quit at the end.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.os.HandlerThread;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.common.data.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;
import utils.NetworkUtils;

/**
 * Stores the recorded voice message (ChatUtils.chatDir/<prefix>.mp4), shows it at the top of the
 * newest page and sends it when online; then quits its thread.
 */
public final class AudioSaveOrScrollTask implements Runnable {
    public final CustomHolderMessagesActivity activity;
    /**
     * Name of the recorded file without its .mp4 extension.
     */
    public final String filePrefix;
    /**
     * Length of the recording, passed unchanged to the stored message and to the voice row.
     */
    public final int duration;
    public final HandlerThread thread;

    public AudioSaveOrScrollTask(CustomHolderMessagesActivity activity, String filePrefix, int duration, HandlerThread thread) {
        this.activity = activity;
        this.filePrefix = filePrefix;
        this.duration = duration;
        this.thread = thread;
    }

    @Override
    public void run() {
        try {
            ChatMessage chatMessage = activity.createChatMessage(filePrefix, "AUDIO", ".mp4", duration);
            // pageCounter is 0 only on the newest page; on an older page the new row is not
            // inserted into the list.
            if (ChatMessagesBaseActivity.pageCounter.get() == 0) {
                Message message = new Message(chatMessage.id, new User(chatMessage.senderId, "", "currently_not_used", true), null);
                // The player's path is chatDir joined with the message content, which names the
                // stored file.
                message.setVoice(new Message.Voice(ChatUtils.chatDir + File.separator + chatMessage.content, duration));
                // The adapter is changed only on the UI thread; addToStart puts the row at the top
                // and scrolls to it.
                activity.runOnUiThread(() -> activity.messagesAdapter.addToStart(message, true));
            }
            if (NetworkUtils.isNetworkAvailable()) {
                List<ChatMessage> messages = new ArrayList<>();
                messages.add(chatMessage);
                // When offline, this task does not send the message.
                activity.sendMessages(messages);
            }
        } catch (Exception e) {
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
            activity.runOnUiThread(() -> AGActionBarActivity.showToast(activity.getString(R.string.something_went_wrong)));
        } finally {
            // quitSafely sits in finally so the looper stops even after a failure, once the
            // messages already due have been handled.
            thread.quitSafely();
        }
    }
}
