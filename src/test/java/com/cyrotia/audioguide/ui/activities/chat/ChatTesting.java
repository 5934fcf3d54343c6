package com.cyrotia.audioguide.ui.activities.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.data.sqllite.ChatDBHelper;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.prefs.AppPreferences;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The chat tests' start: a device registered at the partner's city, as the start page leaves it. */
final class ChatTesting {
    static final String HOTEL = "64a1c0de0c0a1b2c3d4e5f01";

    private ChatTesting() {
    }

    /** Registers a device with the partner in its history; returns its token. */
    static String register(String deviceId) {
        Map<String, Object> device = new HashMap<>();
        device.put("deviceId", deviceId);
        String token = (String) HttpRequestHelper.sendPostRequest("https://api.example/rest/auth/registerAnonym", device).getBody().get("token");
        HttpRequestHelper.setToken(token);
        Map<String, Object> city = new HashMap<>();
        city.put("language", "en");
        city.put("destinationId", "550000ec0b75baa0b365dad9");
        city.put("confirmState", 1);
        HttpRequestHelper.sendPostRequest("https://api.example/rest/qrresolver/validateWithConfirmation", city);
        return token;
    }

    /** The app's device: registered, its public key sent and the partner's room key received. */
    static void joinChat() throws Exception {
        HotelInfoPreferences.storeToken(register("device-1"));
        new HttpUtility.ChatSyncTask().call();
        new HttpUtility.ChatSendTask(null).call();
        new HttpUtility.ChatSyncTask().call();
    }

    /** A private room of the user's own at the partner, as the partner list's "New room" makes it; returns the user's id. */
    static String ownRoom(String id) throws Exception {
        ChatDB db = ChatDB.getInstance();
        String me = db.getChatUserById(null).roomId;
        String[] keys = ChatUtils.generateKeyPair();
        ChatRoom room = new ChatRoom();
        room.id = id;
        room.type = 2;
        room.general = "false";
        room.ownerId = me;
        room.hotelId = HOTEL;
        room.publicKey = keys[0];
        room.dateCreated = System.currentTimeMillis();
        db.insertChatRoomByMyOwn(room, new HashSet<>(Set.of(me)), keys[1]);
        Map<String, String> cipherKeys = AppPreferences.instance.getStringMap("cipherKeys");
        cipherKeys.put(id, keys[1]);
        AppPreferences.instance.setMap(cipherKeys, "cipherKeys");
        return me;
    }

    /** The chat database is a file and a singleton outside the test's application: each test starts without it. */
    static void dropChat() throws Exception {
        Field instance = ChatDB.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ChatDB db = (ChatDB) instance.get(null);
        if (db != null) {
            Field helper = ChatDB.class.getDeclaredField("helper");
            helper.setAccessible(true);
            ((ChatDBHelper) helper.get(db)).close();
            instance.set(null, null);
        }
        SQLiteDatabase.deleteDatabase(new File(ChatDBHelper.DATABASE_FULL_NAME));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
