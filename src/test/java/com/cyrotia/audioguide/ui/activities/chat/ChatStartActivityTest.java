/*
 * Robolectric tests of ChatStartActivity. Without extras it lists the allowed partners. With
 * hotelIdExtras it lists that partner's rooms plus entries for a new room and a direct message.
 * Helpers wait for the RecyclerView to fill, read row titles and tap a row by title. Tests then
 * check the next started intent and ChatDB. The last test acts as a second guest over HTTP,
 * creating a room and inviting the user with the room's secret key sealed to the user's public
 * key.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;
import static com.cyrotia.audioguide.testing.StandInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.goterl.lazysodium.interfaces.Box;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class ChatStartActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    @After
    public void dropChat() throws Exception {
        ChatTesting.dropChat();
    }

    /**
     * Loading is asynchronous, so this waits for an adapter and at least one laid-out row. Callers
     * use visible() so layout can happen.
     */
    private static RecyclerView shownList(ChatStartActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /** The rows' titles, in the list's order. */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows come in two layouts: one with R.id.title and one with R.id.itemTitle. Each
            // row's title view is chosen by which id it has.
            TextView text = list.getChildAt(i).findViewById(list.getChildAt(i).findViewById(R.id.title) != null ? R.id.title : R.id.itemTitle);
            titles.add(text.getText().toString());
        }
        return titles;
    }

    private static void tap(RecyclerView list, String title) {
        // An unknown title gives indexOf -1 and getChildAt(-1) returns null, so tapping a missing
        // row fails with a NullPointerException.
        list.getChildAt(titles(list).indexOf(title)).findViewById(R.id.cell).performClick();
    }

    /** The screen loads the chat and lists the partner; a tap opens its rooms. */
    @Test
    public void listsThePartnerAndOpensItsRooms() throws Exception {
        ChatTesting.joinChat();
        ChatStartActivity activity = Robolectric.buildActivity(ChatStartActivity.class).setup().visible().get();
        // The row is found by the partner's name as the backend serves it.
        tap(shownList(activity), "Hotel Donaublick");
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The partner's id is handed on to the rooms screen.
        assertEquals(DONAUBLICK, next.getStringExtra("hotelIdExtras"));
    }

    /**
     * A partner's rooms, under the partner's name, list its general room, where the user
     * has no member row, and a private room without a name; the general room opens from the list.
     */
    @Test
    public void listsThePartnersRoomAndOpensIt() throws Exception {
        ChatTesting.joinChat();
        // The room made by ownRoom has no name, so it must show the chat_name_not_defined
        // placeholder.
        ChatTesting.ownRoom("own");
        Intent intent = new Intent().putExtra("hotelIdExtras", DONAUBLICK);
        ChatStartActivity activity = Robolectric.buildActivity(ChatStartActivity.class, intent).setup().visible().get();
        RecyclerView list = shownList(activity);
        // The action bar reads "Chats of " followed by the partner's name.
        assertEquals("Chats of Hotel Donaublick", activity.getSupportActionBar().getTitle().toString());
        assertTrue(titles(list).contains(activity.getString(R.string.chat_name_not_defined)));
        // The partner-named row is its general room, whose id is the partner's id.
        tap(list, "Hotel Donaublick");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomHolderMessagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(DONAUBLICK, next.getStringExtra("roomId"));
    }

    /** A partner's rooms offer a new private room, which is stored with its key and opened. */
    @Test
    public void newRoomIsStoredWithItsKeyAndOpened() throws Exception {
        ChatTesting.joinChat();
        Intent intent = new Intent().putExtra("hotelIdExtras", DONAUBLICK);
        ChatStartActivity activity = Robolectric.buildActivity(ChatStartActivity.class, intent).setup().visible().get();
        tap(shownList(activity), activity.getString(R.string.chat_new_room));
        // Confirming the dialog creates the room. The started intent then carries its id.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        String roomId = shadowOf(activity).getNextStartedActivity().getStringExtra("roomId");
        ChatRoom room = ChatDB.getInstance().getChatRoomById(roomId);
        // Type 2 is the private-room type, as ChatTesting.ownRoom also uses.
        assertEquals(2, room.type);
        assertEquals(DONAUBLICK, room.hotelId);
        // The room's secret key must be kept in the cipherKeys map under the room's id.
        assertNotNull(AppPreferences.instance.getStringMap("cipherKeys").get(roomId));
    }

    /** The direct message to the partner makes a type-4 room with the partner's admin. */
    @Test
    public void directMessageMakesARoomWithThePartner() throws Exception {
        ChatTesting.joinChat();
        Intent intent = new Intent().putExtra("hotelIdExtras", DONAUBLICK);
        ChatStartActivity activity = Robolectric.buildActivity(ChatStartActivity.class, intent).setup().visible().get();
        tap(shownList(activity), activity.getString(R.string.chat_direct_message_to_partner));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The room opens at once with ignoreStatusInvited, even though the admin's row below is
        // still at status 2.
        assertTrue(next.getBooleanExtra("ignoreStatusInvited", false));
        String roomId = next.getStringExtra("roomId");
        // The direct message makes a new room of type 4 with the admin invited at status 2.
        assertEquals(4, ChatDB.getInstance().getChatRoomById(roomId).type);
        assertEquals(2, ChatDB.getInstance().getRoomUserStatus(roomId, ChatTesting.ADMIN));
    }

    /** Another guest's invite comes with the sync; accepting it makes the user a member. */
    @Test
    public void pendingInviteIsAccepted() throws Exception {
        ChatTesting.joinChat();
        // Own record: ownerId holds the user's Base64 public key and roomId the user's id, as the
        // sealing below uses them.
        ChatRoomRecord me = ChatDB.getInstance().getChatUserById(null);
        Box.Native box = AGApplication.lazySodium;
        // A sealed box is the plaintext plus SEALBYTES, so the buffer fits exactly one sealed
        // secret key.
        byte[] roomPk = new byte[Box.PUBLICKEYBYTES], roomSk = new byte[Box.SECRETKEYBYTES], sealed = new byte[Box.SECRETKEYBYTES + Box.SEALBYTES];
        box.cryptoBoxKeypair(roomPk, roomSk);
        // Seals the new room's secret key to the user's public key, as an inviter does. Only the
        // user's secret key can open it.
        box.cryptoBoxSeal(sealed, roomSk, roomSk.length, Base64.decode(me.ownerId, Base64.NO_WRAP));
        // the inviting guest, on another device
        ChatTesting.register("device-2");
        Map<String, Object> none = new HashMap<>();
        // A getMessages call with an empty body lists users. The first one is taken as the other
        // guest.
        Map<?, ?> other = (Map<?, ?>) ((List<?>) HttpRequestHelper.sendPostRequest("https://api.example/rest/chat/getMessages", none).getBody().get("users")).get(0);
        // A private room owned by the other guest, carrying the generated pair's public key.
        Map<String, Object> room = Map.of("id", "tour", "name", "Tour group", "type", 2, "status", 0, "hotelId", DONAUBLICK,
                "ownerId", other.get("id"), "publicKey", Base64.encodeToString(roomPk, Base64.NO_WRAP), "dateCreated", System.currentTimeMillis());
        Map<String, Object> send = new HashMap<>();
        send.put("rooms", List.of(room));
        // The owner's row is at status 0. The user's row is at status 2 and holds the sealed key
        // as roomPrivateKey.
        send.put("roomUsers", List.of(Map.of("roomId", "tour", "userId", other.get("id"), "hotelId", DONAUBLICK, "status", 0),
                Map.of("roomId", "tour", "userId", me.roomId, "hotelId", DONAUBLICK, "status", 2,
                        "roomPrivateKey", Base64.encodeToString(sealed, Base64.NO_WRAP))));
        HttpRequestHelper.sendPostRequest("https://api.example/rest/chat/sendMessages", send);

        // Opened without extras. Its load must bring in the invite and show it as a dialog, which
        // shownList waits for.
        ChatStartActivity activity = Robolectric.buildActivity(ChatStartActivity.class).setup().visible().get();
        shownList(activity);
        Dialog invite = ShadowDialog.getLatestDialog();
        assertNotNull(invite);
        invite.findViewById(R.id.dialog_positive).performClick();
        // Accepting moves the user's row from status 2 to 0.
        assertEquals(0, ChatDB.getInstance().getRoomUserStatus("tour", me.roomId));
    }
}
