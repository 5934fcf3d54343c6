/*
 * Handles the result of picking a video for the room chat. It checks the MIME type, that the file
 * exists locally and that it is at most 50 MB, then inserts the media on its own worker thread
 * through MediaInsertRunnable. Each rejected case shows a toast. The same object also routes
 * avatar clicks to the activity's user menu.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomIncomingImageMessageViewHolder;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.io.File;
import java.util.UUID;

import com.cyrotia.audioguide.data.questions.MediaInsertRunnable;
import logging.Logger;

public final class VideoPickResultCallback implements ActivityResultCallback<ActivityResult>,
		CustomIncomingImageMessageViewHolder.OnAvatarClickListener {

	public final CustomHolderMessagesActivity activity;

	public VideoPickResultCallback(CustomHolderMessagesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onActivityResult(ActivityResult result) {
		if (result.getResultCode() == Activity.RESULT_OK) {
			try {
				// A null result intent, data or MIME type throws and ends in the generic error
				// toast below.
				Uri selectedImageUri = result.getData().getData();
				String mime = activity.getMimeType(selectedImageUri);
				if (!mime.contains("video")) {
					AGActionBarActivity.showToast(activity.getString(R.string.chat_file_not_video));
					return;
				} else {
					String localPath = ChatMessagesBaseActivity.resolveFilePath(activity, selectedImageUri);
					File mediaFile = new File(localPath);
					if (!mediaFile.exists()) {
						AGActionBarActivity.showToast(activity.getResources().getString(R.string.object_not_found));
						return;
					} else {
						long maxFileSizeMb = 50;
						float mb = mediaFile.length() / (1024f * 1024f);
						// The limit is 50 × 1,048,576 = 52,428,800 bytes. A 62,914,560-byte file
						// shows "60", and the shown size is truncated, so a 50.5 MB file reads
						// "50".
						if (mediaFile.length() > maxFileSizeMb * 1024L * 1024L) {
							String mbString = "" + (int) mb;
							String tooLarge = String.format(activity.getResources().getString(R.string.chat_file_too_large), mbString, "50");
							activity.runOnUiThread(() -> AGActionBarActivity.showToast(tooLarge));
						} else {
							// The UUID plus the current time also names the worker thread, giving
							// one thread per inserted file.
							String insertId = UUID.randomUUID().toString() + System.currentTimeMillis();
							HandlerThread workerThread = new HandlerThread(insertId);
							workerThread.start();
							new Handler(workerThread.getLooper()).post(new MediaInsertRunnable(this.activity, insertId, mediaFile, workerThread));
						}
					}
				}
			} catch (Exception ex) {
				AGActionBarActivity.showToast(activity.getResources().getString(R.string.something_went_wrong));
				Logger.error("CustomHolderMessagesActivity", "Exception!!!", ex);
			}
		} else {
			app.prefs.PreferenceWriteHelper.showToast(activity, R.string.bad_result);
		}

		// The early returns for a non-video or missing file skip this reset; every other path,
		// including caught errors, reaches it.
		activity.needsRefresh = false;
	}

	@Override
	public void onAvatarClick(ImageView v, String userId) {
		activity.showUserMenu(v, userId);
	}
}
