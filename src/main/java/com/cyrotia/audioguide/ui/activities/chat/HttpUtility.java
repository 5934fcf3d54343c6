/*
 * Keeps the local chat database in step with a chat server. ChatSendTask turns unsent messages,
 * rooms, room users and the own user into one hand-built JSON body. It posts the body, marks the
 * posted ids as sent and then uploads pending media. ChatSyncTask posts the last sync time and
 * applies the returned users, hotels, rooms, room users and messages in a fixed order. Message
 * text, GPS data and room private keys travel as libsodium sealed boxes, and each room's private
 * key is kept per room id in the "cipherKeys" preference map. The body builder and the response
 * processor both hold ChatDB.MONITOR, and posting holds sendLock.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.google.gson.Gson;
import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.interfaces.Box;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.model.WorkingMode;
import com.cyrotia.model.WorkingPeriod;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import app.prefs.AppPreferences;
import app.tasks.SubscribeTask;
import logging.Logger;
import utils.BitmapDecoder;
import bus.EventBus;
import events.ChatChangeEvent;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;

/**
 * Every member is static. The two tasks coordinate only through shared state: the sending flag,
 * sendLock, the processed-id set, the "cipherKeys" preference map and the token set on
 * HttpRequestHelper through static calls before each request.
 */
public final class HttpUtility {
    private static final String TAG = "HttpUtility";
    /**
     * The send endpoint receives the whole body built by buildSendJson. The check-upload base gets
     * the message id appended, plus "/" and the chat profile id when one is stored. The get
     * endpoint receives the parameter map built in the ChatSyncTask constructor.
     */
    private static final String API_SEND_MESSAGES   = "https://api.example/rest/chat/sendMessages";
    private static final String API_CHECK_UPLOAD_D  = "https://api.example/rest/chat/checkupload/";
    private static final String API_GET_MESSAGES    = "https://api.example/rest/chat/getMessages";
    /**
     * Set at the start of ChatSendTask.call and cleared in its finally block. Being volatile, a
     * write is visible to readers on other threads without them taking sendLock.
     */
    public static volatile boolean sending = false;
    /**
     * Monitor held for the whole of each ChatSendTask.call. Concurrent tasks therefore post, mark
     * entries as sent and upload media one after another, never interleaved.
     */
    public static final Object sendLock = new Object();

    /**
     * Gson uses this class as the target when decrypting GPS content. The plaintext written by
     * buildSendJson has the form {"lat":..,"lng":..}, and those keys match these two fields by
     * name.
     */
    public static class GPS {
        private final double lat;
        private final double lng;
        public GPS(double lat, double lng) { this.lat = lat; this.lng = lng; }
        public double getLat() { return lat; }
        public double getLng() { return lng; }
    }

    /**
     * The JSON body is built once, in the constructor, so the database snapshot is taken when the
     * task is created, not when it runs. The changed flag records whether at least one entity was
     * written to that body, and call posts only when it is set.
     */
    public static final class ChatSendTask implements Callable<Boolean> {
        public final String jsonBody;
        public final AtomicBoolean changed = new AtomicBoolean(false);
        /**
         * A null list means the body holds every unsent message and call retries media for all
         * unsent entries. A non-null list restricts both steps to the given messages.
         */
        public final List<ChatMessage> entries;

        public ChatSendTask(List<ChatMessage> entries) {
            // buildSendJson takes ChatDB.MONITOR and may rotate room keys, so creating the task
            // already does database and crypto work on the constructing thread.
            this.jsonBody = buildSendJson(entries, changed);
            this.entries = entries;
        }

        @Override
        public final Boolean call() {
            // The sending flag is raised inside the lock, so it marks the task that is actually
            // working, not one that is waiting for sendLock.
            synchronized (sendLock) {
                sending = true;
                try
                {
                    ChatDB chatDb = ChatDB.getInstance();
                    // With nothing to send the post is skipped entirely, but the media pass below
                    // still runs. This lets a task retry uploads even when every row is already
                    // marked as sent.
                    if (changed.get()) {
                        // set token for chat, not for hotel
                        String token;
                        // A stored chat token wins. Otherwise the hotel token is used. The token
                        // is set on HttpRequestHelper itself, so it has to be applied again before
                        // every request.
                        if ((token = AppPreferences.instance.getTokenForChat()) != null)
                            HttpRequestHelper.setToken(token);
                        else
                            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());

                        ResponseHolder holder = HttpRequestHelper.sendHttpRequestForContact(
                                API_SEND_MESSAGES, jsonBody, ResponseData.class, false);

                        // Success means a non-null holder whose response code is null. The ids
                        // taken from the request body that was sent, not from the reply, are then
                        // marked as sent. Any other outcome logs the body and returns false, so
                        // the media pass is skipped for this run.
                        if (holder != null && holder.getResponseCode() == null)
                            markSentFromResponse(jsonBody);
                        else
                        {
                            try
                            {
                                // The log call has its own try, so a failure while building the
                                // warning is only logged and the method still returns false.
                                Logger.warn(TAG, "Exception!!! Failed to send chat data to server! \n" + jsonBody + "\nResponse code = " + holder.getResponseCode());
                            }
                            catch (Exception e)
                            {
                                Logger.error(TAG, "Exception!!!", e);
                            }
                            return false;
                        }
                    }

                    // Each entry's row is read again from the database because the list objects
                    // still hold their old sent values. Only the fresh row shows the "true" that
                    // markSentFromResponse has just written.
                    if (entries != null) {
                        // process only elements from parameter
                        for (ChatMessage entry : entries) {
                            // get status from database
                            ChatMessage message = chatDb.getChatEntryById(entry.id);

                            // A message deleted since the task was built has no row and is
                            // skipped.
                            if (message == null)
                                continue;

                            // TEXT and GPS messages have no media to upload
                            if (message.type.equals("TEXT") || message.type.equals("GPS"))
                                continue;

                            // Only rows that are sent but whose media is not go on. For example,
                            // sent "true" with sentMedia "false" is uploaded, while sentMedia
                            // "true" or null is left alone.
                            if (message.sent != null && message.sent.equals("true") &&
                                    message.sentMedia != null && message.sentMedia.equals("false")) {
                                try {
                                    // set token for chat, not for hotel
                                    String token = AppPreferences.instance.getTokenForChat();
                                    if (token != null)
                                        HttpRequestHelper.setToken(token);
                                    else
                                        HttpRequestHelper.setToken(HotelInfoPreferences.getToken());

                                    // The URL is the check-upload base plus the message id, plus
                                    // "/" and the profile id when one is stored. For example, id
                                    // m1 and profile p7 give base + "m1/p7", and with no profile
                                    // only base + "m1".
                                    String req = HttpRequestHelper.checkEntryWasUploadedRequest(
                                            AppPreferences.instance.getChatProfileId() != null ?
                                                    API_CHECK_UPLOAD_D + message.id + "/" +
                                                            AppPreferences.instance.getChatProfileId() :
                                                    API_CHECK_UPLOAD_D + message.id);

                                    // A true result starts a multipart upload. A false result
                                    // means no upload is wanted, and the media is marked as sent
                                    // directly. A reply without that field, or one that is not
                                    // JSON, throws into the catch below, leaving sentMedia "false"
                                    // for a later pass.
                                    if (new JSONObject(req).getBoolean("result")) {
                                        if (token == null)
                                            token = HotelInfoPreferences.getToken();
                                        HttpRequestHelper.setToken(token);

                                        Object holder = HttpRequestHelper.sendPostRequestWithMultipart(message);
                                        // A null result from the upload counts as a failure.
                                        // continue skips the marking, so the entry stays pending
                                        // and is picked up again by the next task.
                                        if (holder == null) {
                                            continue;
                                        }
                                    }
                                    // update anyway
                                    chatDb.setMessageMediaIsSent(message.id, "true");
                                }
                                catch (Exception e) {
                                    // A failure here affects only this message. Its sentMedia
                                    // stays "false", and the loop carries on with the next entry.
                                    Logger.error(TAG, "Exception!!!", e);
                                }
                            }
                        }
                    } else {
                        // retry media upload of entries that are not sent yet
                        for (ChatMessage entry : chatDb.getChatEntriesNotSent(true)) {
                            // Unlike the list branch, these rows come straight from the database,
                            // so no reread is needed. Null rows, TEXT and GPS are skipped for the
                            // same reason as above.
                            if (entry == null || entry.type.equals("TEXT") || entry.type.equals("GPS"))
                                continue;
                            if (entry.sent != null && entry.sent.equals("true") &&
                                    entry.sentMedia != null && entry.sentMedia.equals("false")) {
                                try {
                                    if (entry.sentMedia == null || entry.sentMedia.equals("false"))
                                    {
                                        // set token for chat, not for hotel
                                        String token = AppPreferences.instance.getTokenForChat();
                                        if (token != null)
                                            HttpRequestHelper.setToken(token);
                                        else
                                            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());

                                        String req = HttpRequestHelper.checkEntryWasUploadedRequest(
                                                AppPreferences.instance.getChatProfileId() != null ?
                                                        API_CHECK_UPLOAD_D + entry.id + "/" +
                                                                AppPreferences.instance.getChatProfileId() :
                                                        API_CHECK_UPLOAD_D + entry.id);
                                        // This is the same check-then-upload sequence as in the
                                        // list branch. A false result marks the media as sent
                                        // without uploading, and a parse failure leaves the row
                                        // pending.
                                        JSONObject jObject = new JSONObject(req);

                                        if (jObject.getBoolean("result")) {
                                            if (token == null)
                                                token = HotelInfoPreferences.getToken();
                                            HttpRequestHelper.setToken(token);

                                            Object holder = HttpRequestHelper.sendPostRequestWithMultipart(entry);
                                            if (holder == null) {
                                                continue; // automatic attempt to upload failed
                                            }
                                        }
                                    }
                                    // update anyway
                                    chatDb.setMessageMediaIsSent(entry.id, "true");
                                }
                                catch (Exception e) {
                                    Logger.error(TAG, "Exception!!!", e);
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure not caught above yields false, for example the post throwing or
                    // markSentFromResponse failing to parse the body. The rows then keep their
                    // unsent state for the next task.
                    Logger.error(TAG, "Exception!!!", e);
                    return false; // do not mark as sent
                }
                finally {
                    // Clearing the flag in finally ensures that an early return or an exception
                    // never leaves it raised.
                    sending = false;
                }
                // True means the post succeeded or was not needed. Failed media uploads are only
                // logged and do not change this result.
                return true;
            }
        }

        /**
         * Produces {"messages":[..],"rooms":[..],"roomUsers":[..],"users":[..]} by appending text,
         * with strings escaped by jsonText. TEXT and GPS content is sealed with the room public
         * key. For owned rooms, the stored room key is first checked with a probe and rebuilt if
         * it fails. changed is set for every entity written. If the outer block fails, changed is
         * cleared and the partial text is still returned, so callers must test changed before
         * posting the result.
         */
        public static String buildSendJson(List<ChatMessage> toSend, AtomicBoolean changed) {
            StringBuilder builder = new StringBuilder();
            ChatDB chatDb = ChatDB.getInstance();
            Box.Native s = AGApplication.lazySodium;

            // Holding ChatDB.MONITOR keeps the unsent sets and any room key rotation from
            // interleaving with processChatResponse, which applies sync responses under the same
            // monitor.
            synchronized (ChatDB.MONITOR) {
                try {
                    // i counts the objects already written to the current array and decides
                    // whether a comma is needed before the next one. It is reset to 0 before the
                    // rooms and roomUsers arrays.
                    int i = 0;
                    builder.append("{");
                        // Holds the rooms whose key was already probed during this build, so the
                        // probe, and any key regeneration, runs at most once per room even when
                        // several messages share it.
                        HashSet<String> usedInMessageRoomIds = new HashSet<>();

                        List<ChatMessage> allEntries;
                        // A null argument means every message that the database reports as not yet
                        // sent.
                        if (toSend == null)
                            allEntries = chatDb.getChatEntriesNotSent(false);
                        else
                            allEntries = toSend;

                        builder.append("\"messages\": [");
                        for (ChatMessage entry : allEntries) {
                            String roomPublicKey;
                            byte[] publicRoomKey = null;
                            try {
                                // All lookups happen before anything is appended. A missing room
                                // or any other failure therefore drops this message from the body
                                // without leaving a stray comma, and the message stays unsent.
                                ChatRoom tempRoom = chatDb.getChatRoomById(entry.getRoomId());
                                ChatRoomRecord myEntity = chatDb.getChatUserById(null);
                                roomPublicKey = chatDb.getChatRoomById(entry.getRoomId()).getPublicKey();

                                // For rooms that are not owned, and for messages flagged as
                                // removed, the room's stored public key is used unchanged, with no
                                // probe.
                                if (!usedInMessageRoomIds.contains(entry.getRoomId()) &&
                                    myEntity != null && tempRoom.getOwnerId().equals(myEntity.getRoomId()) &&
                                    (entry.getRemovedFlag() == null || entry.getRemovedFlag().equals("false")))
                                {
                                    // check once per owned room that the stored room key still matches the room's public key
                                    usedInMessageRoomIds.add(entry.getRoomId());

                                    // The probe is a random UUID followed by the current time. It
                                    // only has to round-trip through seal and open; its content is
                                    // never stored.
                                    String generatedKeyRandom = UUID.randomUUID().toString() + System.currentTimeMillis();
                                    // "cipherKeys" maps a room id to the Base64 room private key.
                                    // A room with no entry fails the check below and gets a new
                                    // key.
                                    Map<String, String> map = AppPreferences.getInstance().getStringMap("cipherKeys");
                                    String userCipherKey = map.get(entry.getRoomId());

                                    publicRoomKey = Base64.decode(roomPublicKey, Base64.NO_WRAP);
                                    byte[] bytesToHash = userCipherKey == null ? null : Base64.decode(userCipherKey, Base64.NO_WRAP);

                                    byte[] toSeal = generatedKeyRandom.getBytes(StandardCharsets.UTF_8);
                                    // A sealed box is 48 bytes longer than its plaintext. The seal
                                    // buffer is therefore the probe length plus 48, and the open
                                    // buffer is that length minus 48.
                                    byte[] sealed = new byte[toSeal.length + 48];

                                    // if no room key is stored, sealing fails, or the sealed probe can not be opened, recreate the room key
                                    if (bytesToHash == null || !s.cryptoBoxSeal(sealed, toSeal, toSeal.length, publicRoomKey) ||
                                            !s.cryptoBoxSealOpen(new byte[sealed.length - 48], sealed, sealed.length, publicRoomKey, bytesToHash)) {
                                        // Regeneration makes a new room key pair and seals its
                                        // private key for my user. The status of -1 keeps my
                                        // stored membership status, and true reseals the new key
                                        // for every other member. The room's public key is then
                                        // reread so this message is sealed to the new key.
                                        HttpUtility.addRoomUserWithKey(tempRoom, myEntity, System.currentTimeMillis(), -1, true);
                                        // the message below is sealed to the new key
                                        publicRoomKey = Base64.decode(chatDb.getChatRoomById(entry.getRoomId()).getPublicKey(), Base64.NO_WRAP);
                                    }
                                }
                            } catch (Exception | Error e) {
                                // Error is caught as well, so any throwable during the key check
                                // only skips this message, which stays unsent for a later build.
                                Logger.error(TAG, "Exception!!!", e);
                                continue;
                            }

                            try {
                                // The comma goes before every object except the first written, so
                                // skipped messages never leave an empty slot.
                                if (i > 0)
                                    builder.append(",");

                                builder.append("{");
                                builder.append("\"id\":\"");
                                builder.append(jsonText(entry.getId()));
                                builder.append("\",");
                                builder.append("\"roomId\":\"");
                                builder.append(jsonText(entry.getRoomId()));
                                builder.append("\",");
                                builder.append("\"senderId\":\"");
                                builder.append(jsonText(entry.getSenderId()));
                                builder.append("\",");
                                builder.append("\"type\":\"");
                                builder.append(jsonText(entry.getType()));
                                builder.append("\",");
                                // duration and removed are written only when present. Otherwise
                                // the key is absent from the object rather than carrying a null or
                                // false value.
                                if (entry.getDuration() != null) {
                                    builder.append("\"duration\":\"");
                                    builder.append(jsonText(entry.getDuration()));
                                    builder.append("\",");
                                }
                                if (entry.getRemovedFlag() != null &&
                                        entry.getRemovedFlag().equals("true")) {
                                    builder.append("\"removed\":");
                                    builder.append(true);
                                    builder.append(",");
                                }
                                builder.append("\"dateCreated\":");
                                // dateCreated is written as a bare number, not as a quoted string.
                                builder.append(entry.getDateCreated());
                                builder.append(",");
                                builder.append("\"content\":\"");
                                // use no wrap, we do not need newline symbols in json
                                if (entry.getType().equals("TEXT")) {
                                    // TEXT content is encoded as UTF-8, sealed with the room
                                    // public key and written in Base64. publicRoomKey is decoded
                                    // here only when the owned-room check above did not already
                                    // set it.
                                    byte[] toSeal = entry.getContent().getBytes(StandardCharsets.UTF_8);

                                    if (publicRoomKey == null)
                                        publicRoomKey = Base64.decode(roomPublicKey, Base64.NO_WRAP);

                                    byte[] sealed = new byte[toSeal.length + 48];
                                    // A false return from sealing raises an AssertionError, which
                                    // the Error branch of the catch below logs. In that case i and
                                    // changed are not advanced for this message.
                                    Assert.assertTrue(s.cryptoBoxSeal(sealed, toSeal, toSeal.length, publicRoomKey));
                                    builder.append(Base64.encodeToString(sealed, Base64.NO_WRAP));
                                } else if (entry.getType().equals("GPS")) {
                                    // content is "GPS:lat,lng"; only the {"lat":..,"lng":..} JSON is encrypted
                                    String sub = entry.getContent().split(":")[1];
                                    // For example, "GPS:59.93,30.31" splits into "59.93" and
                                    // "30.31", and the sealed plaintext becomes
                                    // {"lat":59.93,"lng":30.31}. A malformed value throws, and the
                                    // catch below logs it.
                                    String[] parts = sub.split(",");

                                    byte[] toSeal = ("{\"lat\":" + Double.parseDouble(parts[0]) + ",\"lng\":"
                                            + Double.parseDouble(parts[1]) + "}").getBytes(StandardCharsets.UTF_8);

                                    if (publicRoomKey == null)
                                        publicRoomKey = Base64.decode(roomPublicKey, Base64.NO_WRAP);

                                    byte[] sealed = new byte[toSeal.length + 48];
                                    Assert.assertTrue(s.cryptoBoxSeal(sealed, toSeal, toSeal.length, publicRoomKey));
                                    builder.append(Base64.encodeToString(sealed, Base64.NO_WRAP));
                                }
                                else
                                    builder.append(jsonText(entry.getContent()));
                                builder.append("\"");
                                builder.append("}");
                                i++;
                                // Setting changed for each written message also makes the own user
                                // appear in the users array further down.
                                changed.set(true);
                            } catch (Exception | Error e) {
                                Logger.error(TAG, "Exception!!!", e);
                            }
                        }

                        // Every array except the last ends with a comma, because the four keys
                        // always appear in this fixed order.
                        builder.append("],");

                        // fetch all rooms that are not sent
                        ArrayList<ChatRoom> allRooms = new ArrayList<>();
                        // Without the own user no rooms are collected, and the users array also
                        // stays empty, because the user is added only when this record exists.
                        ChatRoomRecord myEntity = chatDb.getChatUserById(null);

                        if (myEntity != null)
                            allRooms = chatDb.getChatRoomsNotSent(myEntity.getRoomId());

                        builder.append("\"rooms\": [");

                        i = 0;
                        // status and type are written as bare numbers, and publicKey is written
                        // only when the room has one.
                        for (ChatRoom entry : allRooms) {
                            if (i > 0)
                                builder.append(",");

                            builder.append("{");
                            builder.append("\"id\":\"");
                            builder.append(jsonText(entry.getRoomId()));
                            builder.append("\",");
                            builder.append("\"name\":\"");
                            builder.append(jsonText(entry.getName()));
                            builder.append("\",");
                            builder.append("\"dateCreated\":");
                            builder.append(entry.getDateCreated());
                            builder.append(",");
                            builder.append("\"ownerId\":\"");
                            builder.append(jsonText(entry.getOwnerId()));
                            builder.append("\",");
                            if (entry.getPublicKey() != null) {
                                builder.append("\"publicKey\":\"");
                                builder.append(jsonText(entry.getPublicKey()));
                                builder.append("\",");
                            }
                            builder.append("\"status\":");
                            builder.append(entry.getStatus());
                            builder.append(",");
                            builder.append("\"type\":");
                            builder.append(entry.getType());
                            builder.append(",");
                            builder.append("\"hotelId\":\"");
                            builder.append(jsonText(entry.getHotelId()));
                            builder.append("\"");
                            builder.append("}");
                            i++;
                            changed.set(true);
                        }

                        builder.append("],");

                        // fetch all room users that are not sent
                        ArrayList<ChatRoomUser2> allRoomUsers = chatDb.getRoomUsersNotSent();
                        builder.append("\"roomUsers\": [");

                        i = 0;
                        // The sealed roomPrivateKey is included only when the entry holds one.
                        // Entries without a key are still sent with their status.
                        for (ChatRoomUser2 entry : allRoomUsers) {
                            if (i > 0)
                                builder.append(",");

                            builder.append("{");
                            builder.append("\"roomId\":\"");
                            builder.append(jsonText(entry.getRoomId()));
                            builder.append("\",");
                            builder.append("\"userId\":\"");
                            builder.append(jsonText(entry.getUserId()));
                            builder.append("\",");
                            builder.append("\"hotelId\":\"");
                            builder.append(jsonText(entry.getHotelId()));
                            builder.append("\",");
                            if (entry.getRoomPrivateKey() != null) {
                                builder.append("\"roomPrivateKey\":\"");
                                builder.append(jsonText(entry.getRoomPrivateKey()));
                                builder.append("\",");
                            }
                            builder.append("\"status\":\"");
                            builder.append(jsonText(entry.getStatus()));
                            builder.append("\",");
                            builder.append("\"dateAdded\":");
                            builder.append(entry.getDateAdded().getTime());
                            builder.append("}");
                            i++;
                            changed.set(true);
                        }

                        builder.append("],");

                        ArrayList<ChatRoomRecord> allChatUsers = new ArrayList<>();

                        // send our own user if anything else is sent or it was not sent yet
                        if (myEntity != null &&
                                (changed.get() || myEntity.getReadFlag().equals("false"))) {
                            allChatUsers.add(myEntity);
                        }

                        builder.append("\"users\": [");

                        // At most one record, the own user, is ever in this list, so no comma
                        // handling is needed. Its fields are written back under the wire names
                        // used when reading users: roomId as id, roomName as nickName, ownerName
                        // as firstName, cipherKey as lastName, lastSenderId as companyName,
                        // ownerId as publicKey, lastMessageText as adminByHotelId.
                        for (ChatRoomRecord user2 : allChatUsers) {
                            builder.append("{");
                            builder.append("\"id\":\"");
                            builder.append(jsonText(user2.getRoomId()));
                            builder.append("\",");
                            builder.append("\"nickName\":\"");
                            builder.append(jsonText(user2.getRoomName()));
                            builder.append("\",");
                            if (myEntity.getRoomId().equals(user2.getRoomId())) {
                                builder.append("\"firstName\":\"");
                                builder.append(jsonText(user2.getOwnerName()));
                                builder.append("\",");
                                builder.append("\"lastName\":\"");
                                builder.append(jsonText(user2.getCipherKey()));
                                builder.append("\",");
                                builder.append("\"companyName\":\"");
                                builder.append(jsonText(user2.getLastSenderId()));
                                builder.append("\",");
                            }
                            if (user2.getOwnerId() != null) {
                                builder.append("\"publicKey\":\"");
                                builder.append(jsonText(user2.getOwnerId()));
                                builder.append("\",");
                            }
                            if (user2.getLastMessageText() != null) {
                                builder.append("\"adminByHotelId\":\"");
                                builder.append(jsonText(user2.getLastMessageText()));
                                builder.append("\",");
                            }
                            builder.append("\"dateCreated\":");
                            builder.append(user2.getTimestamp());
                            builder.append("}");
                            changed.set(true);
                        }

                        builder.append("]");
                        builder.append("}");
                    }
                catch (Exception e) {
                    // Clearing changed here is what stops call from posting the partly written
                    // builder content.
                    Logger.error(TAG, "Exception!!!", e);
                    changed.set(false);
                }
            }
            return builder.toString();
        }

        /**
         * Takes the JSON that was posted, not the server's reply. It marks exactly what was
         * serialized as sent: message ids, room ids, room user roomId and userId pairs, and user
         * ids. Arrays are handled in order, so a parse failure stops marking part way with the
         * earlier arrays already updated. In call, that exception reaches the outer catch and the
         * task returns false.
         */
        public static void markSentFromResponse(String json) throws Exception {
            ChatDB chatDb = ChatDB.getInstance();
            JSONObject object = new JSONObject(json);

            // messages
            JSONArray jArray = object.getJSONArray("messages");
            for (int i = 0; i < jArray.length(); i++) {
                chatDb.setMessageIsSent(jArray.getJSONObject(i).getString("id"), "true");
            }
            // rooms
            jArray = object.getJSONArray("rooms");
            for (int i = 0; i < jArray.length(); i++) {
                chatDb.setRoomIsSent(jArray.getJSONObject(i).getString("id"), "true");
            }
            // rooms' users
            jArray = object.getJSONArray("roomUsers");
            for (int i = 0; i < jArray.length(); i++) {
                chatDb.setRoomUserIsSent(jArray.getJSONObject(i).getString("roomId"), jArray.getJSONObject(i).getString("userId"), "true");
            }
            // users
            jArray = object.getJSONArray("users");
            for (int i = 0; i < jArray.length(); i++) {
                chatDb.setUserIsSent(jArray.getJSONObject(i).getString("id"), "true");
            }
        }
    }

    /**
     * Builds the request parameters once, in the constructor. call and internalRequest post them
     * and pass the parsed body to processChatResponse, then turn the outcome into a string code.
     * syncFrom is static and processChatResponse reads it, so the most recently constructed task
     * decides how own messages are treated in any later processing run.
     */
    public static final class ChatSyncTask implements Callable<String> {
        /**
         * 0 means a full sync. A positive value makes processChatResponse skip my own messages
         * that are not removals, and skip every message while my id is unknown.
         */
        public static long syncFrom;
        public final HashMap<String, Object> requestParams;

        public ChatSyncTask() {
            try
            {
                // The shared sodium instance is created lazily. The crypto code in
                // processChatResponse and its helpers reads AGApplication.lazySodium without
                // checking it for null.
                if (AGApplication.lazySodium == null)
                    AGApplication.lazySodium = new LazySodiumAndroid(new SodiumAndroid());
            }
            catch (Exception e)
            {
                Logger.error(TAG, "Exception!!!", e);
            }

            // The stamp records when the task was created, not when its request actually runs.
            AppData.getInstance().lastChatGetCallTime = System.currentTimeMillis();
            syncFrom = AppPreferences.instance.getChatLastDateGetMessages();

            HashMap<String, Object> requestParams = new HashMap<>();
            requestParams.put("language", AppPreferences.instance.getCurrentLanguage());
            // from is the timestamp processChatResponse stored after the previous response. me may
            // be null until the first response has introduced my user.
            requestParams.put("from", syncFrom);
            requestParams.put("me", AppPreferences.instance.getChatProfileId());
            this.requestParams = requestParams;
        }

        // fetch messages and other chat entities from the server
        @Override
        public final String call() {
            try {
                String token;
                if ((token = AppPreferences.instance.getTokenForChat()) != null)
                    HttpRequestHelper.setToken(token);
                else
                    HttpRequestHelper.setToken(HotelInfoPreferences.getToken());

                ResponseData holder = HttpRequestHelper.sendPostRequest(API_GET_MESSAGES, requestParams);

                // Codes: "1" for no response or no body, "2" for an exception, "3" when at least
                // one hotel in the response is allowed, "4" when the response was processed but no
                // hotel is allowed.
                if (holder == null) {
                    return "1";
                }

                Map<String, Object> map = holder.getBody();

                if (map == null) {
                    return "1";
                }

                // The null flags mean this caller is not told which tables changed.
                // processChatResponse checks each flag for null before setting it.
                boolean atLeastOneHotelAllowed = processChatResponse(map, null, null, null);

                if (atLeastOneHotelAllowed)
                    return "3";
                else
                    return "4";
            } catch (Exception e) {
                Logger.error(TAG, "Exception!!!", e);
            }
            return "2";
        }

        /**
         * Same request, token choice and code mapping as call. It passes the caller's flags, so
         * the caller learns whether messages, rooms or removals changed during processing.
         */
        public final String internalRequest(AtomicBoolean messagesChanged, AtomicBoolean roomsChanged,
                                            AtomicBoolean atLeastOneMessageRemoved) {
            try {
                String token;
                if ((token = AppPreferences.instance.getTokenForChat()) != null)
                    HttpRequestHelper.setToken(token);
                else
                    HttpRequestHelper.setToken(HotelInfoPreferences.getToken());

                ResponseData holder = HttpRequestHelper.sendPostRequest(API_GET_MESSAGES, requestParams);

                if (holder == null) {
                    return "1";
                }

                Map<String, Object> map = holder.getBody();

                if (map == null) {
                    return "1";
                }
                boolean atLeastOneHotelAllowed = processChatResponse(map, messagesChanged, roomsChanged, atLeastOneMessageRemoved);

                if (atLeastOneHotelAllowed)
                    return "3";
                else
                    return "4";
            } catch (Exception e) {
                Logger.error(TAG, "Exception!!!", e);
            }
            return "2";
        }

        /**
         * Applies one response in a fixed order: users, my key pair check, hotels, the stored sync
         * timestamp, rooms, room users, missing key distribution, messages, and finally room
         * cleanup and pending decryption when hotels were saved. Rooms need my id from the users
         * step, room users need stored rooms, and messages need the keys that the room user step
         * puts into "cipherKeys". Each item has its own try, so one bad entry is logged and
         * skipped. Returns whether any hotel in the response is allowed.
         */
        public static boolean processChatResponse(Map<String, Object> map, AtomicBoolean messagesChanged, AtomicBoolean roomsChanged, AtomicBoolean atLeastOneMessageRemoved) {

            try
            {
                if (AGApplication.lazySodium == null)
                    AGApplication.lazySodium = new LazySodiumAndroid(new SodiumAndroid());
            }
            catch (Exception e)
            {
                Logger.error(TAG, "Exception!!!", e);
            }

            boolean atLeastOneHotelAllowed = false;
            // Holding ChatDB.MONITOR, the same monitor buildSendJson takes, keeps a send body from
            // being built from a half-applied response.
            synchronized (ChatDB.MONITOR) {
                Box.Native s = AGApplication.lazySodium;
                // fetch field from JSON object for:
                // "users" (internal users with chats)
                // "hotels" (hotels with chats)
                // "rooms" (rooms and personal chats with other users)
                // "roomUsers" (members of rooms)
                // "messages" (only messages)

                String meId = null;

                // The casts expect lists of LinkedHashMap. A value of another type throws here,
                // outside the per-item try blocks, which ends processing, and the tasks then
                // return "2".
                ArrayList<LinkedHashMap> users = (ArrayList<LinkedHashMap>) map.get("users");

                if (users != null && !users.isEmpty()) {
                    ChatDB chatDb = ChatDB.getInstance();

                    for (LinkedHashMap user : users) {
                        try {
                            String chatUserId = (String) user.get("id");
                            String userIdAfterLogin = AppPreferences.getInstance().getUserIdAfterLogin();
                            // Entries whose id equals the user id stored after login are skipped
                            // completely.
                            if (userIdAfterLogin != null && userIdAfterLogin.equals(chatUserId))
                                continue;

                            String chatUserNickname = (String) user.get("nickName");
                            Long chatUserDate = (Long) user.get("dateCreated");
                            Boolean meFlag = (Boolean) user.get("me");
                            String fallbackPublicKey = (String) user.get("publicKey");
                            String userFirstName = (String) user.get("firstName");
                            String userLastName = (String) user.get("lastName");
                            String userCompanyName = (String) user.get("companyName");
                            String userAdminByHotelId = (String) user.get("adminByHotelId");

                            // User data is held in a ChatRoomRecord under reused field names: id
                            // goes to roomId, nickName to roomName, firstName to ownerName,
                            // lastName to cipherKey, companyName to lastSenderId and
                            // adminByHotelId to lastMessageText. The literal text "null" counts as
                            // missing.
                            ChatRoomRecord userRow = new ChatRoomRecord();
                            userRow.setRoomId(chatUserId);

                            boolean putToDb = true;

                            if (chatUserNickname != null && !chatUserNickname.equals("null")) {
                                userRow.setRoomName(chatUserNickname);
                            }

                            if (userFirstName != null && !userFirstName.equals("null"))
                                userRow.setOwnerName(userFirstName);
                            if (userLastName != null && !userLastName.equals("null"))
                                userRow.setCipherKey(userLastName);
                            if (userCompanyName != null && !userCompanyName.equals("null"))
                                userRow.setLastSenderId(userCompanyName);
                            if (userAdminByHotelId != null && !userAdminByHotelId.equals("null"))
                                userRow.setLastMessageText(userAdminByHotelId);

                            userRow.setTimestamp(chatUserDate);

                            // avatarUrl is set to "true" on my own user row and to "false" on the
                            // rows of others.
                            if (meFlag != null && meFlag) {
                                ChatRoomRecord me = chatDb.getChatUserById(null);
                                // My user is inserted only the first time it arrives. The id is
                                // saved as the chat profile id, and the topic is subscribed when
                                // that id is not registered yet. After that the stored row is
                                // kept, and only a missing admin hotel may be filled in.
                                if (me == null) {
                                    userRow.setAvatarUrl("true");
                                    userRow.markAsRead();
                                    // remember my id in the preferences and subscribe to its topic
                                    meId = userRow.getRoomId();
                                    AppPreferences.getInstance().setChatProfileId(meId);
                                    // The registered-ids check prevents starting a new
                                    // subscription thread on every sync for the same id.
                                    if (!AppPreferences.getInstance().getRegisteredUsersIds().contains(meId))
                                    {
                                        HttpUtility.subscribeToTopic(meId);
                                    }
                                } else {
                                    if (!AppPreferences.getInstance().getRegisteredUsersIds().contains(AppPreferences.getInstance().getChatProfileId()))
                                    {
                                        HttpUtility.subscribeToTopic(AppPreferences.getInstance().getChatProfileId());
                                    }

                                    // check admin
                                    if (me.getLastMessageText() == null) {
                                        // The admin hotel is written only when my stored row has
                                        // none and the received value is not empty.
                                        if (userAdminByHotelId != null &&
                                                !userAdminByHotelId.equals("null") && !userAdminByHotelId.isEmpty())
                                            chatDb.setMeAdminByHotelId(me.getRoomId(), userAdminByHotelId, "false");
                                    }
                                    // my own user is already stored, do not overwrite it
                                    putToDb = false;
                                }
                            } else {
                                userRow.setAvatarUrl("false");
                                if (fallbackPublicKey != null) {
                                    userRow.setOwnerId(fallbackPublicKey);
                                }
                                // compare admin_by_hotel_id with the value in DB and invalidate all rooms on change
                                ChatRoomRecord oldUser = chatDb.getChatUserById(chatUserId);
                                if (userAdminByHotelId == null || userAdminByHotelId.equals("null")) {
                                    if (oldUser != null && oldUser.getLastMessageText() != null) {
                                        chatDb.setNullToAdminByHotelIdNotMe(chatUserId);
                                        if (roomsChanged != null)
                                            roomsChanged.set(true);
                                    }
                                } else {
                                    if (oldUser != null && oldUser.getLastMessageText() == null) {
                                        if (roomsChanged != null)
                                            roomsChanged.set(true);
                                    }
                                }
                            }

                            if (putToDb) {
                                chatDb.insertChatUserIfNotExistOrChangeName(userRow);
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "Exception!!!", e);
                        }
                    }
                }

                // check my user private key exists
                if (AppPreferences.getInstance().getChatMyPrivateKey() == null) {
                    // This runs after the users step, so a newly arrived own user already has a
                    // row. ensureUserKeyPair does nothing while there is none.
                    ensureUserKeyPair();
                }

                // Holds the ids of allowed hotels, each preceded by a comma, for example ",h1,h7".
                // The revocation step below searches this text with contains.
                StringBuilder addedHotels = new StringBuilder();
                boolean atLeastOneHotelSaved = false;

                ArrayList<LinkedHashMap> hotels = (ArrayList<LinkedHashMap>) map.get("hotels");
                if (hotels != null && !hotels.isEmpty()) {
                    ChatDB chatDb = ChatDB.getInstance();

                    for (LinkedHashMap hotel : hotels) {
                        try {
                            String chatHotelId = (String) hotel.get("id");
                            String chatHotelName = (String) hotel.get("name");
                            Boolean chatHotelAllowed = (Boolean) hotel.get("allowed");
                            Long chatHotelLastDate = (Long) hotel.get("lastDate");
                            Boolean chatHotelCallAllowed = (Boolean) hotel.get("callAllowed");

                            // workingMode has its own try, so a bad schedule only drops this
                            // hotel's working hours, and the hotel row is still saved below.
                            if (hotel.get("workingMode") != null) try {
                                LinkedHashMap<String, Object> objectWorkingHours = (LinkedHashMap<String, Object>) hotel.get("workingMode");
                                Boolean always = (Boolean) objectWorkingHours.get("always");
                                String outOfWorkInfoStr = (String) objectWorkingHours.get("outOfWorkInfoStr");

                                WorkingMode workingMode = new WorkingMode();
                                if (always != null) workingMode.setAlways(always);
                                if (outOfWorkInfoStr != null) workingMode.setOutOfWorkInfoStr(outOfWorkInfoStr);

                                // Schedule keys are the strings "1" to "7". Each day that is
                                // present becomes a WorkingPeriod under the matching Integer key,
                                // holding its from and to values. Days that are missing are left
                                // out of the map.
                                LinkedHashMap<String, LinkedHashMap<String, Integer>> daysSchedule =
                                        (LinkedHashMap<String, LinkedHashMap<String, Integer>>) objectWorkingHours.get("daysSchedule");

                                if (daysSchedule != null) {
                                    LinkedHashMap<String, Integer> monday = daysSchedule.get("1");
                                    LinkedHashMap<String, Integer> tuesday = daysSchedule.get("2");
                                    LinkedHashMap<String, Integer> wednesday = daysSchedule.get("3");

                                    LinkedHashMap<String, Integer> thursday = daysSchedule.get("4");
                                    LinkedHashMap<String, Integer> friday = daysSchedule.get("5");
                                    LinkedHashMap<String, Integer> saturday = daysSchedule.get("6");
                                    LinkedHashMap<String, Integer> sunday = daysSchedule.get("7");
                                    HashMap<Integer, WorkingPeriod> hashMap = new HashMap<>();

                                    if (monday != null) {
                                        Integer from = monday.get("from");
                                        Integer to = monday.get("to");

                                        WorkingPeriod workingPeriod = new WorkingPeriod();
                                        workingPeriod.setFrom(from);
                                        workingPeriod.setTo(to);

                                        hashMap.put(1, workingPeriod);
                                    }
                                    if (tuesday != null) {
                                        Integer from = tuesday.get("from");
                                        Integer to = tuesday.get("to");

                                        WorkingPeriod workingPeriod = new WorkingPeriod();
                                        workingPeriod.setFrom(from);
                                        workingPeriod.setTo(to);

                                        hashMap.put(2, workingPeriod);
                                    }
                                    if (wednesday != null) {
                                        Integer from = wednesday.get("from");
                                        Integer to = wednesday.get("to");

                                        WorkingPeriod workingPeriod = new WorkingPeriod();
                                        workingPeriod.setFrom(from);
                                        workingPeriod.setTo(to);

                                        hashMap.put(3, workingPeriod);
                                    }
                                    if (thursday != null) {
                                        Integer from = thursday.get("from");
                                        Integer to = thursday.get("to");

                                        WorkingPeriod workingPeriod = new WorkingPeriod();
                                        workingPeriod.setFrom(from);
                                        workingPeriod.setTo(to);

                                        hashMap.put(4, workingPeriod);
                                    }
                                    if (friday != null) {
                                        Integer from = friday.get("from");
                                        Integer to = friday.get("to");

                                        WorkingPeriod workingPeriod = new WorkingPeriod();
                                        workingPeriod.setFrom(from);
                                        workingPeriod.setTo(to);

                                        hashMap.put(5, workingPeriod);
                                    }
                                    if (saturday != null) {
                                        Integer from = saturday.get("from");
                                        Integer to = saturday.get("to");

                                        WorkingPeriod workingPeriod = new WorkingPeriod();
                                        workingPeriod.setFrom(from);
                                        workingPeriod.setTo(to);

                                        hashMap.put(6, workingPeriod);
                                    }
                                    if (sunday != null) {
                                        Integer from = sunday.get("from");
                                        Integer to = sunday.get("to");

                                        WorkingPeriod workingPeriod = new WorkingPeriod();
                                        workingPeriod.setFrom(from);
                                        workingPeriod.setTo(to);

                                        hashMap.put(7, workingPeriod);
                                    }

                                    workingMode.setDaysSchedule(hashMap);
                                }

                                // The working-hours map lives in AppData. It is created on first
                                // use and afterwards updated in place under the hotel id.
                                Map<String, WorkingMode> map1 = AppData.getInstance().getMapOfWorkingHoursOfHotel();

                                if (map1 == null)
                                {
                                    HashMap<String, WorkingMode> newMap = new HashMap<>();
                                    newMap.put(chatHotelId, workingMode);
                                    AppData.getInstance().setMapOfWorkingHoursOfHotel(newMap);
                                }
                                else
                                    map1.put(chatHotelId, workingMode);
                            }
                            catch(Exception e)
                            {
                                Logger.error(TAG, "Exception!!!", e);

                                // On a parse failure, any older entry for this hotel is removed,
                                // so no outdated schedule is left in AppData.
                                Map<String, WorkingMode> temp = AppData.getInstance().getMapOfWorkingHoursOfHotel();
                                if (temp != null)
                                {
                                    if (temp.get(chatHotelId) != null)
                                    {
                                        temp.remove(chatHotelId);
                                    }
                                }
                            }

                            ChatHotel chatHotel = new ChatHotel();
                            chatHotel.setId(chatHotelId);
                            chatHotel.setName(chatHotelName);

                            // The allowed and call-allowed flags are stored as the strings "true"
                            // and "false", and a missing value counts as "false".
                            if (chatHotelAllowed != null && chatHotelAllowed) {
                                chatHotel.setAllowed("true");
                                addedHotels.append(",");
                                addedHotels.append(chatHotelId);
                                atLeastOneHotelAllowed = true;
                            } else
                                chatHotel.setAllowed("false");

                            if (chatHotelCallAllowed != null && chatHotelCallAllowed)
                                chatHotel.setCallAllowed("true");
                            else
                                chatHotel.setCallAllowed("false");

                            chatHotel.setLastDate(chatHotelLastDate);

                            chatDb.insertOrUpdateChatHotel(chatHotel);
                            // A hotel counts as saved even when it is not allowed. Both flags feed
                            // the state value and the cleanup at the end.
                            atLeastOneHotelSaved = true;

                        } catch (Exception e) {
                            Logger.error(TAG, "Exception!!!", e);
                        }
                    }
                }

                // every locally allowed hotel that is not allowed in this response becomes not allowed
                if (AppPreferences.getInstance().getChatLastDateGetMessages() > 0)
                {
                    // The value read here is still the previous timestamp, because the new one is
                    // stored further down. The first sync therefore revokes nothing, and later
                    // syncs set every allowed hotel missing from this response to "false".
                    ChatDB chatDb = ChatDB.getInstance();
                    for (ChatHotel chat : chatDb.getAllAllowedHotels())
                    {
                        if (!addedHotels.toString().contains(chat.getId()))
                        {
                            chat.setAllowed("false");
                            chatDb.insertOrUpdateChatHotel(chat);
                        }
                    }
                }

                // The previous state is read before it is overwritten, so a change can be detected
                // below.
                int previousHotelsState = AppPreferences.getInstance().getHotelsWithActiveChatExist();
                // Values written: 2 when a saved hotel is allowed, 3 when hotels were saved but
                // none is allowed, and 1 when no hotel was saved. In the last case chat data
                // updates are also stopped, and the chat directory is cleared only when hotels
                // were saved.
                if (atLeastOneHotelSaved) {
                    BitmapDecoder.clearDirectory(ChatUtils.chatDir);
                    if (atLeastOneHotelAllowed)
                        AppPreferences.getInstance().setHotelsWithActiveChatExist(2);
                    else
                        AppPreferences.getInstance().setHotelsWithActiveChatExist(3);
                } else {
                    AppData.getInstance().stopChatDataUpdate();
                    AppPreferences.getInstance().setHotelsWithActiveChatExist(1);
                }

                // A change counts only when an earlier state exists. For example, going from 2 to
                // 3 raises the event below, while a first value after 0 does not.
                boolean roomKeyOrHotelsChanged = previousHotelsState > 0
                        && previousHotelsState != AppPreferences.getInstance().getHotelsWithActiveChatExist();

                // set last get messages timestamp
                Long lastDateChat;

                // from may arrive as a Long or as an Integer. An Integer is multiplied by 1000, so
                // 1700 is stored as 1700000. A missing value casts to null.
                try {
                    lastDateChat = (Long) map.get("from");
                } catch (ClassCastException e) {
                    lastDateChat = ((Integer) map.get("from")) * 1000L;
                }

                // With no from value, 0 is stored. The next task then sends from 0, and the hotel
                // revocation step is skipped on the following run.
                if (lastDateChat != null)
                    AppPreferences.getInstance().setChatLastDateGetMessages(lastDateChat);
                else {
                    AppPreferences.getInstance().setChatLastDateGetMessages(0L);
                }

                ArrayList<LinkedHashMap> rooms = (ArrayList<LinkedHashMap>) map.get("rooms");
                if (rooms != null && !rooms.isEmpty()) {
                    ChatDB chatDb = ChatDB.getInstance();
                    ChatRoomRecord me = chatDb.getChatUserById(null);
                    if (meId == null && me != null)
                        meId = me.getRoomId();

                    for (LinkedHashMap room : rooms) {
                        try {
                            String chatRoomId = (String) room.get("id");
                            String chatRoomName = (String) room.get("name");
                            Boolean chatRoomGeneralFlag = (Boolean) room.get("general");
                            Long chatRoomDate = (Long) room.get("dateCreated");
                            String chatRoomHotelId = (String) room.get("hotelId");
                            String chatRoomPublicKey = (String) room.get("publicKey");
                            Integer remoteChatRoomStatus = (Integer) room.get("status");
                            Integer chatRoomStatus = remoteChatRoomStatus;
                            Integer chatRoomType = (Integer) room.get("type");

                            String welcomeMessage = (String) room.get("welcomeMessage");
                            ChatRoom chatRoom1 = chatDb.getChatRoomById(chatRoomId);
                            Integer statusFromLocalDb = null;
                            if (chatRoom1 != null)
                                statusFromLocalDb = chatRoom1.getStatus();

                            // For my own type 2 and type 4 rooms, the local status wins over the
                            // server's. For example, a local 1 against a remote 0 keeps 1. A null
                            // result from either source becomes 0.
                            if (meId != null) {
                                if (chatRoomType == 2 || chatRoomType == 4) {
                                    if (chatRoom1 != null && chatRoom1.getOwnerId().equals(meId))
                                        // use status from local db for my own rooms
                                        chatRoomStatus = statusFromLocalDb;
                                }
                            }

                            if (chatRoomStatus == null)
                                chatRoomStatus = 0;

                            String chatRoomOwnerId = (String) room.get("ownerId");
                            // A missing ownerId is replaced by a fixed placeholder string, so the
                            // equals checks below never see null.
                            if (chatRoomOwnerId == null) {
                                chatRoomOwnerId = "123456";
                            }

                            String realName = chatRoomName;

                            // direct room of another user with the hotel: only hotel admins see it
                            if (meId != null && chatRoomType == 4 && !chatRoomOwnerId.equals(meId)) {
                                if (me.getLastMessageText() == null || !me.getLastMessageText().equals(chatRoomHotelId))
                                    continue;

                                ChatRoomRecord restUser = chatDb.getChatUserById(chatRoomOwnerId);
                                if (restUser == null)
                                    continue;

                                String userName = restUser.getLastMessage();
                                String nickName = restUser.getRoomName();
                                String firstName = restUser.getOwnerName();
                                String lastName = restUser.getCipherKey();

                                // The title name is chosen in order: the user's lastMessage, then
                                // the nickname, then "lastName, firstName", then either name
                                // alone. For example, first name "A" and last name "B" give "B,
                                // A".
                                if (userName == null || userName.trim().isEmpty()) {
                                    if (nickName != null && !nickName.isEmpty())
                                        userName = nickName;
                                    else if (firstName != null && !firstName.isEmpty() && lastName != null && !lastName.isEmpty())
                                        userName = lastName + ", " + firstName;
                                    else if (firstName != null && !firstName.isEmpty())
                                        userName = firstName;
                                    else if (lastName != null && !lastName.isEmpty())
                                        userName = lastName;
                                    else
                                        userName = nickName;
                                }

                                // The title is a string resource followed by the chosen name in
                                // quotes, or by a not-defined resource when no name remains.
                                if (userName != null && !userName.trim().isEmpty())
                                    realName = AGApplication.getContext().getString(R.string.chat_title_direct_message_to_user) + " '" + userName + "'";
                                else
                                    realName = AGApplication.getContext().getString(R.string.chat_title_direct_message_to_user) + " '" + AGApplication.getContext().getString(R.string.chat_user_name_not_defined) + "'";
                            }

                            ChatRoom chatRoom = new ChatRoom();
                            chatRoom.setRoomId(chatRoomId);
                            if (realName != null && !realName.equals("null"))
                                chatRoom.setName(realName);
                            chatRoom.setGeneral(chatRoomGeneralFlag != null && chatRoomGeneralFlag ? "true" : "false");
                            chatRoom.setDateCreated(chatRoomDate);
                            chatRoom.setOwnerId(chatRoomOwnerId);
                            chatRoom.setHotelId(chatRoomHotelId);
                            chatRoom.setStatus(chatRoomStatus);
                            chatRoom.setType(chatRoomType);
                            // do not override public key with undefined
                            if (chatRoomPublicKey != null)
                                chatRoom.setPublicKey(chatRoomPublicKey);

                            // A room that already exists keeps its row and has its name, public
                            // key and status updated. A null public key is never written over a
                            // stored one.
                            chatDb.insertChatRoomIfNotExistOrChangeNamePublicKeyStatus(chatRoom);

                            // A missing local status counts as 0. For example, a new room with
                            // remote status 0 does not flag roomsChanged, while status 2 does.
                            if (roomsChanged != null) {
                                if (statusFromLocalDb == null)
                                    statusFromLocalDb = 0;
                                if (!statusFromLocalDb.equals(chatRoomStatus)) {
                                    // state changed, force to reselect rooms
                                    roomsChanged.set(true);
                                }
                            }

                            // The welcome text is stored once per room as a local TEXT message
                            // with id "welcomeMessage_" plus the room id, sent by a placeholder
                            // user. Looking up that id keeps later syncs from adding it again.
                            if (welcomeMessage != null && !welcomeMessage.isEmpty() && !welcomeMessage.equals("null")) {
                                try {
                                    // create message with unique id
                                    if (chatDb.getChatEntryById("welcomeMessage_" + chatRoomId) == null) {
                                        ChatRoomRecord sender = chatDb.getChatUserById("room_welcomeMessage");
                                        if (sender == null) {
                                            // insert placeholder sender of the welcome messages
                                            sender = new ChatRoomRecord();
                                            sender.setRoomId("room_welcomeMessage");
                                            sender.setAvatarUrl("false");
                                            chatDb.insertChatUserIfNotExistOrChangeName(sender);
                                        }

                                        ChatMessage welcomeMsg = new ChatMessage();
                                        welcomeMsg.setId("welcomeMessage_" + chatRoomId);
                                        welcomeMsg.setType("TEXT");
                                        welcomeMsg.setContent(welcomeMessage);
                                        welcomeMsg.setEncrypted("yes");
                                        welcomeMsg.setHotelId(chatRoomHotelId);
                                        welcomeMsg.setRoomId(chatRoomId);
                                        welcomeMsg.setSenderId("room_welcomeMessage");
                                        welcomeMsg.setRemoved("true");
                                        Long timestamp = System.currentTimeMillis();
                                        welcomeMsg.setDateCreated(timestamp);
                                        welcomeMsg.setDateReceived(timestamp);

                                        chatDb.insertMessage(welcomeMsg, false);
                                    }
                                } catch (Exception e) {
                                    Logger.error(TAG, "Exception!!!", e);
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "Exception!!!", e);
                        }
                    }
                }

                ArrayList<LinkedHashMap> roomUsers = (ArrayList<LinkedHashMap>) map.get("roomUsers");
                if (roomUsers != null && !roomUsers.isEmpty()) {
                    ChatDB chatDb = ChatDB.getInstance();
                    ChatRoomRecord me = chatDb.getChatUserById(null);
                    // last processed status, also used when restoring an entry after an error
                    Integer chatRoomUserStatus = 0;

                    for (LinkedHashMap roomUser : roomUsers) {
                        String chatRoomUserRoomId = null;
                        String chatRoomUserUserId = null;
                        String chatRoomUserHotelId = null;
                        String chatRoomUserRoomPrivateKey = null;
                        try {
                            chatRoomUserRoomId = (String) roomUser.get("roomId");
                            chatRoomUserUserId = (String) roomUser.get("userId");

                            String userIdAfterLogin = AppPreferences.getInstance().getUserIdAfterLogin();
                            if (userIdAfterLogin != null && userIdAfterLogin.equals(chatRoomUserUserId))
                                continue;

                            chatRoomUserHotelId = (String) roomUser.get("hotelId");

                            // Entries are skipped until my user exists and the entry carries room,
                            // user and hotel ids.
                            if (me == null || chatRoomUserRoomId == null || chatRoomUserUserId == null || chatRoomUserHotelId == null)
                                continue;

                            ChatRoom room = chatDb.getChatRoomById(chatRoomUserRoomId);

                            // The room must already be stored with a public key and an owner. This
                            // is why rooms are applied before room users.
                            if (room == null || room.getPublicKey() == null || room.getOwnerId() == null)
                                continue;

                            // in rooms of type 1 and 3 only my own entry is processed
                            if ((room.getType() == 1 || room.getType() == 3) && !me.getRoomId().equals(chatRoomUserUserId))
                                continue;

                            Integer remoteRoomUserStatus = (Integer) roomUser.get("status");
                            if (remoteRoomUserStatus == null)
                                chatRoomUserStatus = 0;
                            else
                                chatRoomUserStatus = remoteRoomUserStatus;

                            chatRoomUserRoomPrivateKey = (String) roomUser.get("roomPrivateKey");

                            // For my own membership, when the local status differs and is not 1,
                            // only a remote 4, or a remote 0 replacing a local 4, is written.
                            // Otherwise, in type 2 rooms with exactly two members, a local 1 is
                            // moved to a remote 2.
                            if (me.getRoomId().equals(chatRoomUserUserId)) {
                                ChatRoomUser2 localUser = chatDb.getRoomUser(chatRoomUserRoomId, chatRoomUserUserId);
                                if (localUser != null) {
                                    int localStatus = localUser.getStatus();
                                    if (localStatus != chatRoomUserStatus && localStatus != 1) {
                                        if (chatRoomUserStatus == 4) {
                                            chatDb.setRoomUserStatus(chatRoomUserRoomId, chatRoomUserUserId, lastDateChat, (long) chatRoomUserStatus, null);
                                            if (roomsChanged != null)
                                                roomsChanged.set(true);
                                        } else if (chatRoomUserStatus == 0 && localStatus == 4) {
                                            // user accepted group invitation
                                            chatDb.setRoomUserStatus(chatRoomUserRoomId, chatRoomUserUserId, lastDateChat, (long) chatRoomUserStatus, null);
                                            if (roomsChanged != null)
                                                roomsChanged.set(true);
                                        }
                                    } else if (room.getType() == 2) {
                                        if (chatDb.getAllMembersNbr(chatRoomUserRoomId) == 2 && localStatus == 1 && chatRoomUserStatus == 2)
                                            chatDb.setRoomUserStatus(chatRoomUserRoomId, chatRoomUserUserId, lastDateChat, (long) chatRoomUserStatus, null);
                                    }
                                } else {
                                    if (room.getType() == 2)
                                        chatDb.insertChatRoomUserIfNotExist(chatRoomUserRoomId, chatRoomUserUserId, chatRoomUserHotelId, lastDateChat, "false", null, (long) chatRoomUserStatus);
                                    else if (room.getType() == 4) {
                                        if (!((room.getOwnerId().equals(me.getRoomId()) && me.getLastMessageText() == null) ||
                                                (me.getLastMessageText() != null && me.getLastMessageText().equals(room.getHotelId()))))
                                            continue;
                                        chatDb.insertChatRoomUserIfNotExist(chatRoomUserRoomId, chatRoomUserUserId, chatRoomUserHotelId, lastDateChat, "false", null, (long) chatRoomUserStatus);
                                    }
                                }

                                // A key longer than 10 characters is taken to be the room private
                                // key sealed with my public key. It is opened with the public key
                                // from my user row and the private key from preferences.
                                if (chatRoomUserRoomPrivateKey != null && chatRoomUserRoomPrivateKey.length() > 10) {
                                    // the room private key is sealed with my public key
                                    byte[] myPublicKey = Base64.decode(me.getOwnerId(), Base64.NO_WRAP);
                                    byte[] myPrivateKey = Base64.decode(AppPreferences.getInstance().getChatMyPrivateKey(), Base64.NO_WRAP);
                                    byte[] sealedRoomKey = Base64.decode(chatRoomUserRoomPrivateKey, Base64.NO_WRAP);
                                    byte[] roomKey = new byte[sealedRoomKey.length - 48];

                                    // keepEntry holds when the local entry already has this
                                    // status, has no key and has a sent state. Such an entry is
                                    // not rebuilt when the received key cannot be used.
                                    boolean keepEntry = localUser != null && localUser.getStatus() == chatRoomUserStatus
                                            && localUser.getRoomPrivateKey() == null && localUser.getSentState() != null;

                                    if (s.cryptoBoxSealOpen(roomKey, sealedRoomKey, sealedRoomKey.length, myPublicKey, myPrivateKey)) {
                                        String roomPrivateKey = Base64.encodeToString(roomKey, Base64.NO_WRAP);

                                        // check the key pair of the room with a random probe
                                        byte[] roomPublicKeyBytes = Base64.decode(room.getPublicKey(), Base64.NO_WRAP);
                                        byte[] roomPrivateKeyBytes = Base64.decode(roomPrivateKey, Base64.NO_WRAP);
                                        byte[] probe = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
                                        byte[] sealedProbe = new byte[probe.length + 48];

                                        // The recovered key is probed against the room public key,
                                        // and it is stored only when seal and open both succeed.
                                        if (s.cryptoBoxSeal(sealedProbe, probe, probe.length, roomPublicKeyBytes)
                                                && s.cryptoBoxSealOpen(new byte[sealedProbe.length - 48], sealedProbe, sealedProbe.length, roomPublicKeyBytes, roomPrivateKeyBytes)) {
                                            Map<String, String> cipherKeys = AppPreferences.getInstance().getStringMap("cipherKeys");
                                            String storedKey = cipherKeys.get(chatRoomUserRoomId);
                                            // The key is written when "cipherKeys" lacks it or
                                            // holds a different one, or when the local entry's
                                            // sealed key differs from the one received.
                                            if (storedKey == null || !storedKey.equals(roomPrivateKey)
                                                    || (localUser != null && (localUser.getRoomPrivateKey() == null
                                                    || !localUser.getRoomPrivateKey().equals(chatRoomUserRoomPrivateKey)))) {
                                                cipherKeys.put(chatRoomUserRoomId, roomPrivateKey);
                                                AppPreferences.getInstance().setMap(cipherKeys, "cipherKeys");

                                                // For type 1 and type 3 rooms, my entry is deleted
                                                // once the key is stored, and the key-or-hotels
                                                // event is raised. For other types, the received
                                                // sealed key is written to my entry, and
                                                // roomsChanged is flagged for status 2.
                                                if (room.getType() == 1 || room.getType() == 3) {
                                                    chatDb.deleteRoomUserEntry(chatRoomUserRoomId, chatRoomUserUserId);
                                                    roomKeyOrHotelsChanged = true;
                                                } else if (localUser == null || localUser.getRoomPrivateKey() == null
                                                        || !localUser.getRoomPrivateKey().equals(chatRoomUserRoomPrivateKey)) {
                                                    if (localUser == null)
                                                        localUser = chatDb.getRoomUser(chatRoomUserRoomId, chatRoomUserUserId);
                                                    if (localUser != null) {
                                                        chatDb.setRoomUserKey(chatRoomUserRoomId, chatRoomUserUserId, lastDateChat, chatRoomUserRoomPrivateKey, "false");
                                                        if (roomsChanged != null && chatRoomUserStatus == 2)
                                                            roomsChanged.set(true);
                                                    }
                                                }
                                            }
                                        } else if (!keepEntry) {
                                            // A key that opens but fails the probe, or that does
                                            // not open at all, rebuilds my entry without a key and
                                            // with sent state "false", unless keepEntry holds.
                                            chatDb.deleteRoomUserEntry(chatRoomUserRoomId, chatRoomUserUserId);
                                            chatDb.insertChatRoomUserIfNotExist(chatRoomUserRoomId, chatRoomUserUserId, chatRoomUserHotelId, lastDateChat, "false", null, (long) chatRoomUserStatus);
                                        }
                                    } else if (!keepEntry) {
                                        chatDb.deleteRoomUserEntry(chatRoomUserRoomId, chatRoomUserUserId);
                                        chatDb.insertChatRoomUserIfNotExist(chatRoomUserRoomId, chatRoomUserUserId, chatRoomUserHotelId, lastDateChat, "false", null, (long) chatRoomUserStatus);
                                    }
                                } else {
                                    boolean keepEntry = localUser != null && localUser.getStatus() == chatRoomUserStatus
                                            && localUser.getRoomPrivateKey() == null && localUser.getSentState() != null;

                                    // For my own type 2 or type 4 rooms, my stored room key is
                                    // probed and then resealed with my public key as my entry. Its
                                    // sent state is "false" only when no local entry existed. If
                                    // the probe fails, a new room key pair is made without
                                    // resealing it for other members.
                                    if ((room.getType() == 2 || room.getType() == 4) && room.getOwnerId().equals(me.getRoomId())) {
                                        // my own room: provide the stored room key to myself
                                        Map<String, String> cipherKeys = AppPreferences.getInstance().getStringMap("cipherKeys");
                                        String roomPrivateKey = cipherKeys.get(chatRoomUserRoomId);
                                        if (roomPrivateKey == null) {
                                            if (!keepEntry) {
                                                chatDb.deleteRoomUserEntry(chatRoomUserRoomId, chatRoomUserUserId);
                                                chatDb.insertChatRoomUserIfNotExist(chatRoomUserRoomId, chatRoomUserUserId, chatRoomUserHotelId, lastDateChat, "false", null, (long) chatRoomUserStatus);
                                            }
                                        } else {
                                            try {
                                                byte[] roomPublicKeyBytes = Base64.decode(room.getPublicKey(), Base64.NO_WRAP);
                                                byte[] roomPrivateKeyBytes = Base64.decode(roomPrivateKey, Base64.NO_WRAP);
                                                byte[] probe = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
                                                byte[] sealedProbe = new byte[probe.length + 48];

                                                if (s.cryptoBoxSeal(sealedProbe, probe, probe.length, roomPublicKeyBytes)
                                                        && s.cryptoBoxSealOpen(new byte[sealedProbe.length - 48], sealedProbe, sealedProbe.length, roomPublicKeyBytes, roomPrivateKeyBytes)) {
                                                    byte[] myPublicKey = Base64.decode(me.getOwnerId(), Base64.NO_WRAP);
                                                    byte[] sealedRoomKey = new byte[roomPrivateKeyBytes.length + 48];
                                                    if (s.cryptoBoxSeal(sealedRoomKey, roomPrivateKeyBytes, roomPrivateKeyBytes.length, myPublicKey)) {
                                                        String roomPrivateKeyOut = Base64.encodeToString(sealedRoomKey, Base64.NO_WRAP);
                                                        chatDb.deleteRoomUserEntry(chatRoomUserRoomId, chatRoomUserUserId);
                                                        chatDb.insertChatRoomUserIfNotExist(chatRoomUserRoomId, chatRoomUserUserId,
                                                                room.getHotelId(), lastDateChat, localUser == null ? "false" : null,
                                                                roomPrivateKeyOut, (long) chatRoomUserStatus);
                                                    }
                                                } else
                                                    HttpUtility.addRoomUserWithKey(room, me, lastDateChat, chatRoomUserStatus, false);
                                            } catch (Exception | Error e) {
                                                Logger.error(TAG, "Exception!!!", e);
                                            }
                                        }
                                    } else if (!keepEntry) {
                                        chatDb.deleteRoomUserEntry(chatRoomUserRoomId, chatRoomUserUserId);
                                        chatDb.insertChatRoomUserIfNotExist(chatRoomUserRoomId, chatRoomUserUserId, chatRoomUserHotelId, lastDateChat, "false", null, (long) chatRoomUserStatus);
                                    }
                                }
                            } else {
                                // Entries of other users are replaced by the server copy, unless
                                // the local one is still unsent ("false").
                                ChatRoomUser2 localUser = chatDb.getRoomUser(chatRoomUserRoomId, chatRoomUserUserId);
                                // a local entry that is not sent yet stays
                                if (localUser != null && localUser.getSentState() != null && localUser.getSentState().equals("false"))
                                    continue;

                                chatDb.deleteRoomUserEntry(chatRoomUserRoomId, chatRoomUserUserId);

                                boolean insertUser = true;
                                if (room.getType() == 4) {
                                    ChatRoomRecord peer = chatDb.getChatUserById(chatRoomUserUserId);
                                    // In type 4 rooms a member is kept only if it is the owner and
                                    // no admin, or an admin of the room's hotel. The other users
                                    // are read from the rows stored in the users step.
                                    insertUser = (room.getOwnerId().equals(chatRoomUserUserId) && peer.getLastMessageText() == null) ||
                                            (peer.getLastMessageText() != null && peer.getLastMessageText().equals(room.getHotelId()));
                                }
                                if (!insertUser)
                                    continue;

                                // Keys of at least 10 characters are stored as received, still
                                // sealed for that user. Shorter ones are dropped.
                                if (chatRoomUserRoomPrivateKey != null && chatRoomUserRoomPrivateKey.length() >= 10)
                                    chatDb.insertChatRoomUserIfNotExist(chatRoomUserRoomId, chatRoomUserUserId, chatRoomUserHotelId, lastDateChat, null, chatRoomUserRoomPrivateKey, (long) chatRoomUserStatus);
                                else
                                    chatDb.insertChatRoomUserIfNotExist(chatRoomUserRoomId, chatRoomUserUserId, chatRoomUserHotelId, lastDateChat, null, null, (long) chatRoomUserStatus);
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "Exception!!! roomId = " + chatRoomUserRoomId + ", userId = " + chatRoomUserUserId
                                    + ", roomPrivateKeyAsStrEnc = " + chatRoomUserRoomPrivateKey, e);
                        } catch (Error e) {
                            // On an Error, the entry is rebuilt without a key, using the last
                            // status seen. My own entry is marked unsent, and other users' entries
                            // get a null sent state.
                            Logger.error(TAG, "Exception!!! roomId = " + chatRoomUserRoomId + ", userId = " + chatRoomUserUserId
                                    + ", roomPrivateKeyAsStrEnc = " + chatRoomUserRoomPrivateKey, e);
                            // restore the entry without a key
                            chatDb.deleteRoomUserEntry(chatRoomUserRoomId, chatRoomUserUserId);
                            chatDb.insertChatRoomUserIfNotExist(chatRoomUserRoomId, chatRoomUserUserId, chatRoomUserHotelId, lastDateChat,
                                    me.getRoomId().equals(chatRoomUserUserId) ? "false" : null, null, (long) chatRoomUserStatus);
                        }
                    }

                    // An admin is also added to every eligible type 4 room of their hotel once the
                    // room users have been applied.
                    if (me != null && me.getLastMessageText() != null)
                        addUserToHotelRooms(lastDateChat, me, chatDb);

                    // if at least one room or room user changed, reselect before filling
                    if (roomsChanged != null && roomsChanged.get()) {
                        EventBus.getInstance().post(new ChatChangeEvent("changesInNonMessagesTables"));
                    }
                }

                if (roomKeyOrHotelsChanged) {
                    EventBus.getInstance().post(new ChatChangeEvent("roomPrivateKeyOrHotelsChanged"));
                }

                distributeMissingRoomKeys();

                ArrayList<LinkedHashMap> messages1 = (ArrayList<LinkedHashMap>) map.get("messages");
                if (messages1 != null && !messages1.isEmpty()) {
                    ChatDB chatDb = ChatDB.getInstance();

                    if (meId == null) {
                        ChatRoomRecord me = chatDb.getChatUserById(null);
                        if (me != null)
                            meId = me.getRoomId();
                    }

                    boolean atLeastOneMessageWasAddedOrChanged = false;
                    for (LinkedHashMap message : messages1) {
                        try {
                            String chatMessageRoomId = (String) message.get("roomId");

                            // check applicable and non-expired room
                            if (chatDb.isRoomInactive(chatMessageRoomId))
                                continue;

                            // check valid active room user
                            if (meId != null &&
                                    !chatDb.isUserActiveOrInvitedInRoom(chatMessageRoomId, meId))
                                continue;

                            // Decryption needs both the room public key and my room private key.
                            // Without them the content is stored as received, with encrypted set
                            // to "no".
                            String roomPublicKey = chatDb.getChatRoomById(chatMessageRoomId).getPublicKey();
                            String userCipherKey = AppPreferences.getInstance().getStringMap("cipherKeys").get(chatMessageRoomId);
                            boolean keysExist = userCipherKey != null && roomPublicKey != null;

                            Boolean removedFlag = (Boolean) message.get("removed");
                            String chatMessageSenderId = (String) message.get("senderId");

                            // With a positive syncFrom and no known own id, every message is
                            // skipped. On a full sync, where syncFrom is 0, my own messages are
                            // taken as well.
                            if (syncFrom > 0) {
                                if (meId == null)
                                    continue;
                                // my own messages are already stored locally, only removals are applied
                                if (meId.equals(chatMessageSenderId) && (removedFlag == null || !removedFlag))
                                    continue;
                            }

                            String chatMessageId = (String) message.get("id");
                            // duplicated filtering
                            Set<String> processedMessageIds = HttpUtility.getProcessedMessageIds();

                            // An id already in the set is skipped unless the message is a removal,
                            // so removals of processed messages still apply. The set keeps only
                            // the 200 most recent ids.
                            if (processedMessageIds != null) {
                                if (HttpUtility.getProcessedMessageIds().contains(chatMessageId) &&
                                        (removedFlag == null || !removedFlag))
                                    continue;
                                HttpUtility.getProcessedMessageIds().add(chatMessageId);
                            }

                            ChatMessage messageRow = new ChatMessage();

                            // only for "mark as removed" messages
                            if (removedFlag != null && removedFlag) {
                                // A removal applies only to a message that is already stored.
                                // Unknown ids are dropped without creating a row.
                                if (chatDb.getChatEntryById(chatMessageId) == null)
                                    continue;
                                else {
                                    chatDb.setMessageIsRemoved(chatMessageId, "true", "true");

                                    if (atLeastOneMessageRemoved != null)
                                        atLeastOneMessageRemoved.set(true);

                                    atLeastOneMessageWasAddedOrChanged = true;
                                    continue;
                                }
                            }

                            Long chatMessageDateCreated = (Long) message.get("dateCreated");
                            Long chatMessageDateReceived = (Long) message.get("dateReceived");

                            String chatMessageContent = (String) message.get("content");
                            String chatMessageType = (String) message.get("type");
                            Integer chatMessageDuration = (Integer) message.get("duration");
                            String chatHotelMessageId = (String) message.get("hotelId");

                            messageRow.setId(chatMessageId);
                            messageRow.setRoomId(chatMessageRoomId);
                            messageRow.setSenderId(chatMessageSenderId);
                            if (chatMessageDuration != null)
                                messageRow.setDuration(chatMessageDuration);

                            // TEXT and GPS content is a Base64 sealed box, and the opened buffer
                            // is 48 bytes shorter than the ciphertext. A failed open raises an
                            // AssertionError, which the catch below logs, and the message is not
                            // stored in this run.
                            if (chatMessageType.equals("TEXT") || chatMessageType.equals("GPS")) {
                                if (keysExist) {
                                    byte[] publicRoomKey = Base64.decode(roomPublicKey, Base64.NO_WRAP);
                                    byte[] bytesToHash = Base64.decode(userCipherKey, Base64.NO_WRAP);
                                    byte[] ciphertext = Base64.decode(chatMessageContent, Base64.NO_WRAP);

                                    byte[] result = new byte[ciphertext.length - 48];

                                    Assert.assertTrue(s.cryptoBoxSealOpen(result, ciphertext, ciphertext.length, publicRoomKey, bytesToHash));

                                    String plain = new String(result, StandardCharsets.UTF_8);

                                    // GPS plaintext is the JSON written by buildSendJson, and it
                                    // is turned back into "GPS:lat,lng". DecimalFormat uses the
                                    // default locale, so a comma separator is replaced before
                                    // parsing. For example, 59.9386512 becomes 59.93865. If
                                    // formatting fails, the unrounded text is kept.
                                    if (chatMessageType.equals("GPS")) {
                                        GPS gps = new Gson().fromJson(plain, GPS.class);
                                        String unformatted = "GPS:" + gps.getLat() + "," + gps.getLng();
                                        try {
                                            // round to 5 digits, always with '.' as decimal separator
                                            NumberFormat format = new DecimalFormat("#.#####");
                                            plain = "GPS:" + Double.valueOf(format.format(gps.getLat()).replace(",", ".")) + ","
                                                    + Double.valueOf(format.format(gps.getLng()).replace(",", "."));
                                        } catch (Exception e) {
                                            plain = unformatted;
                                        }
                                    }

                                    messageRow.setContent(plain);
                                    messageRow.setEncrypted("yes");
                                } else {
                                    messageRow.setContent(chatMessageContent);
                                    messageRow.setEncrypted("no");
                                }
                            } else {
                                // media content is stored as received
                                messageRow.setContent(chatMessageContent);
                            }

                            messageRow.setType(chatMessageType);
                            messageRow.setDateCreated(chatMessageDateCreated);
                            messageRow.setDateReceived(chatMessageDateReceived);
                            messageRow.setHotelId(chatHotelMessageId);

                            // my own messages are marked as seen
                            if (meId != null && meId.equals(chatMessageSenderId)) {
                                messageRow.markAsRead();
                                if (!chatMessageType.equals("TEXT") && !chatMessageType.equals("GPS"))
                                    messageRow.markAsDelivered();
                            } else {
                                messageRow.setRemoved("false");
                            }

                            chatDb.insertMessage(messageRow, true);

                            if (messagesChanged != null)
                                messagesChanged.set(true);

                            atLeastOneMessageWasAddedOrChanged = true;
                        } catch (Exception | Error e) {
                            Logger.error(TAG, "Exception!!!", e);
                        }
                    }

                    // One event is posted per batch, however many messages were added, changed or
                    // removed.
                    if (atLeastOneMessageWasAddedOrChanged) {
                        EventBus.getInstance().post(new ChatChangeEvent("atLeastOneMessageWasAddedOrChanged"));
                    }
                }

                if (atLeastOneHotelSaved) {
                    // Only when hotels were saved are wrong rooms cleaned and messages still
                    // waiting for decryption tried again, now that the room keys from this
                    // response are stored.
                    ChatDB.getInstance().cleanWrongRooms();
                    decryptPendingMessages();
                }
            }
            // The result reflects only the hotels in this response. Hotels revoked by the step
            // above do not affect it.
            return atLeastOneHotelAllowed;
        }

        public static void distributeMissingRoomKeys() {
            try {
                ChatDB chatDb = ChatDB.getInstance();

                if (!chatDb.isAtLeastOnePrivateRoom())
                    return;

                ChatRoomRecord m = chatDb.getChatUserById(null);
                Map<String, String> cipherKeys = AppPreferences.instance.getStringMap("cipherKeys");

                // give the room key to every other room user without a key
                for (ChatRoomUser2 rus : chatDb.getAllRoomUsers()) {
                    if (!m.roomId.equals(rus.getUserId())) {
                        if (rus.getRoomPrivateKey() == null || rus.getRoomPrivateKey().length() < 10) {
                            reencryptRoomKeyForUser(rus, cipherKeys);
                        }
                    }
                }
            } catch (Exception | Error e) {
                Logger.error(TAG, "Exception!!!", e);
            }
        }

        /**
         * Seals the room private key stored in "cipherKeys" with the target user's public key,
         * taken from ownerId on their user row. The entry is then replaced with one carrying the
         * sealed key, the current time, sent state "false" and the previous status. Without a
         * stored key nothing happens. A missing user row or a failed seal is logged before the
         * entry is touched.
         */
        public static void reencryptRoomKeyForUser(ChatRoomUser2 rus1,
                                                   Map<String, String> cipherKeys) {
            Box.Native s = AGApplication.lazySodium;
            ChatDB chatDb = ChatDB.getInstance();

            // The status is read before the entry is deleted, so the reinserted row keeps it.
            int status = rus1.getStatus();
            String roomPrivateKeyOut = cipherKeys.get(rus1.getRoomId());
            if (roomPrivateKeyOut != null) {
                try {
                    ChatRoomRecord m = chatDb.getChatUserById(rus1.getUserId());
                    // seal the room private key with the user's public key
                    byte[] bytesToHash = Base64.decode(m.ownerId, Base64.NO_WRAP);
                    byte[] toSeal = Base64.decode(roomPrivateKeyOut, Base64.NO_WRAP);
                    byte[] sealed = new byte[toSeal.length + 48];
                    boolean cryptoResult = s.cryptoBoxSeal(sealed, toSeal, toSeal.length, bytesToHash);
                    Assert.assertTrue(cryptoResult);
                    roomPrivateKeyOut = Base64.encodeToString(sealed, Base64.NO_WRAP);
                    chatDb.deleteRoomUserEntry(rus1.getRoomId(), rus1.getUserId());
                    chatDb.insertChatRoomUserIfNotExist(rus1.getRoomId(), rus1.getUserId(), rus1.hotelId, System.currentTimeMillis(), "false", roomPrivateKeyOut, (long) status);
                } catch (Exception | Error e) {
                    Logger.error(TAG, "Exception!!!", e);
                }
            }
        }

        /**
         * For each room with a public key and a stored room private key, this opens every message
         * returned by getChatEntriesNotDeciphered and stores the plaintext with
         * setDecipheredStuff. Empty content and any Error, including a failed open, mark the
         * message "failed". Other exceptions, such as bad Base64 or content shorter than 48 bytes,
         * are only logged and leave the message for the next call.
         */
        public static void decryptPendingMessages() {
            ChatDB chatDb = ChatDB.getInstance();

            ArrayList<ChatRoom> rooms = chatDb.getAllRooms();
            Map<String, String> cipherKeys = AppPreferences.instance.getStringMap("cipherKeys");

            for (ChatRoom room : rooms) {
                String roomPublicKey = room.publicKey;
                if (roomPublicKey != null) {
                    String userCipherKey = cipherKeys.get(room.id);
                    if (userCipherKey == null) {
                        continue;
                    }

                    Box.Native s = AGApplication.lazySodium;
                    for (ChatMessage messageRow : chatDb.getChatEntriesNotDeciphered(room.id)) {
                        try {
                            byte[] toSeal = Base64.decode(roomPublicKey, Base64.NO_WRAP);
                            byte[] bytesToHash = Base64.decode(userCipherKey, Base64.NO_WRAP);
                            byte[] sealed = Base64.decode(messageRow.content, Base64.NO_WRAP);

                            // Empty content would give a negative buffer length, so it is marked
                            // "failed" at once instead of being opened.
                            if (sealed.length == 0) {
                                chatDb.setMessageDecrypted(messageRow.id, "failed");
                                continue;
                            }

                            byte[] result = new byte[sealed.length - 48];
                            boolean cryptoResult = s.cryptoBoxSealOpen(result, sealed, sealed.length, toSeal, bytesToHash);
                            Assert.assertTrue(cryptoResult);
                            String messageContent = new String(result, StandardCharsets.UTF_8);

                            chatDb.setDecipheredStuff(messageRow.id, messageContent);
                        } catch (Exception e) {
                            Logger.error(TAG, "Exception!!!", e);
                        } catch (Error e) {
                            chatDb.setMessageDecrypted(messageRow.id, "failed");
                        }
                    }
                }
            }
        }

        /**
         * Adds my entry, without a key and with status 0, to every type 4 room of the hotel that
         * has status 0, has a public key and does not list me yet. The hotel id is read from my
         * record's lastMessageText (adminByHotelId); without one nothing happens.
         */
        public static void addUserToHotelRooms(Long lastDateChat,
                                               ChatRoomRecord me, ChatDB chatDb) {
            try {
                // add this hotel admin to all rooms of type 4 of the hotel
                String hotelKey = me.lastMessageText;
                if (hotelKey == null) {
                    return;
                }

                for (ChatRoom entry : chatDb.getRoomsWithTypeFourByHotelId(hotelKey)) {
                    // The getRoomUser check ensures that an existing entry, which may carry a key
                    // or another status, is never replaced.
                    if (entry.status == 0 && entry.publicKey != null
                            && chatDb.getRoomUser(entry.id, me.roomId) == null) {
                        chatDb.insertChatRoomUserIfNotExist(entry.id, me.roomId,
                                me.lastMessageText, lastDateChat, "false",
                                null, 0L);
                    }
                }
            } catch (Exception | Error e) {
                Logger.error(TAG, "Exception!!!", e);
            }
        }

        /**
         * Checks my key pair by sealing a random UUID with the public key on my user row and
         * opening it with the private key from preferences. A missing key, a failed open or any
         * exception during the probe produces a new pair: the public key goes to my user row and
         * the private key to preferences. Room keys sealed for the old public key can no longer be
         * opened afterwards. It does nothing without my user row.
         */
        public static void ensureUserKeyPair() {
            synchronized (ChatDB.MONITOR) {
                Box.Native s = AGApplication.lazySodium;
                try {
                    ChatDB chatDb = ChatDB.getInstance();
                    ChatRoomRecord myUser = chatDb.getChatUserById(null);
                    if (myUser == null)
                        return;

                    String storedMyUserPublicKey = myUser.ownerId;
                    String myPrivateKey = AppPreferences.instance.getChatMyPrivateKey();
                    // The flag starts true, so a missing key, or an exception during the probe,
                    // also leads to generation.
                    boolean sealTestFailed = true;

                    // check that the stored key pair still matches
                    if (storedMyUserPublicKey != null && myPrivateKey != null) {
                        try {
                            byte[] bytesToHash = Base64.decode(storedMyUserPublicKey, Base64.NO_WRAP);
                            byte[] privateKeyBytesHash = Base64.decode(myPrivateKey, Base64.NO_WRAP);
                            String uid = UUID.randomUUID().toString();

                            byte[] bytes = uid.getBytes(StandardCharsets.UTF_8);
                            byte[] sealedBox = new byte[bytes.length + 48];

                            if (s.cryptoBoxSeal(sealedBox, bytes, bytes.length, bytesToHash)) {
                                byte[] opened = new byte[sealedBox.length - 48];
                                sealTestFailed = !s.cryptoBoxSealOpen(opened, sealedBox, sealedBox.length, bytesToHash, privateKeyBytesHash);
                            }
                        } catch (Exception | Error e) {
                            Logger.error(TAG, "Exception!!!", e);
                        }
                    }

                    // generate a new key pair
                    if (sealTestFailed)
                    {
                        // crypto_box public and secret key length
                        int keyBytes = 32;

                        byte[] pK1 = new byte[keyBytes];
                        byte[] sK1 = new byte[keyBytes];

                        // A failed generation raises an AssertionError, which the outer catch
                        // logs, and nothing is stored.
                        Assert.assertTrue(s.cryptoBoxKeypair(pK1, sK1));

                        String publicKey = Base64.encodeToString(pK1, Base64.NO_WRAP);
                        String privateKey = Base64.encodeToString(sK1, Base64.NO_WRAP);

                        chatDb.setUserPublicKey(myUser.roomId, publicKey);
                        AppPreferences.instance.setChatMyPrivateKey(privateKey);
                    }
                } catch (Exception | Error e) {
                    Logger.error(TAG, "Exception!!!", e);
                }
            }
        }
    }

    /**
     * The new public key replaces the room's key at once, with "false" passed to
     * changeChatRoomPublicKey. The new private key is sealed for the given user into a fresh entry
     * and saved in "cipherKeys". A status of -1 reuses the user's stored status. If generation or
     * sealing fails, the user's entry is rebuilt without a key.
     */
    public static void addRoomUserWithKey(ChatRoom tempRoom, ChatRoomRecord peerEntity,
                                          long timestamp, int status, boolean alertPeopleInTheRoom) {
        // this function creates a new key pair for the room,
        // stores the room key sealed for the given user
        // and optionally distributes it to all other users in the room

        Map<String, String> cipherKeys = AppPreferences.instance.getStringMap("cipherKeys");
        ChatDB chatDb = ChatDB.getInstance();

        // Index 0 is used as the room public key and index 1 as the private key. A null result, or
        // one of another length, goes straight to the keyless fallback.
        String pKeyPair[] = ChatUtils.generateKeyPair();
        if (pKeyPair != null && pKeyPair.length == 2) {
            final Box.Native s = AGApplication.lazySodium;

            chatDb.changeChatRoomPublicKey(tempRoom.id, pKeyPair[0], "false");

            try {
                // -1 is the caller's way of asking to keep the current membership status, as
                // buildSendJson does.
                if (status == -1)
                    status = chatDb.getRoomUserStatus(tempRoom.id, peerEntity.roomId);

                // seal the new room private key with the user's public key
                byte[] bytesToHash = Base64.decode(pKeyPair[1], Base64.NO_WRAP);
                byte[] toSeal = Base64.decode(peerEntity.ownerId, Base64.NO_WRAP);
                // Here bytesToHash holds the new private key and toSeal the recipient's public
                // key. The sealed output is therefore the private key length plus 48.
                byte[] sealed = new byte[bytesToHash.length + 48];

                Assert.assertTrue(s.cryptoBoxSeal(sealed, bytesToHash, bytesToHash.length, toSeal));
                String privateKeyOut = Base64.encodeToString(sealed, Base64.NO_WRAP);

                chatDb.deleteRoomUserEntry(tempRoom.id, peerEntity.roomId);
                chatDb.insertChatRoomUserIfNotExist(tempRoom.id,
                        peerEntity.roomId, tempRoom.hotelId, timestamp, "false", privateKeyOut, (long) status);

                // The private key is saved only after the user's entry has been rewritten. A
                // failure before this point leaves "cipherKeys" unchanged in preferences.
                cipherKeys.put(tempRoom.id, pKeyPair[1]);
                AppPreferences.instance.setMap(cipherKeys, "cipherKeys");

                // distribute the key for this room across all users in the group
                if (alertPeopleInTheRoom) {
                    // Each other member gets the new key resealed with their own public key. The
                    // given user is skipped because their entry was written above.
                    for (ChatRoomUser2 user : chatDb.getAllChatUsersInChatRoom(tempRoom.id)) {
                        // do not set key entry to yourself
                        if (!peerEntity.roomId.equals(user.getUserId()))
                            ChatSyncTask.reencryptRoomKeyForUser(user, cipherKeys);
                    }
                }
                return;
            } catch (Exception | Error e) {
                Logger.error(TAG, "Exception!!!", e);
            }

            // clean cipher if exists
            cipherKeys.remove(tempRoom.id);
        }

        // Reached only when no key pair could be made or sealing failed. The user keeps an entry,
        // with no key and sent state "false".
        chatDb.deleteRoomUserEntry(tempRoom.id, peerEntity.roomId);
        chatDb.insertChatRoomUserIfNotExist(tempRoom.id, peerEntity.roomId, tempRoom.hotelId, timestamp, "false", null, (long) status);
    }

    /**
     * An insertion-ordered set whose removeEldestEntry drops the oldest id once more than 200 are
     * held; adding the 201st id evicts the first. The set is not synchronized, and
     * processChatResponse uses it while holding ChatDB.MONITOR.
     */
    public static final Set<String> processedMessageIds;

    static {
        processedMessageIds = Collections.newSetFromMap(new LinkedHashMap<String, Boolean>() {
            @Override
            public final boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                return size() > 200; // Hold 200 recent IDs in memory
            }
        });
    }

    /**
     * Returns the live set, not a copy, so additions made through it change the shared duplicate
     * filter.
     */
    public static Set getProcessedMessageIds() {
        return processedMessageIds;
    }

    // JSON string content of a value, without the surrounding quotes
    private static String jsonText(Object value) {
        // JSONObject.quote escapes quotes, backslashes and control characters and adds surrounding
        // quotes, which are then cut off. For example, a"b gives a\"b. A null value becomes the
        // text null through String.valueOf.
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Does nothing when no device token is stored or the topic is null. Otherwise each call starts
     * a new HandlerThread, and the SubscribeTask runs on that thread's looper, off the calling
     * thread.
     */
    public static void subscribeToTopic(String topic) {
        String currentDeviceToken = AppPreferences.instance.getPreference("current_firebase_token");
        if (currentDeviceToken != null && topic != null)
        {
            HandlerThread thread = new HandlerThread("subscribeThread");
            thread.start();
            Handler handler = new Handler(thread.getLooper());

            SubscribeTask subscribeTask = new SubscribeTask(topic, currentDeviceToken, 3);
            handler.post(subscribeTask);
        }
    }

}
