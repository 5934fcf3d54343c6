package com.cyrotia.audioguide.ui.activities.chat;

import static com.cyrotia.audioguide.ui.activities.chat.ChatTesting.HOTEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.hotels.filter.ChatPopupMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CustomHolderMessagesActivityTest {

    @Rule
    public StandInBackend backend = new StandInBackend();

    @After
    public void dropChat() throws Exception {
        ChatTesting.dropChat();
    }

    private static CustomHolderMessagesActivity open(String roomId) {
        Intent intent = new Intent().putExtra("roomId", roomId);
        return Robolectric.buildActivity(CustomHolderMessagesActivity.class, intent).setup().visible().get();
    }

    private static void choose(CustomHolderMessagesActivity activity, int id) {
        activity.findViewById(com.stfalcon.chatkit.R.id.attachmentButton).performClick();
        for (ChatPopupMenuItem item : activity.popupMenu.items) {
            if (item.id == id) activity.popupMenu.listener.onMenuItemClick(item, null);
        }
    }

    /** CHAT-6: a text typed in the partner's room is stored, shown and delivered. */
    @Test
    public void textIsStoredShownAndSent() throws Exception {
        ChatTesting.joinChat();
        CustomHolderMessagesActivity activity = open(HOTEL);
        ((EditText) activity.findViewById(com.stfalcon.chatkit.R.id.messageInput)).setText("Late check-in, please");
        activity.findViewById(com.stfalcon.chatkit.R.id.messageSendButton).performClick();
        ChatDB db = ChatDB.getInstance();
        assertEquals(1, db.getMessagesByRoomId(HOTEL, 1, 0, 0).stream().filter(m -> "Late check-in, please".equals(m.getText())).count());
        ChatTesting.await(() -> db.getChatEntriesNotSent(false).isEmpty());
    }

    /** CHAT-7: the owner leaves a private room: the room is deactivated, the user left, the partner list opens. */
    @Test
    public void ownerLeavesAndDeactivatesTheRoom() throws Exception {
        ChatTesting.joinChat();
        String me = ChatTesting.ownRoom("own");
        ChatDB db = ChatDB.getInstance();
        CustomHolderMessagesActivity activity = open("own");
        choose(activity, 6);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals(1, db.getRoomUserStatus("own", me));
        assertTrue(db.isRoomInactive("own"));
        assertEquals(ChatStartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
