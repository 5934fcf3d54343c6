/*
 * Downloads one encrypted chat media item and writes its decrypted bytes to filePath, ending the
 * HandlerThread it is given once it is done. It sends an authorized GET to the chat media endpoint
 * and saves the response to a temporary file in ChatUtils.chatDir. It then opens that file as a
 * libsodium sealed box with the Base64 key pair and writes the plaintext. Success posts
 * CustomHolderMessagesActivity.onDownloadFinished to the UI thread, while any exception or error
 * posts a DeferredTask instead. The temporary file, connection and stream are released on every
 * path.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.cyrotia.audioguide.AGApplication;
import android.app.Activity;
import android.os.HandlerThread;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;

import app.listeners.DeferredTask;
import app.prefs.AppPreferences;
import utils.BitmapDecoder;
import logging.Logger;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;

public final class ChatMediaDownloadTask implements Runnable {

    public final CustomHolderMessagesActivity activity;
    public final String filePath;
    public final String mediaId;
    public final String publicKey;
    public final String secretKey;
    public final Activity uiActivity;
    public final ProgressBar progressBar;
    public final String messageKey;
    public final View rootView;
    public final HandlerThread thread;

    public ChatMediaDownloadTask(CustomHolderMessagesActivity activity, String filePath, String mediaId, String publicKey, String secretKey, Activity uiActivity, ProgressBar progressBar, String messageKey, View rootView, HandlerThread thread) {
        this.activity = activity;
        this.filePath = filePath;
        this.mediaId = mediaId;
        this.publicKey = publicKey;
        this.secretKey = secretKey;
        this.uiActivity = uiActivity;
        this.progressBar = progressBar;
        this.messageKey = messageKey;
        this.rootView = rootView;
        this.thread = thread;
    }

    @Override
    public final void run() {
        CustomHolderMessagesActivity activity = this.activity;
        String filePath = this.filePath;
        String mediaId = this.mediaId;
        String publicKey = this.publicKey;
        String secretKey = this.secretKey;
        Activity uiActivity = this.uiActivity;
        ProgressBar progressBar = this.progressBar;
        String messageKey = this.messageKey;
        View rootView = this.rootView;
        HandlerThread thread = this.thread;

        String lastGeneratedRandomString = CustomHolderMessagesActivity.lastGeneratedRandomString;

        // Turns false only in the catch block, so a null stream or a null saved file still leaves
        // it true.
        boolean success = true;
        File encrypted = null;
        InputStream is = null;
        HttpURLConnection conn = null;

        try {
            String filename = null;
            // Only the last path segment names the temp file: "/data/chat/a.jpg" gives "a.jpg",
            // but a slash at index 0, as in "/a.jpg", is not stripped, and a path with no slash is
            // used whole.
            int index = filePath.lastIndexOf("/");
            if (index > 0)
                filename = filePath.substring(index + 1);
            else
                filename = filePath;

            URL url = null;
            String chatProfileId = AppPreferences.instance.getChatProfileId();
            // When a chat profile id is stored it is appended as an extra path segment after the
            // media id, and either URL is passed through HttpRequestHelper.route before use.
            if (chatProfileId != null)
                url = new URL(HttpRequestHelper.route("https://media.example/rest/chat/media/" + mediaId + "/" + AppPreferences.instance.getChatProfileId()));
            else
                url = new URL(HttpRequestHelper.route("https://media.example/rest/chat/media/" + mediaId));

            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty ("Content-Type", "application/json; charset=UTF-8");

            String token = AppPreferences.instance.getTokenForChat();
            // Falls back to the hotel token when no chat token is stored.
            if (token == null)
                token = HotelInfoPreferences.getToken();
            conn.setRequestProperty ("Authorization", "Bearer " + token);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Connection", "keep-alive");

            is = conn.getInputStream();

            if (is != null) {
                // The trailing '_' gives the encrypted copy a name distinct from filename; the
                // copy is deleted in the finally block.
                encrypted = BitmapDecoder.saveStreamToFile(is, ChatUtils.chatDir, filename + '_');

                if (encrypted != null) {
                    byte[] encdata = FileUtils.readFileToByteArray(encrypted);

                    byte[] publicKeyBytes = Base64.decode(publicKey, Base64.NO_WRAP);
                    byte[] secretKeyBytes = Base64.decode(secretKey, Base64.NO_WRAP);

                    // sealed box overhead: ephemeral public key plus MAC
                    final byte[] decrypted = new byte[encdata.length - 48];
                    // With the buffer sized above, a 1048-byte download yields 1000 bytes of
                    // plaintext, while a download under 48 bytes makes the array size negative and
                    // that exception lands in the catch below.
                    boolean res = AGApplication.lazySodium.cryptoBoxSealOpen(decrypted, encdata, encdata.length, publicKeyBytes, secretKeyBytes);
                    // A failed open throws AssertionError, which the catch below handles like any
                    // exception, so nothing is written to filePath.
                    Assert.assertTrue(res);

                    // try-with-resources closes the output file even if the write throws.
                    try (FileOutputStream output = new FileOutputStream(filePath)) {
                        output.write(decrypted);
                    }
                }
            }
        } catch (Exception | Error e) {
            // Errors are caught along with exceptions, so the AssertionError above still reaches
            // the UI and the thread still quits.
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
            success = false;
            uiActivity.runOnUiThread(new DeferredTask(activity, progressBar, 2));
        } finally {
            // The encrypted temp copy is removed whether or not decryption succeeded.
            if (encrypted != null)
                encrypted.delete();

            if (conn != null)
                conn.disconnect();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.error("CustomHolderMessagesActivity", "On close stream", e);
                }
            }

            // The UI callback is posted only after the connection and stream have been released.
            if (success)
                uiActivity.runOnUiThread(() -> CustomHolderMessagesActivity.onDownloadFinished(activity, progressBar, messageKey, uiActivity, filePath, rootView, mediaId));

            // Runs on every path, ending the HandlerThread once its already queued work is done.
            thread.quitSafely();
        }
    }

}
