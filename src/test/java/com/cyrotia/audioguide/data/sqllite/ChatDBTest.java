/*
 * Exercises ChatDB's private rooms on Robolectric's SQLite. Each test inserts users and a hotel,
 * has its owner create a room, then reads back member statuses, the room keys sealed for members,
 * and paged message history. ChatDB.getInstance is shared, so the @After drop is what keeps one
 * test's rooms, users and messages out of the next.
 */
package com.cyrotia.audioguide.data.sqllite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.ui.activities.chat.ChatRoom;
import com.cyrotia.audioguide.ui.activities.chat.ChatRoomRecord;
import com.cyrotia.audioguide.ui.activities.chat.ChatRoomUser2;
import com.cyrotia.audioguide.ui.activities.chat.ChatTesting;
import com.cyrotia.audioguide.ui.activities.chat.ChatHotel;
import com.cyrotia.audioguide.ui.activities.chat.ChatMessage;
import com.cyrotia.audioguide.ui.activities.chat.ChatMessage2;
import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.interfaces.Box;

import java.util.HashSet;
import java.util.List;
import java.util.Set;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.listeners.BooleanHolder;

@RunWith(RobolectricTestRunner.class)
public class ChatDBTest {

    /** Each test starts from a new chat database file. */
    @After
    public void dropDatabase() throws Exception {
        ChatTesting.dropChat();
    }

    /**
     * Stores a chat user through insertChatUserIfNotExistOrChangeName on a ChatRoomRecord. The id
     * goes in roomId, the Base64 public key (or null) in ownerId, and the text "true" or "false"
     * of me in avatarUrl.
     */
    private static ChatRoomRecord user(ChatDB db, String id, String publicKey, boolean me) {
        ChatRoomRecord u = new ChatRoomRecord();
        u.roomId = id;
        u.ownerId = publicKey;
        u.avatarUrl = String.valueOf(me);
        db.insertChatUserIfNotExistOrChangeName(u);
        return u;
    }

    /**
     * Upserts the allowed hotel h1 first, because the room refers to it by hotelId. It then
     * creates a type 2 room through insertChatRoomByMyOwn and fails at once if that returns 0. key
     * is the room key in Base64, or null for none.
     */
    private static ChatRoom privateRoom(ChatDB db, String id, String owner, Set<String> members, String key) {
        ChatHotel hotel = new ChatHotel();
        hotel.id = "h1";
        hotel.allowed = "true";
        db.insertOrUpdateChatHotel(hotel);
        ChatRoom room = new ChatRoom();
        room.id = id;
        room.type = 2;
        room.ownerId = owner;
        room.hotelId = "h1";
        assertTrue(db.insertChatRoomByMyOwn(room, members, key) != 0);
        return room;
    }

    @Test
    public void ownRoomSealsItsKeyToEachMemberAndInvitesTheOthers() {
        // A fresh Box key pair for the peer: only its public half goes into the database, so
        // opening the peer's sealed key below needs the secret half the test kept.
        LazySodiumAndroid sodium = new LazySodiumAndroid(new SodiumAndroid());
        byte[] pk = new byte[Box.PUBLICKEYBYTES], sk = new byte[Box.SECRETKEYBYTES];
        assertTrue(sodium.cryptoBoxKeypair(pk, sk));
        ChatDB db = ChatDB.getInstance();
        user(db, "me", null, true);
        user(db, "peer", Base64.encodeToString(pk, Base64.NO_WRAP), false);
        byte[] roomKey = new byte[Box.SECRETKEYBYTES];
        roomKey[0] = 7;
        Set<String> members = new HashSet<>(Set.of("me", "peer"));
        privateRoom(db, "r1", "me", members, Base64.encodeToString(roomKey, Base64.NO_WRAP));

        // The owner reads status 0 and the other member status 2. The member's roomPrivateKey is a
        // Box seal of the room key, made with the peer's public key.
        assertEquals(0, db.getRoomUserStatus("r1", "me"));
        ChatRoomUser2 invited = db.getRoomUser("r1", "peer");
        assertEquals(2, invited.getStatus());
        byte[] sealed = Base64.decode(invited.roomPrivateKey, Base64.NO_WRAP);
        // A sealed box is SEALBYTES longer than its plain text, so the opened buffer is sized back
        // down: a 32-byte key seals to 80 bytes, and 80 minus 48 gives 32.
        byte[] opened = new byte[sealed.length - Box.SEALBYTES];
        assertTrue(AGApplication.lazySodium.cryptoBoxSealOpen(opened, sealed, sealed.length, pk, sk));
        assertArrayEquals(roomKey, opened);
    }

    @Test
    public void roomWithMeAndOneMemberAnswersByTheMembersStatus() {
        ChatDB db = ChatDB.getInstance();
        user(db, "me", null, true);
        user(db, "ann", null, false);
        privateRoom(db, "r2", "me", new HashSet<>(Set.of("me", "ann")), null);
        BooleanHolder holder = new BooleanHolder();

        // While the member is still invited, the lookup answers with a status word instead of a
        // room id.
        assertEquals("STATUS_INVITED", db.getChatRoomIdWithMeAndOneMember("me", "ann", "h1", true, holder));
        // With 3 as setRoomUserStatus's fourth argument, the lookup answers STATUS_REJECTED. With
        // 1 it answers the room id and sets holder.value.
        db.setRoomUserStatus("r2", "ann", 1L, 3L, null);
        assertEquals("STATUS_REJECTED", db.getChatRoomIdWithMeAndOneMember("me", "ann", "h1", true, holder));
        db.setRoomUserStatus("r2", "ann", 1L, 1L, null);
        assertEquals("r2", db.getChatRoomIdWithMeAndOneMember("me", "ann", "h1", true, holder));
        assertTrue(holder.value);
        assertEquals(2, db.getRoomUserStatus("r2", "ann"));
        // A member who shares no room with me in h1 gives null.
        assertNull(db.getChatRoomIdWithMeAndOneMember("me", "bob", "h1", true, holder));
    }

    @Test
    public void historyPagesGoBackFromTheLatestAndSkipRemovedMessages() {
        ChatDB db = ChatDB.getInstance();
        user(db, "me", null, true);
        privateRoom(db, "r3", "me", new HashSet<>(Set.of("me")), null);
        // Four messages at 1000 to 4000 ms. m2 is marked removed, so every page must leave it out.
        for (int i = 1; i <= 4; i++) {
            ChatMessage m = new ChatMessage();
            m.id = "m" + i;
            m.roomId = "r3";
            m.senderId = "me";
            m.type = "TEXT";
            m.content = "text " + i;
            m.createdAt = i * 1000L;
            m.removed = String.valueOf(i == 2);
            db.insertMessageOrThrow(m);
        }
        long latest = db.getLatestDateInMessagesBySenderId("me");
        List<ChatMessage2> first = db.getMessagesBySenderId("me", 1, 0, 0, latest);
        // one more than the page says that an older page follows
        assertEquals(List.of("m4", "m3"), List.of(first.get(0).getId(), first.get(1).getId()));
        // A sender-history item carries its room in attachment.
        assertEquals("r3", first.get(0).attachment.id);
        // 3000 as the fourth argument keeps only messages older than it. m3 is at the bound and m2
        // is removed, so m1 comes first. 3000 as the third argument keeps newer ones, giving m4.
        assertEquals("m1", db.getMessagesBySenderId("me", 1, 0, 3000L, latest).get(0).getId());
        assertEquals("m4", db.getMessagesBySenderId("me", 1, 3000L, 0, latest).get(0).getId());
        // the room's list pages the same way, newest first
        assertEquals("m3", db.getMessagesByRoomId("r3", 1, 0, 0).get(1).getId());
        // Before 3000, only m1 is left once m2 is skipped, so this page holds a single item and no
        // extra one.
        assertEquals(1, db.getMessagesByRoomId("r3", 1, 0, 3000L).size());
        assertEquals("m4", db.getMessagesByRoomId("r3", 2, 3000L, 0).get(0).getId());
    }
}
