package com.cyrotia.audioguide.ui.activities.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.testing.StandInBackend;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatSessionActivityTest {
    private static final String ADMIN = ChatTesting.ADMIN;

    @Rule
    public StandInBackend backend = new StandInBackend();

    @After
    public void dropChat() throws Exception {
        ChatTesting.dropChat();
    }

    private JSONObject state(String name) throws Exception {
        Path file = backend.data.resolve("state/" + name + ".json");
        return Files.exists(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
    }

    /** CHAT-14: an audio call opens the OpenVidu session of the two users, joins it and invites the other user. */
    @Test
    public void callOpensTheSessionAndInvitesTheOtherUser() throws Exception {
        ChatTesting.joinChat();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String me = ChatDB.getInstance().getChatUserById(null).roomId;
        Intent intent = new Intent().putExtra("userId", me).putExtra("chatUserId", ADMIN).putExtra("isOnlyAudio", true);
        Robolectric.buildActivity(ChatSessionActivity.class, intent).setup();
        ChatTesting.await(() -> {
            try {
                return state("chat").has("calls");
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject call = state("chat").getJSONArray("calls").getJSONObject(0);
        assertEquals(me, call.getString("from"));
        assertEquals(ADMIN, call.getString("to"));
        String session = me.compareTo(ADMIN) < 0 ? me + "_" + ADMIN : ADMIN + "_" + me;
        assertEquals(1, state("openvidu").getJSONObject("sessions").getJSONObject(session).getJSONObject("connections").getInt("numberOfElements"));
    }
}
