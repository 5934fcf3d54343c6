/*
 * Reloads a chat room's newest page. perform calls loadMessages(0), which also resets the page
 * counter to 0 so that new messages join the list again.
 */
package com.cyrotia.audioguide.ui.activities.chat;

/**
 * A refresh of a chat room that the switch tasks run on the UI thread (FilterTagsTask 5,
 * DispatchTask 6): the room reloads its newest page of messages.
 */
public final class ChatAction {
    public final CustomHolderMessagesActivity activity;

    public ChatAction(CustomHolderMessagesActivity activity) {
        this.activity = activity;
    }

    public static void perform(ChatAction action) {
        action.activity.loadMessages(0);
    }
}
