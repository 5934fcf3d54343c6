/*
 * Robolectric tests of audio calls. ChatSessionActivity opens an OpenVidu session named after the
 * two users' ids, joins it over the token's WebSocket and leaves it when finished. The tests read
 * what the backend recorded through backend.state, covering both the session's connections and the
 * chat's call list. They wait with await because connecting happens off the test thread. The first
 * test reaches the call screen from a room's avatar menu. The second starts the screen directly
 * and plays the other user with a raw OkHttp WebSocket speaking JSON-RPC.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;
import static com.cyrotia.audioguide.testing.StandInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.utils.hotels.HttpRequestHelper;


import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.hotels.filter.ChatPopupMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ChatSessionActivityTest {
    @Rule
    public StandInBackend backend = new StandInBackend();

    /**
     * A call's end disposes its peers on AsyncTask's serial executor, which the next call's connect task
     * shares: that waits for the camera thread, which stops with the test, so it ends within its test.
     */
    @After
    public void dropChat() throws Exception {
        // Queues a marker task on AsyncTask's serial executor and waits until it runs. Tasks there
        // run in order, so any disposal queued earlier by a call's end has finished before the
        // database is dropped.
        AtomicBoolean released = new AtomicBoolean();
        AsyncTask.execute(() -> released.set(true));
        await(released::get);
        ChatTesting.dropChat();
    }

    /**
     * Returns the connections object of one OpenVidu session from the backend's state. A missing
     * session or key gives an empty object, so polls such as optInt("numberOfElements") read 0
     * instead of throwing.
     */
    private JSONObject connections(String session) {
        try {
            return backend.state("openvidu").getJSONObject("sessions").getJSONObject(session).getJSONObject("connections");
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * An audio call from another guest's avatar in the partner's room opens the OpenVidu session of the two
     * users, joins it over the token's WebSocket and invites the guest; the finish button leaves the session.
     */
    @Test
    public void callOpensTheSessionAndInvitesTheOtherUser() throws Exception {
        ChatTesting.joinChat();
        // guestSays registers device-2, which leaves HttpRequestHelper's token on that guest, and
        // returns the guest's id, who becomes the callee.
        String guest = ChatTesting.guestSays("Shall we talk about the tour?");
        // The call screen needs both permissions granted before it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CustomHolderMessagesActivity room = Robolectric.buildActivity(CustomHolderMessagesActivity.class,
                new Intent().putExtra("roomId", DONAUBLICK)).setup().visible().get();
        // The guest's message row must be laid out before its avatar can be tapped.
        await(() -> room.messagesList.getChildCount() == 1);
        room.messagesList.getChildAt(0).findViewById(R.id.messageUserAvatar).performClick();
        // The avatar opens a popup menu. The test picks the item with id 3 and invokes the
        // listener directly with no view.
        for (ChatPopupMenuItem item : room.popupMenu.items) {
            if (item.id == 3) room.popupMenu.listener.onMenuItemClick(item, null);
        }
        // Running the main looper's queued work makes the call screen's start intent available to
        // getNextStartedActivity.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the started intent, so the test builds the call screen from it
        // itself.
        ChatSessionActivity screen = Robolectric.buildActivity(ChatSessionActivity.class, shadowOf(room).getNextStartedActivity()).setup().get();
        // state throws until the backend has a chat "calls" entry, which counts as not yet.
        await(() -> {
            try {
                return backend.state("chat").has("calls");
            } catch (Exception e) {
                return false;
            }
        });
        // The own record's roomId holds the user's id.
        String me = ChatDB.getInstance().getChatUserById(null).roomId;
        JSONObject call = backend.state("chat").getJSONArray("calls").getJSONObject(0);
        assertEquals(me, call.getString("from"));
        assertEquals(guest, call.getString("to"));
        // Both sides get the same session name by joining the two ids in lexicographic order with
        // "_", e.g. ids "b" and "a" give "a_b".
        String session = me.compareTo(guest) < 0 ? me + "_" + guest : guest + "_" + me;
        // localConnectionId is set only once the WebSocket join has been answered, so the
        // connection check waits for it.
        await(() -> screen.openViduSession != null && screen.openViduSession.connectionHolder != null
                && screen.openViduSession.connectionHolder.localConnectionId != null);
        // The session's first connection must be this screen's, active, with the user's id as
        // clientData.
        JSONObject joined = connections(session).getJSONArray("content").getJSONObject(0);
        assertEquals(screen.openViduSession.connectionHolder.localConnectionId, joined.getString("id"));
        assertEquals("active", joined.getString("status"));
        assertEquals(me, joined.getString("clientData"));
        // Finishing must both remove the connection, leaving zero elements, and finish the
        // activity.
        screen.finishCallButton.performClick();
        await(() -> connections(session).optInt("numberOfElements") == 0);
        assertTrue(screen.isFinishing());
    }

    /** The other user joining the session is the call's connection; the other user leaving ends the call. */
    @Test
    public void theOtherUserLeavingEndsTheCall() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // With userId "u1" and chatUserId "u2" the session name is "u1_u2" by the ordering rule.
        ChatSessionActivity screen = Robolectric.buildActivity(ChatSessionActivity.class,
                new Intent().putExtra("userId", "u1").putExtra("chatUserId", "u2")).setup().get();
        await(() -> screen.openViduSession != null && screen.openViduSession.connectionHolder != null
                && screen.openViduSession.connectionHolder.localConnectionId != null);
        OkHttpClient client = new OkHttpClient();
        // Asks OpenVidu's REST API, with basic auth, for a second connection to the same session.
        // The returned token doubles as the WebSocket URL.
        Request rest = new Request.Builder().url(HttpRequestHelper.backend + "/openvidu/api/sessions/u1_u2/connection")
                .header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("OPENVIDUAPP:standin-secret".getBytes()))
                .post(RequestBody.create("{}", MediaType.get("application/json"))).build();
        String token;
        try (Response response = client.newCall(rest).execute()) {
            token = new JSONObject(response.body().string()).getString("token");
        }
        // An empty listener ignores the server's replies; the test only sends.
        WebSocket guest = client.newWebSocket(new Request.Builder().url(token).build(), new WebSocketListener() { });
        // joinRoom with the token and session name makes the guest a participant, as an OpenVidu
        // client would.
        guest.send(new JSONObject().put("jsonrpc", "2.0").put("id", 0).put("method", "joinRoom")
                .put("params", new JSONObject().put("token", token).put("session", "u1_u2")).toString());
        // The screen records the remote participant's connection id, which must be the session's
        // second connection.
        await(() -> screen.openViduSession.connection != null);
        assertEquals(connections("u1_u2").getJSONArray("content").getJSONObject(1).getString("id"), screen.openViduSession.connection);
        // The guest leaving must by itself finish the call screen.
        guest.send(new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", "leaveRoom").toString());
        await(screen::isFinishing);
        // Closes the socket with the normal-closure code once the test has passed.
        guest.close(1000, null);
    }
}
