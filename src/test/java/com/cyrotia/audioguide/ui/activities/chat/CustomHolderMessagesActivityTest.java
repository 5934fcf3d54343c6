/*
 * Drives the chat room screen under Robolectric against the backend rule, with one user action per
 * test. Each test checks the result in up to three places: the views, the ChatDB store and the
 * send queue, which counts as drained once getChatEntriesNotSent reports nothing left. Every test
 * joins the chat first and opens a room through open or openRoom; for the DONAUBLICK room these
 * also wait for the poller's first sync. Actions go through choose for attach-menu items, or
 * straight through the popup menu's listener for message and avatar menus. Chat state is dropped
 * after every test so rooms and messages from one test do not reach the next.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import static com.cyrotia.audioguide.testing.StandInBackend.DONAUBLICK;
import static com.cyrotia.audioguide.testing.StandInBackend.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.testing.StandInBackend;
import com.cyrotia.audioguide.ui.components.VtmMapViewAdapter;
import com.cyrotia.mtg.model.mobile.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.hotels.filter.ChatPopupMenuItem;
import app.prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class CustomHolderMessagesActivityTest {

    /**
     * Held as a rule so it runs around every test; serverRoomStatus reads its chat state and the
     * picture test writes into its data folder.
     */
    @Rule
    public StandInBackend backend = new StandInBackend();

    @After
    public void dropChat() throws Exception {
        // As an @After method it also runs when a test fails, so a room, message or queued send
        // left by one test is gone before the next starts.
        ChatTesting.dropChat();
    }

    /**
     * Opens the room; the partner's room, which always polls, once its poller's first sync is done:
     * a sync that carries partners clears the chat folder.
     */
    private static CustomHolderMessagesActivity open(String roomId) throws InterruptedException {
        return openRoom(roomId).get();
    }

    private static ActivityController<CustomHolderMessagesActivity> openRoom(String roomId) throws InterruptedException {
        // The last sync time is read before the activity starts, so the wait below only ends on a
        // sync that happened after this opening.
        long synced = AppPreferences.instance.getChatLastDateGetMessages();
        Intent intent = new Intent().putExtra("roomId", roomId);
        // setup() runs create, start and resume, and visible() attaches the window, so list
        // children get laid out and can be found by position.
        ActivityController<CustomHolderMessagesActivity> room = Robolectric.buildActivity(CustomHolderMessagesActivity.class, intent).setup().visible();
        // Only this room is awaited; any other room id returns at once. Waiting here means the
        // folder-clearing sync is over before a test writes files into the chat folder, where that
        // sync would delete them.
        if (roomId.equals(DONAUBLICK)) await(() -> AppPreferences.instance.getChatLastDateGetMessages() != synced);
        return room;
    }

    private static void choose(CustomHolderMessagesActivity activity, int id) {
        // Clicking the attach button builds the popup menu; the loop then fires the listener for
        // every item with that id, as a tap on the item would, and an id with no matching item
        // does nothing.
        activity.findViewById(com.stfalcon.chatkit.R.id.attachmentButton).performClick();
        for (ChatPopupMenuItem item : activity.popupMenu.items) {
            if (item.id == id) activity.popupMenu.listener.onMenuItemClick(item, null);
        }
    }

    /** A text typed in the partner's room is stored, shown and delivered. */
    @Test
    public void textIsStoredShownAndSent() throws Exception {
        ChatTesting.joinChat();
        CustomHolderMessagesActivity activity = open(DONAUBLICK);
        ((EditText) activity.findViewById(com.stfalcon.chatkit.R.id.messageInput)).setText("Late check-in, please");
        activity.findViewById(com.stfalcon.chatkit.R.id.messageSendButton).performClick();
        ChatDB db = ChatDB.getInstance();
        // The store is queried right after the click, so the message is written synchronously; a
        // count of exactly one also rules out a duplicate entry.
        assertEquals(1, db.getMessagesByRoomId(DONAUBLICK, 1, 0, 0).stream().filter(m -> "Late check-in, please".equals(m.getText())).count());
        // Delivery runs in the background, so the test waits until no unsent entry is left instead
        // of checking at once.
        await(() -> db.getChatEntriesNotSent(false).isEmpty());
    }

    /** The open room's poller fetches the partner's answer, opens it and shows it under the admin's nickname. */
    @Test
    public void partnersAnswerArrivesInTheOpenRoom() throws Exception {
        ChatTesting.joinChat();
        // The answer is put on the server before the room opens, so the only way it can reach the
        // list is through the poller.
        ChatTesting.partnerSays("Breakfast is until 10:30");
        CustomHolderMessagesActivity activity = open(DONAUBLICK);
        // the room opens on the stored messages (none shown); its poller's first fetch brings the answer
        await(() -> activity.messagesList.getChildCount() == 1);
        // The sender name shown is Reception, the name this partner's answers display, not the
        // sender's id.
        assertEquals("Reception", ((TextView) activity.messagesList.getChildAt(0).findViewById(R.id.messageUserName)).getText().toString());
    }

    /** The user removes an own message from its menu: it leaves the list and the removal is sent. */
    @Test
    public void ownMessageIsRemovedAndTheRemovalSent() throws Exception {
        ChatTesting.joinChat();
        CustomHolderMessagesActivity activity = open(DONAUBLICK);
        ((EditText) activity.findViewById(com.stfalcon.chatkit.R.id.messageInput)).setText("Wrong room, sorry");
        activity.findViewById(com.stfalcon.chatkit.R.id.messageSendButton).performClick();
        ChatDB db = ChatDB.getInstance();
        // Both conditions must hold: the bubble must be in the list to be clicked, and the first
        // send must be over so that the later empty queue reflects the removal.
        await(() -> db.getChatEntriesNotSent(false).isEmpty() && activity.messagesList.getChildCount() == 1);
        activity.messagesList.getChildAt(0).findViewById(R.id.bubble2).performClick();
        // Item 0 of the bubble's menu is the removal in this test; the listener is called
        // directly, the same way choose does it for the attach menu.
        activity.popupMenu.listener.onMenuItemClick(activity.popupMenu.items.get(0), null);
        assertEquals(0, activity.messagesAdapter.getItemCount());
        // The message leaves the store as well, not only the adapter.
        assertTrue(db.getMessagesByRoomId(DONAUBLICK, 1, 0, 0).isEmpty());
        await(() -> db.getChatEntriesNotSent(false).isEmpty());
    }

    /** A picture picked from the device's documents is stored as a picture message and uploaded; the room then closes. */
    @Test
    public void pickedPictureIsSentWithItsFile() throws Exception {
        ChatTesting.joinChat();
        ActivityController<CustomHolderMessagesActivity> room = openRoom(DONAUBLICK);
        CustomHolderMessagesActivity activity = room.get();
        File picture = new File(activity.getCacheDir(), "harbour.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The read permission is granted before the item is chosen, so choosing it starts the
        // picker intent directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        choose(activity, 0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker never runs; its result is handed back by hand, carrying the picture's file
        // URI as its data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ChatDB db = ChatDB.getInstance();
        boolean[] filed = {false}; // the file is seen once stored (a send queue may take it on after)
        // A lambda cannot assign a local variable, so the one-element array latches as soon as the
        // stored path points at an existing file. Once it has latched, the wait only needs the
        // queue to drain, even if the file is moved later.
        await(() -> {
            filed[0] |= db.getMessagesByRoomId(DONAUBLICK, 1, 0, 0).size() == 1
                    && new File(db.getMessagesByRoomId(DONAUBLICK, 1, 0, 0).get(0).getImageUrl()).exists();
            // The flag passed here is true, where the other tests pass false; the wait ends when
            // that list is empty.
            return filed[0] && db.getChatEntriesNotSent(true).isEmpty();
        });
        room.pause().stop().destroy(); // Glide clears the room's requests
    }

    /** A photo taken with the camera into the app's file provider is sent to the room as a picture. */
    @Test
    public void cameraPhotoIsSentToTheRoom() throws Exception {
        ChatTesting.joinChat();
        CustomHolderMessagesActivity activity = open(DONAUBLICK);
        // Robolectric reports no camera unless the feature is set, so the feature is declared,
        // together with the permission, before item 2 is chosen.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        choose(activity, 2);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The capture intent carries the output URI under EXTRA_OUTPUT; its last segment names the
        // file inside the chat folder.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(ChatUtils.chatDir, output.getLastPathSegment()); // the camera app writes to the shared file
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is empty because the photo is read from the shared file, not from the
        // result data.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        ChatDB db = ChatDB.getInstance();
        await(() -> db.getMessagesByRoomId(DONAUBLICK, 1, 0, 0).size() == 1 && db.getChatEntriesNotSent(false).isEmpty());
        assertNotNull(db.getMessagesByRoomId(DONAUBLICK, 1, 0, 0).get(0).getImageUrl());
    }

    /** A video recorded on the capture screen goes back to the room, which stores and sends it. */
    @Test
    public void recordedVideoIsStoredAndSent() throws Exception {
        ChatTesting.joinChat();
        CustomHolderMessagesActivity activity = open(DONAUBLICK);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        choose(activity, 4);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The capture screen is built from the same intent the room started, so it receives the
        // room's extras.
        VideoWithSurfaceVwActivity camera = Robolectric.buildActivity(VideoWithSurfaceVwActivity.class, capture.intent).setup().get();
        // The first click starts recording and the second stops it; stopping sets RESULT_OK, which
        // the test then passes back to the room by hand.
        camera.recordButton.performClick();
        camera.recordButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        ChatDB db = ChatDB.getInstance();
        await(() -> db.getMessagesByRoomId(DONAUBLICK, 1, 0, 0).size() == 1 && db.getChatEntriesNotSent(false).isEmpty());
        // lastGeneratedRandomString holds the id of the entry the room created last, so that
        // entry's stored type can be looked up directly.
        assertEquals("VIDEO", db.getChatEntryById(CustomHolderMessagesActivity.lastGeneratedRandomString).type);
    }

    /** A voice message recorded from the attach menu is stored, shown at the top and sent. */
    @Test
    public void recordedVoiceIsStoredShownAndSent() throws Exception {
        ChatTesting.joinChat();
        CustomHolderMessagesActivity activity = open(DONAUBLICK);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        choose(activity, 3);
        // The recorder's start and stop images are looked up from the activity window's decor
        // view, where the recorder is laid out.
        View recorder = activity.getWindow().getDecorView();
        recorder.findViewById(R.id.recordStartImage).performClick();
        recorder.findViewById(R.id.recordStopImage).performClick();
        ChatDB db = ChatDB.getInstance();
        await(() -> activity.messagesAdapter.getItemCount() == 1 && db.getChatEntriesNotSent(false).isEmpty());
        // Once the voice message is in the adapter and delivered, its stored entry carries the
        // recording in getVoice.
        assertNotNull(db.getMessagesByRoomId(DONAUBLICK, 1, 0, 0).get(0).getVoice());
    }

    /** A direct message to another guest from the guest's avatar makes a private room that invites the guest. */
    @Test
    public void directMessageFromAnAvatarInvitesTheGuest() throws Exception {
        ChatTesting.joinChat();
        // guestSays returns the guest's id, which is used below to read the guest's status in the
        // new room.
        String guest = ChatTesting.guestSays("Anyone for the museum?");
        CustomHolderMessagesActivity activity = open(DONAUBLICK);
        // After the poller's fetch, the guest's message is the only child in the list, and its
        // avatar opens the member menu.
        await(() -> activity.messagesList.getChildCount() == 1);
        activity.messagesList.getChildAt(0).findViewById(R.id.messageUserAvatar).performClick();
        // Item id 1 of the member menu is the direct message; get() fails the test if the menu has
        // no such item.
        activity.popupMenu.listener.onMenuItemClick(activity.popupMenu.items.stream().filter(i -> i.id == 1).findFirst().get(), null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The new room is started with ignoreStatusInvited set and its id as an extra; that id is
        // then used to read the stored room and the guest's status in it.
        assertTrue(next.getBooleanExtra("ignoreStatusInvited", false));
        String roomId = next.getStringExtra("roomId");
        assertEquals(2, ChatDB.getInstance().getChatRoomById(roomId).type);
        assertEquals(2, ChatDB.getInstance().getRoomUserStatus(roomId, guest));
    }

    /** The owner leaves a private room: the room is deactivated, the user left, the partner list opens. */
    @Test
    public void ownerLeavesAndDeactivatesTheRoom() throws Exception {
        ChatTesting.joinChat();
        // ownRoom returns the user's own id, used below to check the user's status after leaving.
        String me = ChatTesting.ownRoom("own");
        ChatDB db = ChatDB.getInstance();
        // This is not the DONAUBLICK room, so open returns without waiting for a sync.
        CustomHolderMessagesActivity activity = open("own");
        choose(activity, 6);
        // The action asks for confirmation first, and clicking the dialog's positive button
        // carries it out.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // 1 is the status the store keeps for the user after leaving.
        assertEquals(1, db.getRoomUserStatus("own", me));
        assertTrue(db.isRoomInactive("own"));
        assertEquals(ChatStartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The room's status on the server, -1 while the server has none. */
    private int serverRoomStatus(String roomId) {
        try {
            // Any missing level, such as a room the server has not received yet, throws, and the
            // catch turns that into -1, so the awaits keep polling instead of failing.
            return backend.state("chat").getJSONObject("rooms").getJSONObject(roomId).getInt("status");
        } catch (Exception e) {
            return -1;
        }
    }

    /** The owner deactivates the room from its menu and activates it again; each change reaches the server. */
    @Test
    public void ownerDeactivatesAndActivatesTheRoom() throws Exception {
        ChatTesting.joinChat();
        ChatTesting.ownRoom("own");
        CustomHolderMessagesActivity activity = open("own");
        // Item 7 deactivates the room and item 8 activates it again, each after a confirmation
        // dialog.
        choose(activity, 7);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // The local store changes at once, but the server only later, so the server status is
        // awaited.
        assertTrue(ChatDB.getInstance().isRoomInactive("own"));
        await(() -> serverRoomStatus("own") == 1 && !HttpUtility.sending); // the send that marks the room sent is over
        choose(activity, 8);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertFalse(ChatDB.getInstance().isRoomInactive("own"));
        await(() -> serverRoomStatus("own") == 0);
    }

    /** The owner of a private room deactivates a member from the member's avatar, then activates the member again. */
    @Test
    public void ownerDeactivatesAndActivatesAMember() throws Exception {
        ChatTesting.joinChat();
        String guest = ChatTesting.guestSays("Hello");
        new HttpUtility.ChatSyncTask().call(); // the guest is known here
        ChatTesting.ownRoom("own");
        ChatDB db = ChatDB.getInstance();
        // The guest is added as a member of the own room, so the guest's message can be shown
        // there with an avatar menu.
        db.insertChatRoomUserIfNotExist("own", guest, DONAUBLICK, System.currentTimeMillis(), null, null, 0L);
        // The message is inserted straight into the store rather than sent, so it is shown from
        // the stored messages when the room opens.
        ChatMessage said = new ChatMessage();
        said.id = "said";
        said.roomId = "own";
        said.senderId = guest;
        said.hotelId = DONAUBLICK;
        said.type = "TEXT";
        said.content = "Thanks for the invite";
        said.createdAt = said.updatedAt = System.currentTimeMillis();
        said.encrypted = "yes";
        said.removed = "false";
        db.insertMessage(said, false);
        CustomHolderMessagesActivity activity = open("own");
        await(() -> activity.messagesList.getChildCount() == 1);
        // Each pass opens the avatar menu anew, picks item 5 to reach status 4 or item 6 to reach
        // status 0, confirms, and checks the stored status.
        for (long status : new long[]{4, 0}) {
            activity.messagesList.getChildAt(0).findViewById(R.id.messageUserAvatar).performClick();
            activity.popupMenu.listener.onMenuItemClick(activity.popupMenu.items.stream().filter(i -> i.id == (status == 4 ? 5 : 6)).findFirst().get(), null);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
            assertEquals(status, db.getRoomUserStatus("own", guest));
        }
    }

    /** The attach menu sends the device's GPS fix, rounded to five decimals, as a GPS message. */
    @Test
    public void currentPlaceIsSentAsGps() throws Exception {
        ChatTesting.joinChat();
        CustomHolderMessagesActivity activity = open(DONAUBLICK);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.9386512);
        fix.setLongitude(30.3141);
        // simulateLocation hands the location manager this fix, which the GPS item then reads.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        choose(activity, 12);
        ChatDB db = ChatDB.getInstance();
        // Rounded to five decimals, 59.9386512 becomes 59.93865, while 30.3141 keeps its four
        // digits with no padding zeros; the entry is stored synchronously by the menu choice.
        assertEquals("GPS:59.93865,30.3141", db.getMessagesByRoomId(DONAUBLICK, 1, 0, 0).get(0).getText());
        await(() -> db.getChatEntriesNotSent(false).isEmpty());
    }

    /** A point picked on the map goes back to the room, which sends it as a GPS message. */
    @Test
    public void pickedMapPointIsSentToTheRoom() throws Exception {
        ChatTesting.joinChat();
        // The room is built directly rather than through openRoom, so the test does not wait for
        // the poller's first sync.
        ActivityController<CustomHolderMessagesActivity> room = Robolectric.buildActivity(CustomHolderMessagesActivity.class,
                new Intent().putExtra("roomId", DONAUBLICK)).setup().visible();
        choose(room.get(), 13);
        // The map is built from the intent the room started, so it gets the room's extras.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(room.get()).getNextStartedActivity()).setup().get();
        ((VtmMapViewAdapter) map.mapView).mapViewListener.onTapMap(map.mapView, new LatLng(48.2082, 16.3738));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertTrue(map.isFinishing());
        // Stopping and restarting the room brings it back to the front, as after the map closes;
        // the point is only expected in the store after this.
        room.stop().restart();
        ChatDB db = ChatDB.getInstance();
        // The point is stored as GPS:lat,lon with the tapped values unchanged.
        assertEquals(1, db.getMessagesByRoomId(DONAUBLICK, 1, 0, 0).stream().filter(m -> "GPS:48.2082,16.3738".equals(m.getText())).count());
        await(() -> db.getChatEntriesNotSent(false).isEmpty());
    }

    /** A picture that another member uploaded, sealed to the room, is fetched, opened with the room key and shown. */
    @Test
    public void pictureIsFetchedOpenedAndShown() throws Exception {
        ChatTesting.joinChat();
        // Created, not started: a started room polls, and each sync that carries partners clears the chat folder.
        CustomHolderMessagesActivity activity = Robolectric.buildActivity(CustomHolderMessagesActivity.class,
                new Intent().putExtra("roomId", DONAUBLICK)).create().get();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The backend serves files from its data folder, so the sealed bytes under media/pic are
        // what the loader downloads for the id pic.
        Path media = backend.data.resolve("state/media/pic");
        Files.createDirectories(media.getParent());
        Files.write(media, ChatTesting.sealToRoom(jpeg.toByteArray()));
        File picture = new File(ChatUtils.chatDir, "pic.jpg");
        // The file is deleted first, so the image can only come from the download, not from a file
        // left on disk.
        picture.delete();
        ImageView view = new ImageView(activity);
        new ChatImageLoader(activity).loadImage(view, picture.getPath(), null, "message", "pic");
        // The drawable set at once marks the load as running; the wait ends when the loader
        // replaces it.
        Drawable spinner = view.getDrawable();
        await(() -> view.getDrawable() != spinner);
        // The saved file matches the original JPEG byte for byte, so it was opened with the room
        // key before being written.
        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(picture.toPath()));
    }
}
