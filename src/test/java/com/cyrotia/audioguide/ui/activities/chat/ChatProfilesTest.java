package com.cyrotia.audioguide.ui.activities.chat;

import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;
import static com.cyrotia.audioguide.testing.StandInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatProfilesTest {
    private static final String ADMIN = ChatTesting.ADMIN;

    @Rule
    public StandInBackend backend = new StandInBackend();

    @After
    public void dropChat() throws Exception {
        ChatTesting.dropChat();
    }

    /** The owner renames a room; the new name is stored and sent. */
    @Test
    public void ownerRenamesTheRoom() throws Exception {
        ChatTesting.joinChat();
        ChatTesting.ownRoom("own");
        ChatRoomProfileActivity activity = Robolectric.buildActivity(ChatRoomProfileActivity.class,
                new Intent().putExtra("roomId", "own")).setup().get();
        ((EditText) activity.findViewById(R.id.name)).setText("Museum day");
        activity.save(null);
        ChatDB db = ChatDB.getInstance();
        assertEquals("Museum day", db.getChatRoomById("own").name);
        await(() -> "true".equals(db.getChatRoomById("own").sent));
    }

    /** The user's own profile is edited from the partner list; the name is stored and sent. */
    @Test
    public void ownProfileIsSavedAndSent() throws Exception {
        ChatUserProfileActivity activity = openOwnProfile().get();
        ((EditText) activity.findViewById(R.id.HotelInfoProfileNameEditText)).setText("Maria");
        activity.save(null);
        ChatDB db = ChatDB.getInstance();
        assertEquals("Maria", db.getChatUserById(null).roomName);
        await(() -> "true".equals(db.getChatUserById(null).readFlag));
    }

    /** The user types a nickname, takes a photo with the camera (the screen stops and starts again) and saves; the nickname is stored. */
    @Test
    public void nicknameTypedBeforeAPhotoIsSaved() throws Exception {
        ActivityController<ChatUserProfileActivity> screen = openOwnProfile();
        ((EditText) screen.get().findViewById(R.id.HotelInfoProfileNameEditText)).setText("Maria");
        screen.pause().stop().restart().start().resume();
        screen.get().save(null);
        assertEquals("Maria", ChatDB.getInstance().getChatUserById(null).roomName);
    }

    /** The user fills in a first name that was never set on the own profile and saves; the first name is stored. */
    @Test
    public void firstNameTypedIntoAnEmptyFieldIsSaved() throws Exception {
        ChatUserProfileActivity activity = openOwnProfile().get();
        ((EditText) activity.findViewById(R.id.HotelInfoFirstNameEditText)).setText("Maria");
        activity.save(null);
        assertEquals("Maria", ChatDB.getInstance().getChatUserById(null).ownerName);
    }

    /** The partner's admin is invited to the user's room with the room key sealed to the admin. */
    @Test
    public void invitesTheAdminToAnOwnRoom() throws Exception {
        ChatTesting.joinChat();
        ChatTesting.ownRoom("own");
        ChatRoomsListActivity activity = Robolectric.buildActivity(ChatRoomsListActivity.class,
                new Intent().putExtra("userId", ADMIN).putExtra("roomId", DONAUBLICK)).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        await(() -> list.getChildCount() == 2);
        list.getChildAt(1).findViewById(R.id.cell).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        ChatDB db = ChatDB.getInstance();
        assertEquals(2, db.getRoomUserStatus("own", ADMIN));
        await(() -> "true".equals(db.getRoomUser("own", ADMIN).getSentState()));
    }

    /** The admin's message comes with the sync, sealed to the room; the admin's history shows it. */
    @Test
    public void historyShowsTheAdminsMessage() throws Exception {
        ChatTesting.joinChat();
        ChatTesting.partnerSays("Breakfast is until 10:30");
        new HttpUtility.ChatSyncTask().call();

        RecyclerView list = adminsHistory(1);
        assertEquals("Breakfast is until 10:30", ((TextView) list.getChildAt(0).findViewById(R.id.text_TV)).getText().toString());
    }

    /** The admin's voice message shows its length in the admin's history. */
    @Test
    public void historyShowsAVoiceMessagesLength() throws Exception {
        ChatTesting.joinChat();
        ChatTesting.partnerSays("Listen");
        HttpRequestHelper.sendPostRequest("https://api.example/rest/chat/sendMessages", Map.of("messages", List.of(Map.of("id", "voice",
                "roomId", DONAUBLICK, "senderId", ADMIN, "type", "AUDIO", "duration", 75, "dateCreated", System.currentTimeMillis(), "content", "voice.m4a"))));
        new HttpUtility.ChatSyncTask().call();

        assertEquals("1:15", ((TextView) adminsHistory(2).getChildAt(0).findViewById(R.id.a_duration_TV)).getText().toString());
    }

    /** Opens the admin's history and waits until it lists this many messages. */
    private static RecyclerView adminsHistory(int count) throws Exception {
        MessagesHistoryActivity activity = Robolectric.buildActivity(MessagesHistoryActivity.class,
                new Intent().putExtra("userId", ADMIN)).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        await(() -> list.getChildCount() == count);
        return list;
    }

    /** Joins the partner's chat and opens the user's own profile from the partner list. */
    private static ActivityController<ChatUserProfileActivity> openOwnProfile() throws Exception {
        ChatTesting.joinChat();
        return Robolectric.buildActivity(ChatUserProfileActivity.class,
                new Intent().putExtra("hotelIdExtras", DONAUBLICK)).setup();
    }
}
