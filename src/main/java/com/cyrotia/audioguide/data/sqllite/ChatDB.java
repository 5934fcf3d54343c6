/*
 * Stores the chat locally. A lazily created singleton wraps ChatDBHelper; each method asks it for
 * the writable database, runs one query or update and maps rows into ChatHotel, ChatRoomRecord,
 * ChatRoom, ChatRoomUser2 or ChatMessage, with no transaction or locking of its own. Member
 * status, as the checks below use it, is 0 active, 1 inactive, 2 invited, 3 rejected and 4
 * deactivated by an admin. Room type 2 is private and 4 direct, 1 and 3 are the partner's general
 * and news rooms, and room status 0 is active. Rooms, memberships and messages carry a sent flag
 * that local changes set to "false" and the not-sent getters collect. Many answers depend on me,
 * the user row with me = 'true'; without that row they come back empty or null.
 */
package com.cyrotia.audioguide.data.sqllite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.chat.ChatHotel;
import com.cyrotia.audioguide.ui.activities.chat.ChatMessage2;
import com.cyrotia.audioguide.ui.activities.chat.ChatMessage;
import com.cyrotia.audioguide.ui.activities.chat.ChatRoom;
import com.cyrotia.audioguide.ui.activities.chat.ChatRoomRecord;
import com.cyrotia.audioguide.ui.activities.chat.ChatRoomUser2;
import com.cyrotia.audioguide.ui.activities.chat.ChatUtils;
import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.interfaces.Box;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.common.data.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.ui.listeners.BooleanHolder;
import logging.Logger;

/**
 * Reads and writes the tables of ChatDBHelper: chat_hotels, user, chatroom, chatroom_user and
 * message. Flags are stored as the strings "true"/"false". "Me" is the user row whose me is "true".
 * A user row is a ChatRoomRecord: roomId is the id, roomName the nickname, lastMessage the custom
 * nickname, avatarUrl the me flag, ownerId the public key, readFlag the sent flag, ownerName the
 * first name, cipherKey the last name, lastSenderId the company and lastMessageText the id of the
 * hotel the user is admin of.
 */
public class ChatDB {
    private static final String TAG = "ChatDB";
    /** Held while a whole server answer is applied or a send body is built. */
    public static final Object MONITOR = new Object();
    private static ChatDB instance;
    private final ChatDBHelper helper;

    private ChatDB() {
        // Reads AGApplication.appContext on the first getInstance, so that context has to be set
        // before the chat store is first used.
        helper = new ChatDBHelper(AGApplication.appContext);
    }

    /**
     * Synchronized so that two threads calling at once can't build two instances with two helpers.
     */
    public static synchronized ChatDB getInstance() {
        if (instance == null) {
            instance = new ChatDB();
        }
        return instance;
    }

    private SQLiteDatabase db() {
        // None of the methods closes this database, so the handle stays with the helper for the
        // next call.
        return helper.getWritableDatabase();
    }

    private static String str(Cursor c, String column) {
        // Looks the column up by name for each row. A column absent from the result and a SQL NULL
        // both give null instead of throwing.
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    private static Long lng(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? null : c.getLong(i);
    }

    private static int count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            // Takes the first column of the first row, or 0 when there is no row; COUNT(*) always
            // yields one row.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private String myId() {
        // null when no user row is flagged me.
        ChatRoomRecord me = getChatUserById(null);
        return me == null ? null : me.roomId;
    }

    // ---- users

    private static ChatRoomRecord user(Cursor c) {
        ChatRoomRecord u = new ChatRoomRecord();
        u.roomId = str(c, "id");
        u.roomName = str(c, "nickname");
        u.lastMessage = str(c, "customnickname");
        // timestamp is boxed, so a NULL datecreated stays null.
        u.timestamp = lng(c, "datecreated");
        u.avatarUrl = str(c, "me");
        u.ownerId = str(c, "public_key");
        u.readFlag = str(c, "sent");
        u.ownerName = str(c, "first_name");
        u.cipherKey = str(c, "last_name");
        u.lastSenderId = str(c, "company");
        u.lastMessageText = str(c, "admin_by_hotel_id");
        return u;
    }

    private ArrayList<ChatRoomRecord> users(String sql, String... args) {
        ArrayList<ChatRoomRecord> list = new ArrayList<>();
        // The cursor is read out in full and closed before returning, so the list stays usable
        // afterwards.
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                list.add(user(c));
            }
        }
        return list;
    }

    /** The user with this id, or me when id is null; null when there is none. */
    public ChatRoomRecord getChatUserById(String id) {
        List<ChatRoomRecord> list = id == null
                ? users("SELECT * FROM user WHERE me = 'true'")
                : users("SELECT * FROM user WHERE id = ?", id);
        // If several rows were flagged me, the first one the query returns would win; setMe leaves
        // only one flagged.
        return list.isEmpty() ? null : list.get(0);
    }

    /** Marks this user as me and every other user as not me. */
    public void setMe(ChatRoomRecord me) {
        ContentValues cv = new ContentValues();
        cv.put("me", "false");
        // Two updates without a transaction: every other row is cleared first, then this one is
        // flagged. Only existing rows change, so an id that isn't stored yet leaves nobody as me.
        db().update("user", cv, "id <> ?", new String[]{me.roomId});
        cv.put("me", "true");
        db().update("user", cv, "id = ?", new String[]{me.roomId});
    }

    /** The users who are admins of this hotel, that is its partners. */
    public ArrayList<ChatRoomRecord> getChatUserAsPartnerByHotelId(String hotelId) {
        return users("SELECT * FROM user WHERE admin_by_hotel_id = ?", hotelId);
    }

    /** Inserts the user, or updates every column but the custom nickname of an existing one. */
    public void insertChatUserIfNotExistOrChangeName(ChatRoomRecord u) {
        ContentValues cv = new ContentValues();
        cv.put("id", u.roomId);
        cv.put("nickname", u.roomName);
        cv.put("datecreated", u.timestamp);
        cv.put("me", u.avatarUrl);
        cv.put("public_key", u.ownerId);
        cv.put("sent", u.readFlag);
        cv.put("first_name", u.ownerName);
        cv.put("last_name", u.cipherKey);
        cv.put("company", u.lastSenderId);
        cv.put("admin_by_hotel_id", u.lastMessageText);
        // Updates first. Only when no row matched is customnickname added and the row inserted, so
        // a local custom nickname survives later server data for the same user.
        if (db().update("user", cv, "id = ?", new String[]{u.roomId}) == 0) {
            cv.put("customnickname", u.lastMessage);
            db().insert("user", null, cv);
        }
    }

    private void updateUser(String id, String column, String value, String sent) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        // A null sent leaves the row's flag as it is.
        if (sent != null) {
            cv.put("sent", sent);
        }
        db().update("user", cv, "id = ?", new String[]{id});
    }

    public void changeUserNickname(String id, String nickname) {
        // Nickname and public key changes go with sent "false", while the custom nickname, which
        // is local, leaves the flag alone.
        updateUser(id, "nickname", nickname, "false");
    }

    public void changeUserCustomNickname(String id, String customNickname) {
        updateUser(id, "customnickname", customNickname, null);
    }

    public void changeUserFirstname(String id, String firstName, String sent) {
        updateUser(id, "first_name", firstName, sent);
    }

    public void changeUserLastname(String id, String lastName, String sent) {
        updateUser(id, "last_name", lastName, sent);
    }

    public void changeUserCompany(String id, String company, String sent) {
        updateUser(id, "company", company, sent);
    }

    public void setUserPublicKey(String id, String publicKey) {
        updateUser(id, "public_key", publicKey, "false");
    }

    public void setUserIsSent(String id, String sent) {
        updateUser(id, "sent", sent, null);
    }

    public void setMeAdminByHotelId(String id, String hotelId, String sent) {
        updateUser(id, "admin_by_hotel_id", hotelId, sent);
    }

    /** Clears the admin hotel of this user, who is not me. */
    public void setNullToAdminByHotelIdNotMe(String id) {
        ContentValues cv = new ContentValues();
        cv.putNull("admin_by_hotel_id");
        // A row whose me is NULL must count as not me. "me <> 'true'" alone is NULL for such a row
        // and would skip it, hence the IS NULL test.
        db().update("user", cv, "id = ? AND (me IS NULL OR me <> 'true')", new String[]{id});
    }

    /** Puts the custom nickname, else the nickname, of every user that has one into the map. */
    public void fillOutUsersCustomNames(Map<String, String> names) {
        for (ChatRoomRecord u : users("SELECT * FROM user")) {
            // Empty strings count as missing, so custom nickname "" and nickname "guest7" give
            // "guest7". A user with neither is left out, and an entry already in the map for that
            // user stays.
            String name = u.lastMessage != null && !u.lastMessage.isEmpty() ? u.lastMessage : u.roomName;
            if (name != null && !name.isEmpty()) {
                names.put(u.roomId, name);
            }
        }
    }

    /** The users of the room whose status is one of the given, under the key "alreadyMembers". */
    public Map<String, ArrayList> getUsersByRoomId(String roomId, List<Integer> statuses) {
        ArrayList<ChatRoomRecord> members = new ArrayList<>();
        // A membership without a user row is skipped. statuses is matched against the member's int
        // status, so a list of 0 and 2 keeps active and invited members.
        for (ChatRoomUser2 ru : getAllChatUsersInChatRoom(roomId)) {
            ChatRoomRecord u = getChatUserById(ru.getUserId());
            if (u != null && statuses.contains(ru.getStatus())) {
                members.add(u);
            }
        }
        Map<String, ArrayList> map = new HashMap<>();
        map.put("alreadyMembers", members);
        return map;
    }

    // ---- hotels

    private ArrayList<ChatHotel> hotels(String sql, String... args) {
        ArrayList<ChatHotel> list = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ChatHotel h = new ChatHotel();
                h.id = str(c, "id");
                h.name = str(c, "name");
                h.allowed = str(c, "allowed");
                h.lastMessageTime = lng(c, "last_message");
                h.callAllowed = str(c, "call_allowed");
                list.add(h);
            }
        }
        return list;
    }

    public ArrayList<ChatHotel> getAllAllowedHotels() {
        // Newest last_message first. SQLite sorts NULL lowest, so hotels without a message come
        // last.
        return hotels("SELECT * FROM chat_hotels WHERE allowed = 'true' ORDER BY last_message DESC");
    }

    public ChatHotel getChatHotelById(String id) {
        List<ChatHotel> list = hotels("SELECT * FROM chat_hotels WHERE id = ?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    public void insertOrUpdateChatHotel(ChatHotel h) {
        ContentValues cv = new ContentValues();
        cv.put("id", h.id);
        cv.put("name", h.name);
        cv.put("allowed", h.allowed);
        cv.put("last_message", h.lastMessageTime);
        cv.put("call_allowed", h.callAllowed);
        // On a duplicate id the whole row is replaced by h's values, nulls included.
        db().insertWithOnConflict("chat_hotels", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int getHotelsNbr() {
        // Counts only hotels whose allowed is the string "true".
        return count(db(), "SELECT COUNT(*) FROM chat_hotels WHERE allowed = 'true'");
    }

    // ---- rooms

    private ArrayList<ChatRoom> rooms(String sql, String... args) {
        ArrayList<ChatRoom> list = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ChatRoom r = new ChatRoom();
                r.id = str(c, "id");
                r.name = str(c, "name");
                // customname is read here but written only by changeChatRoomCustomname.
                r.customName = str(c, "customname");
                r.general = str(c, "general");
                r.dateCreated = lng(c, "datecreated");
                r.ownerId = str(c, "owner_id");
                r.hotelId = str(c, "hotel_id");
                r.sent = str(c, "sent");
                r.publicKey = str(c, "public_key");
                // getColumnIndexOrThrow makes a result without status or type fail with
                // IllegalArgumentException, unlike str and lng, which give null.
                r.status = c.getInt(c.getColumnIndexOrThrow("status"));
                r.type = c.getInt(c.getColumnIndexOrThrow("type"));
                list.add(r);
            }
        }
        return list;
    }

    public ChatRoom getChatRoomById(String id) {
        List<ChatRoom> list = rooms("SELECT * FROM chatroom WHERE id = ?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<ChatRoom> getAllRooms() {
        return rooms("SELECT * FROM chatroom");
    }

    /** The rooms of the hotel, of any owner when ownerId is null. */
    public ArrayList<ChatRoom> getChatRoomsByHotelIdAndOwnerId(String hotelId, String ownerId) {
        // A null ownerId widens the query to every owner instead of being bound as an argument.
        return ownerId == null
                ? rooms("SELECT * FROM chatroom WHERE hotel_id = ?", hotelId)
                : rooms("SELECT * FROM chatroom WHERE hotel_id = ? AND owner_id = ?", hotelId, ownerId);
    }

    /** The active private rooms (type 2) that this user owns in the hotel. */
    public ArrayList<ChatRoom> getPrivateChatRoomsByHotelIdAndOwnerId(String hotelId, String ownerId) {
        return rooms("SELECT * FROM chatroom WHERE hotel_id = ? AND owner_id = ? AND type = 2 AND status = 0",
                hotelId, ownerId);
    }

    /** The rooms of the hotel in which the user is an active member. */
    public ArrayList<ChatRoom> getChatRoomsByMemberId(String userId, String hotelId) {
        // Only the membership status is tested, not the room's own status, so a deactivated room
        // of the hotel is returned while the user is active in it.
        return rooms("SELECT r.* FROM chatroom r JOIN chatroom_user u ON u.chatroom_id = r.id"
                + " WHERE u.user_id = ? AND r.hotel_id = ? AND u.status = 0", userId, hotelId);
    }

    public ArrayList<ChatRoom> getRoomsWithTypeFourByHotelId(String hotelId) {
        return rooms("SELECT * FROM chatroom WHERE hotel_id = ? AND type = 4", hotelId);
    }

    /** My rooms that the server has not got yet. */
    public ArrayList<ChatRoom> getChatRoomsNotSent(String ownerId) {
        // Not-sent memberships and messages have their own getters, getRoomUsersNotSent and
        // getChatEntriesNotSent.
        return rooms("SELECT * FROM chatroom WHERE sent = 'false' AND owner_id = ?", ownerId);
    }

    /** My direct room (type 4) with the partner of the hotel, or null. */
    public String getChatRoomIdForDirectPartner(String hotelId) {
        // Returns null also when there is no me. The first matching room in query order wins.
        String me = myId();
        for (ChatRoom r : getRoomsWithTypeFourByHotelId(hotelId)) {
            if (me != null && me.equals(r.ownerId) && r.status == 0) {
                return r.id;
            }
        }
        return null;
    }

    /**
     * "roomId@@title@@lastMessageTime" for each room of the hotel that I am active in (as
     * isUserActiveInRoom counts it), the latest message first; the time is "0" when a room has no
     * message, and a room without a name is titled "not defined".
     */
    public List<String> getRoomsInfoByHotelId(String hotelId) {
        List<String> list = new ArrayList<>();
        String me = myId();
        if (me == null) {
            return list;
        }
        List<String> ids = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT r.id, (SELECT MAX(m.datecreated) FROM message m WHERE m.chatroom_id = r.id)"
                + " AS last FROM chatroom r LEFT JOIN chatroom_user u ON u.chatroom_id = r.id AND u.user_id = ?"
                + " WHERE r.hotel_id = ? AND (u.status = 0 OR u.status IS NULL AND r.type IN (1, 3)) ORDER BY last DESC", new String[]{me, hotelId})) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
                times.add(c.isNull(1) ? 0L : c.getLong(1));
            }
        }
        // Titles are computed after the cursor is closed, because calculateChatName runs its own
        // queries. Rooms r1, with messages at 100 and 250, and r2, with none, give
        // "r1@@Lobby@@250" and then "r2@@" plus the not-defined text plus "@@0".
        for (int i = 0; i < ids.size(); i++) {
            String title = calculateChatName(ids.get(i));
            list.add(ids.get(i) + "@@" + (title.trim().isEmpty() ? AGApplication.appContext.getString(R.string.chat_name_not_defined) : title) + "@@" + times.get(i));
        }
        return list;
    }

    /**
     * The room id of the private room in the hotel whose only two members are me and the other
     * user. A room where the other has left is offered again when reinvite is set: the user is
     * invited anew and holder.value becomes true. Returns STATUS_INVITED, STATUS_REJECTED or
     * STATUS_DEACTIVATED_BY_ADMIN when the room can't be used, and null when there is none.
     */
    public String getChatRoomIdWithMeAndOneMember(String meId, String otherId, String hotelId, boolean reinvite,
                                                  BooleanHolder holder) {
        // Only rooms with exactly two membership rows count, and the first one holding both users
        // decides. My own status is checked only for 4.
        for (ChatRoom r : rooms("SELECT * FROM chatroom WHERE hotel_id = ? AND type = 2 AND status = 0", hotelId)) {
            List<ChatRoomUser2> members = getAllChatUsersInChatRoom(r.id);
            if (members.size() != 2) {
                continue;
            }
            int mine = getRoomUserStatus(r.id, meId);
            int other = getRoomUserStatus(r.id, otherId);
            if (mine < 0 || other < 0) {
                continue;
            }
            // Mine 0 and other 0 give the room id. Other 1 without reinvite also gives the id;
            // with reinvite the other is invited again first. The status strings come back where
            // an id is expected, so callers must compare the result with them before using it as
            // an id.
            if (mine == 4) {
                return "STATUS_DEACTIVATED_BY_ADMIN";
            } else if (other == 2) {
                return "STATUS_INVITED";
            } else if (other == 3) {
                return "STATUS_REJECTED";
            } else if (other == 1 && reinvite) {
                // The member is marked not sent with the new time, so the re-invitation is among
                // getRoomUsersNotSent.
                setRoomUserStatus(r.id, otherId, System.currentTimeMillis(), 2L, "false");
                holder.value = true;
            }
            return r.id;
        }
        return null;
    }

    private ContentValues roomValues(ChatRoom r) {
        // customname and sent are left out: the custom name is local, and each caller decides
        // sent. Updates made with these values therefore never touch either column.
        ContentValues cv = new ContentValues();
        cv.put("id", r.id);
        cv.put("name", r.name);
        cv.put("general", r.general);
        cv.put("datecreated", r.dateCreated);
        cv.put("owner_id", r.ownerId);
        cv.put("hotel_id", r.hotelId);
        cv.put("public_key", r.publicKey);
        cv.put("status", r.status);
        cv.put("type", r.type);
        return cv;
    }

    /**
     * Stores a room that I made, not sent yet, with its members: me active and the others
     * invited. The room's private key is sealed to each member's public key. Returns 0 when the
     * room could not be stored.
     */
    public int insertChatRoomByMyOwn(ChatRoom room, Set<String> members, String privateKey) {
        try {
            // me may be null; then every member, me included, is stored as invited.
            String me = myId();
            ContentValues cv = roomValues(room);
            cv.put("sent", "false");
            long row = db().insert("chatroom", null, cv);
            // Nothing has been written yet when the room insert fails, so 0 leaves no trace. A
            // failure later on leaves the room row with the members stored so far.
            if (row == -1) {
                return 0;
            }
            long now = System.currentTimeMillis();
            for (String userId : members) {
                ChatRoomRecord u = getChatUserById(userId);
                // A member without a user row or a public key gets a null key.
                String sealed = u == null ? null : sealToUser(privateKey, u.ownerId);
                insertChatRoomUserIfNotExist(room.id, userId, room.hotelId, now, "false", sealed,
                        userId.equals(me) ? 0L : 2L);
            }
            // The SQLite row id cast to int; 0 is kept as the failure value.
            return (int) row;
        } catch (Exception | Error e) {
            Logger.error(TAG, "Exception!!!", e);
            return 0;
        }
    }

    /** The Base64 room key sealed to the Base64 public key, or null without a public key. */
    private static String sealToUser(String roomKey, String publicKey) {
        if (roomKey == null || publicKey == null) {
            return null;
        }
        // The shared sodium instance is created here when nothing has made it yet.
        if (AGApplication.lazySodium == null) {
            AGApplication.lazySodium = new LazySodiumAndroid(new SodiumAndroid());
        }
        byte[] message = Base64.decode(roomKey, Base64.NO_WRAP);
        // A sealed box is the message plus Box.SEALBYTES (48) bytes, so a 32-byte room key becomes
        // 80 bytes, or 108 Base64 characters.
        byte[] sealed = new byte[message.length + Box.SEALBYTES];
        // A false result from cryptoBoxSeal gives null, just as a missing key does.
        if (!AGApplication.lazySodium.cryptoBoxSeal(sealed, message, message.length,
                Base64.decode(publicKey, Base64.NO_WRAP))) {
            return null;
        }
        return Base64.encodeToString(sealed, Base64.NO_WRAP);
    }

    /** Inserts a room from the server, or updates one, keeping its custom name. */
    /** A stored room keeps its sent flag, so that a change made here and not sent yet still goes out. */
    public void insertChatRoomIfNotExistOrChangeNamePublicKeyStatus(ChatRoom room) {
        ContentValues cv = roomValues(room);
        if (db().update("chatroom", cv, "id = ?", new String[]{room.id}) == 0) {
            cv.put("sent", room.sent);
            db().insert("chatroom", null, cv);
        }
    }

    /** Deletes the room with its messages and members. */
    public void deleteRoom(String id) {
        SQLiteDatabase db = db();
        // Messages and memberships go first, then the room, as three separate deletes without a
        // transaction.
        db.delete("message", "chatroom_id = ?", new String[]{id});
        db.delete("chatroom_user", "chatroom_id = ?", new String[]{id});
        db.delete("chatroom", "id = ?", new String[]{id});
    }

    private void updateRoom(String id, String column, Object value, String sent) {
        ContentValues cv = new ContentValues();
        // Long values are stored as numbers and anything else is cast to String, so another type,
        // such as an Integer, throws ClassCastException.
        if (value instanceof Long) {
            cv.put(column, (Long) value);
        } else {
            cv.put(column, (String) value);
        }
        if (sent != null) {
            cv.put("sent", sent);
        }
        db().update("chatroom", cv, "id = ?", new String[]{id});
    }

    public void changeChatRoomName(String id, String name, String sent) {
        updateRoom(id, "name", name, sent);
    }

    public void changeChatRoomCustomname(String id, String customName) {
        updateRoom(id, "customname", customName, null);
    }

    public void changeChatRoomPublicKey(String id, String publicKey, String sent) {
        updateRoom(id, "public_key", publicKey, sent);
    }

    public void setChatRoomStatus(String id, long status, String sent) {
        updateRoom(id, "status", status, sent);
    }

    public void changeChatRoomStatus(String id, long status, String sent) {
        // Does the same as setChatRoomStatus.
        setChatRoomStatus(id, status, sent);
    }

    public void setRoomIsSent(String id, String sent) {
        // The flag is written as the value, so updateRoom's own sent argument stays null.
        updateRoom(id, "sent", sent, null);
    }

    /**
     * The custom name, else the name, else the names of the other members of the room, joined by
     * ", "; "" when none is known.
     */
    public String calculateChatName(String roomId) {
        ChatRoom room = getChatRoomById(roomId);
        // A room that isn't stored gives "", which getRoomsInfoByHotelId replaces with the
        // not-defined title.
        if (room == null) {
            return "";
        }
        if (room.customName != null && !room.customName.isEmpty()) {
            return room.customName;
        }
        if (room.name != null && !room.name.isEmpty()) {
            return room.name;
        }
        String me = myId();
        StringBuilder names = new StringBuilder();
        // Take a room with no custom name or name whose members are me, A with custom nickname
        // "Guide" and B with first name "Host" only: the result is "Guide, Host". Members without
        // a usable name are skipped.
        for (ChatRoomUser2 ru : getAllChatUsersInChatRoom(roomId)) {
            ChatRoomRecord u = ru.getUserId().equals(me) ? null : getChatUserById(ru.getUserId());
            String name = u == null ? null : displayName(u);
            if (name != null) {
                names.append(names.length() > 0 ? ", " : "").append(name);
            }
        }
        return names.toString();
    }

    private static String displayName(ChatRoomRecord u) {
        if (u.lastMessage != null && !u.lastMessage.isEmpty()) {
            return u.lastMessage;
        }
        if (u.roomName != null && !u.roomName.isEmpty()) {
            return u.roomName;
        }
        // Trimmed so that a missing half leaves no space: ("Host", null) gives "Host", and with
        // neither name the result is null.
        String full = ((u.ownerName == null ? "" : u.ownerName) + " " + (u.cipherKey == null ? "" : u.cipherKey)).trim();
        return full.isEmpty() ? null : full;
    }

    public boolean isRoomActive(String id) {
        // A room that isn't stored is neither active nor inactive: both checks return false for
        // it.
        ChatRoom r = getChatRoomById(id);
        return r != null && r.status == 0;
    }

    public boolean isRoomInactive(String id) {
        ChatRoom r = getChatRoomById(id);
        return r != null && r.status != 0;
    }

    public boolean isAtLeastOnePrivateRoom() {
        // Counts private rooms of any status and any hotel.
        return count(db(), "SELECT COUNT(*) FROM chatroom WHERE type = 2") > 0;
    }

    /** Deletes the private and direct rooms that have no members left. */
    public void cleanWrongRooms() {
        // The correlated NOT EXISTS looks for any membership row of the outer room, whatever its
        // status, so a room whose members have all left is kept.
        for (ChatRoom r : rooms("SELECT * FROM chatroom WHERE type IN (2, 4)"
                + " AND NOT EXISTS (SELECT 1 FROM chatroom_user u WHERE u.chatroom_id = chatroom.id)")) {
            deleteRoom(r.id);
        }
    }

    /**
     * Whether a room of two can be written to: "ok", or why not: notOk, ME_STATUS_INACTIVE,
     * ME_STATUS_DEACTIVATED_BY_ADMIN, PERSON_STATUS_INACTIVE, PERSON_STATUS_DEACTIVATED_BY_ADMIN,
     * PERSON_STATUS_REJECTED or PERSON_STATUS_INVITED.
     */
    public String getStateOfTwoPeopleChatRoom(ChatRoom room, String meId, String personId) {
        // My status is checked first, so when both are bad mine is reported. Mine 0 with the other
        // 2 gives PERSON_STATUS_INVITED. Both 0 give "ok", and so does any other combination, such
        // as mine 2 with the other 0.
        int mine = getRoomUserStatus(room.id, meId);
        int person = getRoomUserStatus(room.id, personId);
        if (mine < 0 || person < 0) {
            return "notOk";
        } else if (mine == 1 || mine == 3) {
            return "ME_STATUS_INACTIVE";
        } else if (mine == 4) {
            return "ME_STATUS_DEACTIVATED_BY_ADMIN";
        } else if (person == 1) {
            return "PERSON_STATUS_INACTIVE";
        } else if (person == 4) {
            return "PERSON_STATUS_DEACTIVATED_BY_ADMIN";
        } else if (person == 3) {
            return "PERSON_STATUS_REJECTED";
        } else if (person == 2) {
            return "PERSON_STATUS_INVITED";
        }
        return "ok";
    }

    // ---- room users

    private ArrayList<ChatRoomUser2> roomUsers(String sql, String... args) {
        ArrayList<ChatRoomUser2> list = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ChatRoomUser2 u = new ChatRoomUser2();
                u.roomId = str(c, "chatroom_id");
                u.setUserId(str(c, "user_id"));
                u.dateAdded = lng(c, "datetime");
                u.hotelId = str(c, "hotel_id");
                u.sent = str(c, "sent");
                u.roomPrivateKey = str(c, "private_chatroom_key");
                u.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
                list.add(u);
            }
        }
        return list;
    }

    public ChatRoomUser2 getRoomUser(String roomId, String userId) {
        List<ChatRoomUser2> list = roomUsers("SELECT * FROM chatroom_user WHERE chatroom_id = ? AND user_id = ?",
                roomId, userId);
        return list.isEmpty() ? null : list.get(0);
    }

    /** My memberships with status invited. */
    public ArrayList<ChatRoomUser2> getRoomUsersMeInvited() {
        String me = myId();
        // Without me an empty list comes back, and no query is run.
        return me == null ? new ArrayList<>()
                : roomUsers("SELECT * FROM chatroom_user WHERE user_id = ? AND status = 2", me);
    }

    public ArrayList<ChatRoomUser2> getAllRoomUsers() {
        return roomUsers("SELECT * FROM chatroom_user");
    }

    public ArrayList<ChatRoomUser2> getAllChatUsersInChatRoom(String roomId) {
        return roomUsers("SELECT * FROM chatroom_user WHERE chatroom_id = ?", roomId);
    }

    public ArrayList<ChatRoomUser2> getRoomUsersNotSent() {
        return roomUsers("SELECT * FROM chatroom_user WHERE sent = 'false'");
    }

    /** The member's status, -1 when the user is not in the room. */
    public int getRoomUserStatus(String roomId, String userId) {
        ChatRoomUser2 u = getRoomUser(roomId, userId);
        // -1 lies outside the stored statuses, so it can't be mistaken for one.
        return u == null ? -1 : u.getStatus();
    }

    private void updateRoomUser(String roomId, String userId, ContentValues cv, String sent) {
        if (sent != null) {
            cv.put("sent", sent);
        }
        // Only updates; a membership that isn't stored is not created.
        db().update("chatroom_user", cv, "chatroom_id = ? AND user_id = ?", new String[]{roomId, userId});
    }

    public void setRoomUserStatus(String roomId, String userId, long time, Long status, String sent) {
        ContentValues cv = new ContentValues();
        // The membership time is set to the given time with every status or key change.
        cv.put("datetime", time);
        cv.put("status", status);
        updateRoomUser(roomId, userId, cv, sent);
    }

    public void setRoomUserKey(String roomId, String userId, long time, String key, String sent) {
        ContentValues cv = new ContentValues();
        cv.put("datetime", time);
        cv.put("private_chatroom_key", key);
        updateRoomUser(roomId, userId, cv, sent);
    }

    public void setRoomUserIsSent(String roomId, String userId, String sent) {
        // sent must not be null here: the values would then be empty, and SQLiteDatabase.update
        // rejects empty values with IllegalArgumentException.
        updateRoomUser(roomId, userId, new ContentValues(), sent);
    }

    public void insertChatRoomUserIfNotExist(String roomId, String userId, String hotelId, long time, String sent,
                                             String key, Long status) {
        // An existing pair is left untouched, status and key included; setRoomUserStatus and
        // setRoomUserKey change them.
        if (getRoomUser(roomId, userId) != null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("chatroom_id", roomId);
        cv.put("user_id", userId);
        cv.put("hotel_id", hotelId);
        cv.put("datetime", time);
        cv.put("sent", sent);
        cv.put("private_chatroom_key", key);
        cv.put("status", status);
        db().insert("chatroom_user", null, cv);
    }

    public void deleteRoomUserEntry(String roomId, String userId) {
        // Removes only the membership; the user row and the room's messages stay.
        db().delete("chatroom_user", "chatroom_id = ? AND user_id = ?", new String[]{roomId, userId});
    }

    /** Status 0; a partner's general and news rooms (types 1, 3) keep no row of the user, who is active there. */
    public boolean isUserActiveInRoom(String roomId, String userId) {
        int status = getRoomUserStatus(roomId, userId);
        // The room is read only when there is no membership row. A general room (type 1) without
        // my row gives true, but with a row of status 1 it gives false.
        ChatRoom room = status == -1 ? getChatRoomById(roomId) : null;
        return status == 0 || room != null && (room.type == 1 || room.type == 3);
    }

    public boolean isUserActiveOrInvitedInRoom(String roomId, String userId) {
        return isUserActiveInRoom(roomId, userId) || getRoomUserStatus(roomId, userId) == 2;
    }

    /** The ids of the rooms in which the user is active or invited, joined by ",". */
    public String getRoomIdsUserActiveOrInvited(String userId) {
        StringBuilder ids = new StringBuilder();
        // Active in r1 and invited to r2 gives "r1,r2", and no match gives "". General and news
        // rooms without a row are not listed, unlike in isUserActiveInRoom.
        for (ChatRoomUser2 u : roomUsers("SELECT * FROM chatroom_user WHERE user_id = ? AND status IN (0, 2)", userId)) {
            ids.append(ids.length() > 0 ? "," : "").append(u.roomId);
        }
        return ids.toString();
    }

    public int getActiveMembersNbr(String roomId) {
        return count(db(), "SELECT COUNT(*) FROM chatroom_user WHERE chatroom_id = ? AND status = 0", roomId);
    }

    public int getAllMembersNbr(String roomId) {
        return count(db(), "SELECT COUNT(*) FROM chatroom_user WHERE chatroom_id = ?", roomId);
    }

    public int getActiveAndInvitedMembersNbr(String roomId) {
        return count(db(), "SELECT COUNT(*) FROM chatroom_user WHERE chatroom_id = ? AND status IN (0, 2)", roomId);
    }

    // ---- messages

    private ArrayList<ChatMessage> messages(String sql, String... args) {
        ArrayList<ChatMessage> list = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ChatMessage m = new ChatMessage();
                m.id = str(c, "id");
                m.createdAt = lng(c, "datecreated");
                m.updatedAt = lng(c, "datereceived");
                m.content = str(c, "content");
                m.type = str(c, "type");
                // duration is an Integer, so it is read only when not NULL. The decrypted column
                // goes into encrypted as stored, "no" or "yes".
                m.duration = c.isNull(c.getColumnIndexOrThrow("duration")) ? null : c.getInt(c.getColumnIndexOrThrow("duration"));
                m.roomId = str(c, "chatroom_id");
                m.senderId = str(c, "sender_id");
                m.hotelId = str(c, "hotel_id");
                m.sent = str(c, "sent");
                m.sentMedia = str(c, "sent_media");
                m.read = str(c, "read");
                m.encrypted = str(c, "decrypted");
                m.removed = str(c, "removed");
                list.add(m);
            }
        }
        return list;
    }

    private static ContentValues messageValues(ChatMessage m) {
        ContentValues cv = new ContentValues();
        cv.put("id", m.id);
        cv.put("datecreated", m.createdAt);
        cv.put("datereceived", m.updatedAt);
        // Every write stamps datereceivedlocal with the current time, replacements included.
        cv.put("datereceivedlocal", System.currentTimeMillis());
        cv.put("content", m.content);
        cv.put("type", m.type);
        cv.put("duration", m.duration);
        cv.put("chatroom_id", m.roomId);
        cv.put("sender_id", m.senderId);
        cv.put("hotel_id", m.hotelId);
        cv.put("sent", m.sent);
        cv.put("sent_media", m.sentMedia);
        cv.put("read", m.read);
        cv.put("decrypted", m.encrypted);
        cv.put("removed", m.removed);
        return cv;
    }

    /**
     * Stores a message written here, not sent yet (nor its media, unless it is TEXT or GPS);
     * throws when it can't, for example when its id is already there.
     */
    public void insertMessageOrThrow(ChatMessage m) {
        if (m.sent == null) {
            m.sent = "false";
        }
        // An IMAGE without sentMedia gets "false" and shows up in getChatEntriesNotSent(true),
        // while TEXT and GPS keep null and never do.
        if (m.sentMedia == null && !"TEXT".equals(m.type) && !"GPS".equals(m.type)) {
            m.sentMedia = "false";
        }
        // insertOrThrow throws SQLException on any failure, a duplicate id included.
        db().insertOrThrow("message", null, messageValues(m));
    }

    /** Stores a message that the server has; replace overwrites a stored one of the same id. */
    public void insertMessage(ChatMessage m, boolean replace) {
        // Sets sent to "true" on the caller's object as well as in the row. Without replace, a
        // stored message of the same id keeps its local flags.
        m.sent = "true";
        db().insertWithOnConflict("message", null, messageValues(m),
                replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ChatMessage getChatEntryById(String id) {
        List<ChatMessage> list = messages("SELECT * FROM message WHERE id = ?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The messages not sent yet, oldest first; with media, those whose media is not sent yet. */
    public ArrayList<ChatMessage> getChatEntriesNotSent(boolean media) {
        // Ordered by creation time, oldest first.
        return media
                ? messages("SELECT * FROM message WHERE sent_media = 'false' ORDER BY datecreated")
                : messages("SELECT * FROM message WHERE sent = 'false' ORDER BY datecreated");
    }

    /** The TEXT and GPS messages of the room that are not opened yet. */
    public ArrayList<ChatMessage> getChatEntriesNotDeciphered(String roomId) {
        // Only the exact string "no" matches, so a NULL decrypted is not counted.
        return messages("SELECT * FROM message WHERE chatroom_id = ? AND type IN ('TEXT', 'GPS') AND decrypted = 'no'",
                roomId);
    }

    private void updateMessage(String id, ContentValues cv) {
        db().update("message", cv, "id = ?", new String[]{id});
    }

    public void setMessageIsSent(String id, String sent) {
        ContentValues cv = new ContentValues();
        cv.put("sent", sent);
        updateMessage(id, cv);
    }

    public void setMessageMediaIsSent(String id, String sent) {
        ContentValues cv = new ContentValues();
        cv.put("sent_media", sent);
        updateMessage(id, cv);
    }

    public void setMessageIsRemoved(String id, String removed, String sent) {
        ContentValues cv = new ContentValues();
        cv.put("removed", removed);
        cv.put("sent", sent);
        updateMessage(id, cv);
    }

    public void setMessageDecrypted(String id, String decrypted) {
        ContentValues cv = new ContentValues();
        cv.put("decrypted", decrypted);
        updateMessage(id, cv);
    }

    /** Stores the opened content of the message. */
    public void setDecipheredStuff(String id, String content) {
        ContentValues cv = new ContentValues();
        cv.put("content", content);
        // "yes" takes the message out of getChatEntriesNotDeciphered.
        cv.put("decrypted", "yes");
        updateMessage(id, cv);
    }

    public String getSenderIdByMessageId(String id) {
        ChatMessage m = getChatEntryById(id);
        return m == null ? null : m.senderId;
    }

    public long getLatestDateInMessagesBySenderId(String senderId) {
        return latest("SELECT MAX(datecreated) FROM message WHERE sender_id = ?", senderId);
    }

    public long getLatestDateInMessagesByRoomId(String roomId) {
        return latest("SELECT MAX(datecreated) FROM message WHERE chatroom_id = ?", roomId);
    }

    private long latest(String sql, String arg) {
        try (Cursor c = db().rawQuery(sql, new String[]{arg})) {
            // MAX yields one NULL row when nothing matches, and 0 is returned then.
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0L;
        }
    }

    public int getNbrOfMessagesInHotel(String hotelId) {
        return count(db(), "SELECT COUNT(*) FROM message WHERE hotel_id = ?", hotelId);
    }

    public int getNbrOfMessagesInRoom(String roomId) {
        return count(db(), "SELECT COUNT(*) FROM message WHERE chatroom_id = ?", roomId);
    }

    /** Messages of others in the hotel that I have not seen. */
    public int getUnreadMessagesInHotel(String hotelId) {
        // IS NOT treats NULL as a value. Without me the subquery is NULL, so every message with a
        // sender counts and one with a NULL sender_id doesn't. read counts as unread unless it is
        // exactly "true".
        return count(db(), "SELECT COUNT(*) FROM message WHERE hotel_id = ? AND (read IS NULL OR read <> 'true')"
                + " AND sender_id IS NOT (SELECT id FROM user WHERE me = 'true')", hotelId);
    }

    public int getUnreadMessagesInRoom(String roomId) {
        return count(db(), "SELECT COUNT(*) FROM message WHERE chatroom_id = ? AND (read IS NULL OR read <> 'true')"
                + " AND sender_id IS NOT (SELECT id FROM user WHERE me = 'true')", roomId);
    }

    // ---- messages as the lists show them

    /** The list's view of a stored message: its text, or its opened media file under chatDir. */
    private static <M extends Message> M shown(M message, ChatMessage m) {
        // A null creation time becomes time 0. Media paths are the content under
        // ChatUtils.chatDir, and every other type, GPS included, shows the content as text.
        message.setCreatedAt(new Date(m.createdAt == null ? 0L : m.createdAt));
        String file = ChatUtils.chatDir + File.separator + m.content;
        int duration = m.duration == null ? 0 : m.duration;
        if ("IMAGE".equals(m.type)) {
            message.setImage(new Message.Image(file));
        } else if ("AUDIO".equals(m.type)) {
            message.setVoice(new Message.Voice(file, duration));
        } else if ("VIDEO".equals(m.type)) {
            message.setVideo(new Message.Video(file, duration));
        } else {
            message.setText(m.content);
        }
        return message;
    }

    private static User sender(ChatMessage m) {
        // Only the sender id is filled; the name is empty.
        return new User(m.senderId, "", "currently_not_used", true);
    }

    /**
     * A page of the user's messages that are not removed, up to latest: the newest limit + 1 when
     * top and bottom are 0, the limit + 1 older than bottom, or the limit newer than top (oldest
     * first). Each carries its room as attachment.
     */
    public ArrayList<ChatMessage2> getMessagesBySenderId(String senderId, int limit, long top, long bottom, long latest) {
        String where = "sender_id = ? AND (removed IS NULL OR removed <> 'true') AND datecreated <= ?";
        List<ChatMessage> rows;
        // Arguments follow the placeholders: senderId and latest for the shared where, then the
        // bound, then the limit. With limit 20, top 0 and bottom 0 give the 21 newest up to
        // latest, and bottom 5000 gives the 21 before 5000, newest first. top 1000 gives the 20
        // after 1000, oldest first, not reversed as in getMessagesByRoomId.
        if (top > 0) {
            rows = messages("SELECT * FROM message WHERE " + where + " AND datecreated > ? ORDER BY datecreated LIMIT ?",
                    senderId, String.valueOf(latest), String.valueOf(top), String.valueOf(limit));
        } else if (bottom > 0) {
            rows = messages("SELECT * FROM message WHERE " + where + " AND datecreated < ? ORDER BY datecreated DESC LIMIT ?",
                    senderId, String.valueOf(latest), String.valueOf(bottom), String.valueOf(limit + 1));
        } else {
            rows = messages("SELECT * FROM message WHERE " + where + " ORDER BY datecreated DESC LIMIT ?",
                    senderId, String.valueOf(latest), String.valueOf(limit + 1));
        }
        ArrayList<ChatMessage2> list = new ArrayList<>();
        for (ChatMessage m : rows) {
            ChatMessage2 message = shown(new ChatMessage2(m.id, sender(m)), m);
            // One room lookup per message, stored as that message's attachment; it is null when
            // the room is gone.
            message.attachment = getChatRoomById(m.roomId);
            list.add(message);
        }
        return list;
    }

    /**
     * A page of the room's messages that are not removed, newest first: the newest limit + 1 when
     * top and bottom are 0, the limit + 1 older than bottom, or the limit newer than top.
     */
    public ArrayList<Message> getMessagesByRoomId(String roomId, int limit, long top, long bottom) {
        String where = "chatroom_id = ? AND (removed IS NULL OR removed <> 'true')";
        List<ChatMessage> rows;
        if (top > 0) {
            rows = messages("SELECT * FROM message WHERE " + where + " AND datecreated > ? ORDER BY datecreated LIMIT ?",
                    roomId, String.valueOf(top), String.valueOf(limit));
            // Reversed so that all three branches return newest first: top 1000 with limit 20
            // takes the 20 oldest after 1000 and then flips them.
            Collections.reverse(rows);
        } else if (bottom > 0) {
            rows = messages("SELECT * FROM message WHERE " + where + " AND datecreated < ? ORDER BY datecreated DESC LIMIT ?",
                    roomId, String.valueOf(bottom), String.valueOf(limit + 1));
        } else {
            rows = messages("SELECT * FROM message WHERE " + where + " ORDER BY datecreated DESC LIMIT ?",
                    roomId, String.valueOf(limit + 1));
        }
        ArrayList<Message> list = new ArrayList<>();
        for (ChatMessage m : rows) {
            list.add(shown(new Message(m.id, sender(m), null), m));
        }
        return list;
    }

    /** The messages of others in the room created after the given time, oldest first. */
    public ArrayList<Message> getNotMyMessagesByRoomId(String roomId, long after, String myId) {
        ArrayList<Message> list = new ArrayList<>();
        // myId must not be null, because rawQuery rejects a null argument for IS NOT ?. Removed
        // messages are left out.
        for (ChatMessage m : messages("SELECT * FROM message WHERE chatroom_id = ? AND datecreated > ? AND sender_id IS NOT ?"
                + " AND (removed IS NULL OR removed <> 'true') ORDER BY datecreated", roomId, String.valueOf(after), myId)) {
            list.add(shown(new Message(m.id, sender(m), null), m));
        }
        return list;
    }

    /** The removed messages of the room, for taking them off the list. */
    public ArrayList<Message> getRemovedMessagesByRoomId(String roomId) {
        ArrayList<Message> list = new ArrayList<>();
        for (ChatMessage m : messages("SELECT * FROM message WHERE chatroom_id = ? AND removed = 'true'", roomId)) {
            // Only the ids matter here, so neither content nor time is filled.
            list.add(new Message(m.id, sender(m), null));
        }
        return list;
    }
}
