/*
 * Holds the chat's folder paths and makes key pairs with the app's shared LazySodium instance,
 * which it creates on first use.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.util.Base64;

import com.cyrotia.audioguide.AGApplication;
import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.interfaces.Box;

import java.io.File;

import utils.NetworkUtils;

/**
 * The chat's folders and key pairs. chatDir holds the opened media files of the messages (named as
 * the message content says), photosDir the profile photos.
 */
public final class ChatUtils {
    /**
     * Computed once when the class loads, from the storage path at that moment.
     */
    public static final String chatDir = NetworkUtils.getStoragePath() + File.separator + "chat";
    public static final String photosDir = chatDir + File.separator + "photos";

    private ChatUtils() {
    }

    /** A new sealed-box key pair as {public key, private key}, both Base64 without line breaks. */
    public static String[] generateKeyPair() {
        // The shared instance is created here if nothing has made it yet.
        if (AGApplication.lazySodium == null) {
            AGApplication.lazySodium = new LazySodiumAndroid(new SodiumAndroid());
        }
        byte[] publicKey = new byte[Box.PUBLICKEYBYTES];
        byte[] privateKey = new byte[Box.SECRETKEYBYTES];
        if (!AGApplication.lazySodium.cryptoBoxKeypair(publicKey, privateKey)) {
            // Key generation can fail and give null, so callers must check before indexing the
            // result.
            return null;
        }
        // NO_WRAP keeps each encoded key on a single line.
        return new String[]{Base64.encodeToString(publicKey, Base64.NO_WRAP), Base64.encodeToString(privateKey, Base64.NO_WRAP)};
    }
}
