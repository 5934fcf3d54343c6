/*
 * A Runnable that must run on the UI thread because it builds and shows a dialog: an empty title,
 * the given message, and an OK button with no listener of its own.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import dialogs.DialogFactory;

/** Tells the user, on the UI thread, that a picked video could not be put into the chat. */
public final class CompressionFailedNotifier implements Runnable {
    public final CustomHolderMessagesActivity activity;
    public final String message;

    public CompressionFailedNotifier(CustomHolderMessagesActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        DialogFactory.DialogBuilders.INSTANCE.createInfoDialog(activity, "", message,
                activity.getString(android.R.string.ok), null).show();
    }
}
