/*
 * Downloads one encrypted chat media file on a worker thread, decrypts it into filePath and
 * reports back to the UI thread. The request carries a bearer token. The payload is saved to a
 * temporary file in the chat directory, opened with libsodium's sealed box call and written out.
 * Success posts ShowMessagesRunnable; any Exception or Error posts DeferredTask instead.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.cyrotia.audioguide.AGApplication;
import android.app.Activity;
import android.os.HandlerThread;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import logging.Logger;
import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import app.prefs.AppPreferences;
import app.listeners.DeferredTask;
import utils.BitmapDecoder;

public final class DownloadTask implements Runnable {
	public final MessagesHistoryActivity activity;
	public final String filePath;
	public final String mediaId;
	public final String cipherNonce;
	public final String publicKey;
	public final Activity uiActivity;
	public final ProgressBar progressBar;
	public final String messageText;
	public final View messageView;
	public final HandlerThread workerThread;

	public DownloadTask(MessagesHistoryActivity activity, String filePath, String mediaId, String cipherNonce, String publicKey, Activity uiActivity,
					ProgressBar progressBar, String messageText, View messageView, HandlerThread workerThread) {
		this.activity = activity;
		this.filePath = filePath;
		this.mediaId = mediaId;
		this.cipherNonce = cipherNonce;
		this.publicKey = publicKey;
		this.uiActivity = uiActivity;
		this.progressBar = progressBar;
		this.messageText = messageText;
		this.messageView = messageView;
		this.workerThread = workerThread;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		File tempFile = null;
		boolean fail = false;
		InputStream is = null;

		try {
			// The file name is the text after the last slash, so "/a/b/pic.jpg" gives "pic.jpg". A
			// path with no slash, or only one at index 0, is used whole.
			int slash = filePath.lastIndexOf("/");
			String fileName = filePath;
			if (slash > 0) {
				fileName = filePath.substring(slash + 1);
			}

			URL url = null;
			String profileId = AppPreferences.instance.getChatProfileId();
			// The chat profile id, when set, is added as an extra path segment after the media id.
			if (profileId != null)
				url = new URL(HttpRequestHelper.route("https://media-host.example/rest/chat/media/" + mediaId + "/" + AppPreferences.instance.getChatProfileId()));
			else
				url = new URL(HttpRequestHelper.route("https://media-host.example/rest/chat/media/" + mediaId));

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			String token = AppPreferences.instance.getTokenForChat();
			if (token == null)
				token = HotelInfoPreferences.getToken();
			conn.setRequestProperty("Authorization", "Bearer " + token);
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Connection", "keep-alive");
			is = conn.getInputStream();

			if (is != null) {
				tempFile = BitmapDecoder.saveStreamToFile(is, ChatUtils.chatDir, fileName + "_");
				// If the stream or temp file is null, nothing is written, but fail stays false, so
				// the success runnable is still posted.
				if (tempFile != null) {
					// The buffer below is 48 bytes smaller than the download, so a 1,048-byte
					// download gives 1,000 bytes. A download under 48 bytes throws there and lands
					// in the catch.
					byte[] encryptedBytes = FileUtils.readFileToByteArray(tempFile);
					byte[] nonce = Base64.decode(cipherNonce, Base64.NO_WRAP);
					byte[] pubKey = Base64.decode(publicKey, Base64.NO_WRAP);
					// sealed box overhead is 48 bytes
					byte[] decryptedBytes = new byte[encryptedBytes.length - 48];

					boolean success = AGApplication.lazySodium.cryptoBoxSealOpen(decryptedBytes, encryptedBytes, encryptedBytes.length, nonce, pubKey);
					// A failed open raises an AssertionError, which is an Error rather than an
					// Exception; that is why the catch also takes Error.
					Assert.assertTrue(success);

					try (FileOutputStream fos = new FileOutputStream(filePath)) {
						fos.write(decryptedBytes);
					}
				}
			}
		} catch (Exception | Error ex) {
			Logger.error("MessagesHistoryActivity", "Exception!!!", ex);
			fail = true;
			// The fail flag keeps finally from also posting the success runnable.
			uiActivity.runOnUiThread(new DeferredTask(activity, progressBar, 2));
		} finally {
			// close everything
			if (tempFile != null) {
				// The encrypted temp copy is removed whether or not decryption worked.
				tempFile.delete();
			}
			if (conn != null) {
				conn.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
					Logger.error("MessagesHistoryActivity", "On close stream", ioe);
				}
			}
			if (!fail) {
				uiActivity.runOnUiThread(new ShowMessagesRunnable(activity, progressBar, messageText, uiActivity, filePath, messageView, mediaId));
			}
			// Quitting last ends this task's own worker looper once run returns, on both paths.
			workerThread.quitSafely();
		}
	}
}
