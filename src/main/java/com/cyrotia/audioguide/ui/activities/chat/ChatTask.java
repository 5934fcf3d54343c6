/*
 * Holds a room screen so that the static execute, given only the task, can ask that room to send.
 */
package com.cyrotia.audioguide.ui.activities.chat;

/**
 * The send step of a chat room that ObfuscatedSwitchRunnable 7 runs: the room hands its unsent
 * messages to the send queue (sendMessages with null sends every pending one).
 */
public final class ChatTask {
    public final CustomHolderMessagesActivity activity;

    public ChatTask(CustomHolderMessagesActivity activity) {
        this.activity = activity;
    }

    public static void execute(ChatTask task) {
        task.activity.sendMessages(null);
    }
}
