/*
 * Wraps the chat room screen so its media request can report back. onResult takes the callback as
 * its argument and hides that screen's loading spinner through the activity's static helper.
 */
package com.cyrotia.audioguide.ui.activities.chat;

/**
 * The answer to a chat room's media request: a result hides the room's spinner
 * (ViewSwitchRunnable 6), a failure also shows the error (ObfuscatedSwitchRunnable 8).
 */
public final class MessageCallback {
    public final CustomHolderMessagesActivity activity;

    public MessageCallback(CustomHolderMessagesActivity activity) {
        this.activity = activity;
    }

    public static void onResult(MessageCallback callback) {
        CustomHolderMessagesActivity.hideSpinner(callback.activity);
    }
}
