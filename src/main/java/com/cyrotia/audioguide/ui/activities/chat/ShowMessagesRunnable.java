/*
 * Carries a finished download's details onto the UI thread, where DownloadTask posts it, and hands
 * them to MessagesHistoryActivity.onFileDownloaded.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

public final class ShowMessagesRunnable implements Runnable {
	public final ChatCommonParentActivity activity;
	public final ProgressBar progressBar;
	public final String messageText;
	public final Activity uiActivity;
	public final String filePath;
	public final View messageView;
	public final String mediaId;

	public ShowMessagesRunnable(ChatCommonParentActivity activity, ProgressBar progressBar, String messageText, Activity uiActivity,
							 String filePath, View messageView, String mediaId) {
		this.activity = activity;
		this.progressBar = progressBar;
		this.messageText = messageText;
		this.uiActivity = uiActivity;
		this.filePath = filePath;
		this.messageView = messageView;
		this.mediaId = mediaId;
	}

	@Override
	public void run() {
		// The field is typed as ChatCommonParentActivity, but this cast means it must hold a
		// MessagesHistoryActivity when run.
		MessagesHistoryActivity.onFileDownloaded((MessagesHistoryActivity)activity, progressBar, messageText, uiActivity,
				filePath, messageView, mediaId);
	}
}
