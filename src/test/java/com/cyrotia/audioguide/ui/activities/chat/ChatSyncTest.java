package com.cyrotia.audioguide.ui.activities.chat;

import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;
import static com.cyrotia.audioguide.testing.StandInBackend.VIENNA;
import static com.cyrotia.audioguide.testing.StandInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.data.sqllite.ChatDBHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.goterl.lazysodium.interfaces.Box;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class ChatSyncTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    @After
    public void dropChat() throws Exception {
        ChatTesting.dropChat();
    }

    /** Registers the device, enters the partner's city and syncs the chat once. */
    private static void joinThePartnersChat() throws Exception {
        new File(ChatUtils.photosDir).mkdirs(); // made once per JVM, in a folder of the first test
        ChatTesting.dropChat(); // the database file outlives the tests before this one
        Map<String, Object> device = new HashMap<>();
        device.put("deviceId", "device-1");
        String token = (String) HttpRequestHelper.sendPostRequest("https://api.example/rest/auth/registerAnonym", device).getBody().get("token");
        HotelInfoPreferences.storeToken(token);
        HttpRequestHelper.setToken(token);
        Map<String, Object> city = new HashMap<>();
        city.put("language", "en");
        city.put("destinationId", VIENNA);
        city.put("confirmState", 1);
        HttpRequestHelper.sendPostRequest("https://api.example/rest/qrresolver/validateWithConfirmation", city);
        assertEquals("3", new HttpUtility.ChatSyncTask().call());
    }

    @Test
    public void syncStoresThePartnersChatAndTheSendQueueDeliversAMessage() throws Exception {
        joinThePartnersChat();
        ChatDB db = ChatDB.getInstance();
        assertEquals(DONAUBLICK, db.getAllAllowedHotels().get(0).id);
        assertEquals(1, db.getChatRoomById(DONAUBLICK).type);
        assertNotNull(db.getChatEntryById("welcomeMessage_" + DONAUBLICK));
        ChatRoomRecord me = db.getChatUserById(null);
        assertNotNull(me.ownerId);
        // My user is subscribed to its pushes once
        for (int i = 0; i < 100 && !AppPreferences.instance.getRegisteredUsersIds().contains(me.roomId); i++) Thread.sleep(50);
        assertTrue(AppPreferences.instance.getRegisteredUsersIds().contains(me.roomId));

        // my public key goes out; the next answer carries the room key sealed to it
        assertTrue(new HttpUtility.ChatSendTask(null).call());
        new HttpUtility.ChatSyncTask().call();
        assertNotNull(AppPreferences.instance.getStringMap("cipherKeys").get(DONAUBLICK));

        writeText("m1", DONAUBLICK, me.roomId, "Hello reception");
        assertTrue(new HttpUtility.ChatSendTask(null).call());
        assertEquals("true", db.getChatEntryById("m1").sent);
    }

    /** My own room whose key is no longer stored gets a new one, and my message in it goes out sealed to that key. */
    @Test
    public void ownRoomWithoutItsStoredKeyGetsANewOne() throws Exception {
        ChatTesting.joinChat();
        String me = ChatTesting.ownRoom("own");
        Map<String, String> keys = AppPreferences.instance.getStringMap("cipherKeys");
        keys.remove("own");
        AppPreferences.instance.setMap(keys, "cipherKeys");
        writeText("m2", "own", me, "Hello room");
        ChatDB db = ChatDB.getInstance();
        assertTrue(new HttpUtility.ChatSendTask(null).call());
        assertEquals("true", db.getChatEntryById("m2").sent);

        JSONArray sent = backend.state("chat").getJSONArray("messages");
        byte[] sealed = Base64.decode(sent.getJSONObject(sent.length() - 1).getString("content"), Base64.NO_WRAP);
        byte[] plain = new byte[sealed.length - Box.SEALBYTES];
        assertTrue(AGApplication.lazySodium.cryptoBoxSealOpen(plain, sealed, sealed.length,
                Base64.decode(db.getChatRoomById("own").publicKey, Base64.NO_WRAP),
                Base64.decode(AppPreferences.instance.getStringMap("cipherKeys").get("own"), Base64.NO_WRAP)));
        assertEquals("Hello room", new String(plain, StandardCharsets.UTF_8));
    }

    /** Stores, unsent, a text of mine at the partner, as the room's send button does. */
    private static void writeText(String id, String roomId, String senderId, String content) {
        ChatMessage message = new ChatMessage();
        message.id = id;
        message.roomId = roomId;
        message.hotelId = DONAUBLICK;
        message.senderId = senderId;
        message.type = "TEXT";
        message.content = content;
        message.createdAt = System.currentTimeMillis();
        message.removed = "false";
        ChatDB.getInstance().insertMessageOrThrow(message);
    }

    /** Opens the partner's room and picks the clip from the video picker of its attach menu. */
    private static CustomHolderMessagesActivity pickVideo(File clip) {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        CustomHolderMessagesActivity room = Robolectric.buildActivity(CustomHolderMessagesActivity.class,
                new Intent().putExtra("roomId", DONAUBLICK)).setup().get();
        room.videoLauncher.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("video/*"));
        shadowOf(room).receiveResult(shadowOf(room).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(clip)));
        return room;
    }

    /** A picked video is put in the chat's folder and sent to the room as a video message. */
    @Test
    public void pickedVideoIsInsertedAndSent() throws Exception {
        joinThePartnersChat();
        new HttpUtility.ChatSendTask(null).call();
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        CustomHolderMessagesActivity room = pickVideo(clip);

        // the message is stored once the file is in the chat's folder; the send queue may take it on at once
        boolean[] stored = {false};
        await(() -> {
            try (ChatDBHelper helper = new ChatDBHelper(room);
                 Cursor c = helper.getReadableDatabase().rawQuery("SELECT content, sent FROM message WHERE type = 'VIDEO'", null)) {
                stored[0] |= c.moveToFirst() && (new File(ChatUtils.chatDir, c.getString(0)).exists() || "true".equals(c.getString(1)));
            }
            return stored[0];
        });
    }

    /** A picked video over 50 MB is refused with its size, and nothing is stored. */
    @Test
    public void pickedVideoOverTheLimitIsRefused() throws Exception {
        joinThePartnersChat();
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "long.mp4");
        try (RandomAccessFile file = new RandomAccessFile(clip, "rw")) {
            file.setLength(60L * 1024 * 1024);
        }
        CustomHolderMessagesActivity room = pickVideo(clip);
        shadowOf(Looper.getMainLooper()).idle();
        clip.delete();
        assertEquals(String.format(room.getString(R.string.chat_file_too_large), "60", "50"), ShadowToast.getTextOfLatestToast());
        assertTrue(ChatDB.getInstance().getMessagesByRoomId(DONAUBLICK, 1, 0, 0).isEmpty());
    }
}
