/*
 * Shared setup for the chat tests. It registers devices against the backend, runs the app's sync
 * and send tasks, and writes messages and rooms as other users or the app would.
 * HttpRequestHelper's token is global, so each helper that registers or logs in changes whose
 * requests follow. joinChat must come first, because say, sealToRoom and ownRoom read the
 * partner's room and the user's own record from ChatDB. useThisTestsFolders and dropChat reset
 * static state through reflection at the start and end of each test.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;
import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.data.sqllite.ChatDBHelper;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.goterl.lazysodium.interfaces.Box;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import app.prefs.AppPreferences;
import utils.NetworkUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The chat tests' start: a device registered at the partner's city, as the start page leaves it. */
public final class ChatTesting {
    /** The partner's chat admin (partners.json), who answers for the partner. */
    static final String ADMIN = "65b2d1ef0c0a2b3c4d5e6f01";

    /**
     * Holds only static helpers.
     */
    private ChatTesting() {
    }

    /** Registers a device with the partner in its history; returns its token. */
    static String register(String deviceId) {
        Map<String, Object> device = new HashMap<>();
        device.put("deviceId", deviceId);
        String token = (String) HttpRequestHelper.sendPostRequest("https://api.example/rest/auth/registerAnonym", device).getBody().get("token");
        // Only HttpRequestHelper gets the token. Callers decide whether to also store it as the
        // app's own.
        HttpRequestHelper.setToken(token);
        Map<String, Object> city = new HashMap<>();
        city.put("language", "en");
        city.put("destinationId", VIENNA);
        city.put("confirmState", 1);
        // Confirming the partner's city puts it in this device's history, which the chat tests
        // start from.
        HttpRequestHelper.sendPostRequest("https://api.example/rest/qrresolver/validateWithConfirmation", city);
        return token;
    }

    /** The app's device: registered, its public key sent and the partner's room key received. */
    static void joinChat() throws Exception {
        // The chat's folders and the FileProvider's roots must be in place before the sync stores
        // anything.
        useThisTestsFolders();
        HotelInfoPreferences.storeToken(register("device-1"));
        // The first sync stores the chat and the user's record. The send uploads the public key.
        // The second sync brings back the room key sealed to it. Swapping these steps leaves the
        // room key missing.
        new HttpUtility.ChatSyncTask().call();
        new HttpUtility.ChatSendTask(null).call();
        new HttpUtility.ChatSyncTask().call();
    }

    /** The partner's admin, logged in on the partner's device, writes in the partner's room. */
    static void partnerSays(String message) {
        Map<String, Object> login = new HashMap<>();
        login.put("login", "reception@donaublick.example");
        login.put("password", "donau-2024");
        // Logs in as the partner's admin, so HttpRequestHelper's token now acts for the partner.
        HttpRequestHelper.setToken((String) HttpRequestHelper.sendPostRequest("https://api.example/rest/auth/delayedLogin", login).getBody().get("token"));
        say(ADMIN, message);
    }

    /** Another guest of the partner, on another device, writes in the partner's room; returns the guest's id. */
    static String guestSays(String message) {
        register("device-2");
        // The first user that getMessages lists is taken as the other guest.
        Map<?, ?> guest = (Map<?, ?>) ((List<?>) HttpRequestHelper.sendPostRequest("https://api.example/rest/chat/getMessages", new HashMap<String, Object>()).getBody().get("users")).get(0);
        say((String) guest.get("id"), message);
        return (String) guest.get("id");
    }

    /** Sends, with the token set, a text sealed to the partner's room key. */
    private static void say(String senderId, String message) {
        // The content is sent as Base64 without line breaks, the form the sync decodes.
        byte[] sealed = sealToRoom(message.getBytes(StandardCharsets.UTF_8));
        Map<String, Object> send = new HashMap<>();
        // A random id keeps repeated messages from colliding.
        send.put("messages", List.of(Map.of("id", UUID.randomUUID().toString(), "roomId", DONAUBLICK, "senderId", senderId, "type", "TEXT",
                "dateCreated", System.currentTimeMillis(), "content", Base64.encodeToString(sealed, Base64.NO_WRAP))));
        HttpRequestHelper.sendPostRequest("https://api.example/rest/chat/sendMessages", send);
    }

    /** The bytes sealed to the partner's room key, as its members send texts and media. */
    static byte[] sealToRoom(byte[] plain) {
        // A sealed box is the plaintext plus SEALBYTES (48 in libsodium), e.g. a 5-byte text
        // becomes 53 bytes.
        byte[] sealed = new byte[plain.length + Box.SEALBYTES];
        AGApplication.lazySodium.cryptoBoxSeal(sealed, plain, plain.length,
                Base64.decode(ChatDB.getInstance().getChatRoomById(DONAUBLICK).publicKey, Base64.NO_WRAP));
        return sealed;
    }

    /** A private room of the user's own at the partner, as the partner list's "New room" makes it; returns the user's id. */
    static String ownRoom(String id) throws Exception {
        ChatDB db = ChatDB.getInstance();
        String me = db.getChatUserById(null).roomId;
        // keys[0] is stored as the room's public key and keys[1] as its secret key.
        String[] keys = ChatUtils.generateKeyPair();
        ChatRoom room = new ChatRoom();
        room.id = id;
        room.type = 2;
        room.general = "false";
        room.ownerId = me;
        room.hotelId = DONAUBLICK;
        room.publicKey = keys[0];
        room.dateCreated = System.currentTimeMillis();
        // The room is inserted with the user as its only member, along with the secret key.
        db.insertChatRoomByMyOwn(room, new HashSet<>(Set.of(me)), keys[1]);
        Map<String, String> cipherKeys = AppPreferences.instance.getStringMap("cipherKeys");
        cipherKeys.put(id, keys[1]);
        // The updated map is written back with setMap so the new room's key is persisted.
        AppPreferences.instance.setMap(cipherKeys, "cipherKeys");
        return me;
    }

    /**
     * ChatUtils' folders are fixed when the class loads, inside the application folder of the test
     * that loaded it, which Robolectric deletes after that test: each test makes them again, and
     * the file provider (whose roots are kept from its first use) is given them as its files folder.
     */
    private static void useThisTestsFolders() throws Exception {
        // Recreated because the previous test's application folder has been deleted.
        new File(ChatUtils.photosDir).mkdirs();
        forgetFileProviderRoots();
        Context app = RuntimeEnvironment.getApplication();
        // The wrapper reports chatDir's parent as the files folder. Calling getUriForFile after
        // the cache is cleared rebuilds the provider's roots from it.
        FileProvider.getUriForFile(new ContextWrapper(app) {
            @Override
            public File getFilesDir() {
                return new File(ChatUtils.chatDir).getParentFile();
            }
        }, app.getPackageName() + ".fileprovider", new File(ChatUtils.chatDir, "roots"));
    }

    private static void forgetFileProviderRoots() throws Exception {
        // sCache is FileProvider's static cache of roots per authority. Clearing it forces a
        // rebuild on next use.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * The chat database is a file and a singleton outside the test's application: each test starts
     * without it. The test's room pollers, which would go on into the next test, quit.
     */
    public static void dropChat() throws Exception {
        // Done before the database is closed, so the room pollers see it first.
        AppData.getInstance().setLastChatName("closed");
        Field instance = ChatDB.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ChatDB db = (ChatDB) instance.get(null);
        // Null when no test in this JVM has opened the database yet.
        if (db != null) {
            Field helper = ChatDB.class.getDeclaredField("helper");
            helper.setAccessible(true);
            ((ChatDBHelper) helper.get(db)).close();
            // Clears the singleton so the next getInstance builds a fresh database.
            instance.set(null, null);
        }
        // SQLiteDatabase.deleteDatabase removes the file along with its journal files.
        SQLiteDatabase.deleteDatabase(new File(ChatDBHelper.DATABASE_FULL_NAME));
        // The cached roots point at this test's folder, which is deleted after the test.
        forgetFileProviderRoots();
    }
}
