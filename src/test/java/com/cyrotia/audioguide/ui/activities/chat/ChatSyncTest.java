package com.cyrotia.audioguide.ui.activities.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class ChatSyncTest {
    private static final String HOTEL = "64a1c0de0c0a1b2c3d4e5f01";

    @Rule
    public StandInBackend backend = new StandInBackend();

    @After
    public void dropChat() throws Exception {
        ChatTesting.dropChat();
    }

    /** CHAT-17: with a push token on the device, the first sync subscribes it to the user's topic. */
    @Test
    public void firstSyncSubscribesTheDeviceToTheUsersTopic() throws Exception {
        AppPreferences.instance.preferences.edit().putString("current_firebase_token", "fcm-1").commit();
        HotelInfoPreferences.storeToken(ChatTesting.register("device-1"));
        new HttpUtility.ChatSyncTask().call();
        String me = ChatDB.getInstance().getChatUserById(null).roomId;
        ChatTesting.await(() -> AppPreferences.instance.getRegisteredUsersIds().contains(me));
    }

    @Test
    public void syncStoresThePartnersChatAndTheSendQueueDeliversAMessage() throws Exception {
        Map<String, Object> device = new HashMap<>();
        device.put("deviceId", "device-1");
        String token = (String) HttpRequestHelper.sendPostRequest("https://api.example/rest/auth/registerAnonym", device).getBody().get("token");
        HotelInfoPreferences.storeToken(token);
        HttpRequestHelper.setToken(token);
        Map<String, Object> city = new HashMap<>();
        city.put("language", "en");
        city.put("destinationId", "550000ec0b75baa0b365dad9");
        city.put("confirmState", 1);
        HttpRequestHelper.sendPostRequest("https://api.example/rest/qrresolver/validateWithConfirmation", city);

        assertEquals("3", new HttpUtility.ChatSyncTask().call());
        ChatDB db = ChatDB.getInstance();
        assertEquals(HOTEL, db.getAllAllowedHotels().get(0).id);
        assertEquals(1, db.getChatRoomById(HOTEL).type);
        assertNotNull(db.getChatEntryById("welcomeMessage_" + HOTEL));
        ChatRoomRecord me = db.getChatUserById(null);
        assertNotNull(me.ownerId);

        // my public key goes out; the next answer carries the room key sealed to it
        assertTrue(new HttpUtility.ChatSendTask(null).call());
        new HttpUtility.ChatSyncTask().call();
        assertNotNull(AppPreferences.instance.getStringMap("cipherKeys").get(HOTEL));

        ChatMessage message = new ChatMessage();
        message.id = "m1";
        message.roomId = HOTEL;
        message.hotelId = HOTEL;
        message.senderId = me.roomId;
        message.type = "TEXT";
        message.content = "Hello reception";
        message.createdAt = System.currentTimeMillis();
        message.removed = "false";
        db.insertMessageOrThrow(message);
        assertTrue(new HttpUtility.ChatSendTask(null).call());
        assertEquals("true", db.getChatEntryById("m1").sent);
    }
}
