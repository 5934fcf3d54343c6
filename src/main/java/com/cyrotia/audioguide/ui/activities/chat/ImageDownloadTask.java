/*
 * Downloads an encrypted chat media file, opens it as a libsodium sealed box with the given key
 * pair, writes the plain bytes to filePath and shows them in the image view. The task runs on the
 * HandlerThread it is given and quits that thread as its last step. The ciphertext is kept briefly
 * in the chat directory under a "ciphered_" name and deleted in the finally block, while the
 * decrypted file at filePath stays. Failures are logged and leave the image view unchanged.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import com.cyrotia.utils.hotels.HttpRequestHelper;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.HandlerThread;
import android.util.Base64;
import android.widget.ImageView;

import com.goterl.lazysodium.interfaces.Box;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;

import logging.Logger;
import utils.BitmapDecoder;
import app.prefs.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;

public final class ImageDownloadTask implements Runnable {
    /**
     * Base64 key pair for the sealed box; if either key is null, no request is made and the task
     * only quits its thread.
     */
    public final String publicKey;
    public final String secretKey;
    public final String mediaId;
    public final String filePath;

    /**
     * Quit at the end of run on every path, so the thread is not available for further work
     * afterwards.
     */
    public final HandlerThread thread;
    public final Activity activity;
    public final ImageView imageView;

    public ImageDownloadTask(HandlerThread thread, String filePath, Activity activity, ImageView imageView, String mediaId, String publicKey, String secretKey) {
        this.thread = thread;
        this.filePath = filePath;
        this.activity = activity;
        this.imageView = imageView;
        this.mediaId = mediaId;
        this.publicKey = publicKey;
        this.secretKey = secretKey;
    }

    @Override
    public final void run() {
        String filePath = this.filePath;
        String mediaId = this.mediaId;
        String publicKey = this.publicKey;
        Drawable drawable = null;
        if (publicKey != null && this.secretKey != null) {
            Box.Native sodium = AGApplication.lazySodium;
            InputStream in = null;
            HttpURLConnection conn = null;
            File destF = null;

            try {
                String fName = filePath;
                // Keeps only the part after the last slash, so "a/b/c.jpg" gives "c.jpg"; a slash
                // at index 0 is not stripped, so "/c.jpg" stays whole.
                int fNamePos = filePath.lastIndexOf("/");
                if(fNamePos > 0){
                    fName = fName.substring(fNamePos + 1);
                }
                URL url;
                // The profile id is added as an extra path segment only when one is stored.
                if(AppPreferences.instance.getChatProfileId() != null){
                    url = new URL(HttpRequestHelper.route("https://chat.example/rest/chat/media/" + mediaId + "/" + AppPreferences.instance.getChatProfileId()));
                }
                else {
                    url = new URL(HttpRequestHelper.route("https://chat.example/rest/chat/media/" + mediaId));
                }
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Falls back to the hotel token when no chat token is stored.
                String chatToken = AppPreferences.instance.getTokenForChat();
                if (chatToken == null) {
                    chatToken = HotelInfoPreferences.getToken();
                }
                conn.setRequestProperty("Authorization", "Bearer " + chatToken);
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Connection", "keep-alive");
                in = conn.getInputStream();
                if (in != null) {
                    try {
                        // The ciphertext is saved to a temporary file first; once destF is set,
                        // the finally block deletes it whether or not decryption succeeds.
                        destF = BitmapDecoder.saveStreamToFile(in, ChatUtils.chatDir, "ciphered_" + fName);
                        byte[] sealed = FileUtils.readFileToByteArray(destF);
                        byte[] pk = Base64.decode(publicKey, Base64.NO_WRAP);
                        byte[] sk = Base64.decode(secretKey, Base64.NO_WRAP);
                        // A sealed box carries 48 bytes of overhead
                        byte[] out = new byte[sealed.length - 48];
                        // A failed open throws an AssertionError, which the catch below takes as
                        // an Error, so nothing is written to filePath; input shorter than the
                        // 48-byte overhead gives a negative array size, which that catch also
                        // takes.
                        Assert.assertTrue(sodium.cryptoBoxSealOpen(out, sealed, sealed.length, pk, sk));
                        try (FileOutputStream fos = new FileOutputStream(filePath)) {
                            fos.write(out);
                        }
                        // May be null if the written bytes cannot be decoded, which leaves the
                        // view untouched.
                        drawable = Drawable.createFromPath(filePath);
                    } catch (Exception | Error ex) {
                        Logger.error("ImageDownloader", "Exception!!!", ex);
                    }
                }
            } catch (Exception | Error e) {
                Logger.error("ImageDownloader", "Exception!!!", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Logger.error("ImageDownloader", "On close stream", e);
                    }
                }
                if (destF != null) {
                    destF.delete();
                }
            }
        }
        // Copied into a final local so the UI runnable can capture it.
        final Drawable result = drawable;
        if (result != null) {
            if (activity != null && imageView != null) {
                // The view may only be changed on the main thread, so the update is posted there,
                // and this worker thread does not wait for it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            imageView.setImageDrawable(result);
                        } catch (Exception ex) {
                            Logger.error("ImageDownloader", "Exception!!!", ex);
                        }
                    }
                });
            }
        }
        // The UI update has only been posted at this point, so the image may appear after the
        // worker thread has stopped.
        thread.quit();
    }
}
