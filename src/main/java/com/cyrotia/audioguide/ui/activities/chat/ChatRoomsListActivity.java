/*
 * Builds a list of the user's private chat rooms in the current hotel to which another chat user
 * can be invited, and sends the invitation. onCreate reads the target user and room ids from the
 * intent extras. onStart loads the matching records from ChatDB, derives a display name, and fills
 * a RecyclerView with a header plus the eligible rooms. On a room click, onChatItemClick seals
 * that room's key with the invited user's public key, asks for confirmation, then stores the
 * room-user row and an invitation notice through sendInvitationMessage. The click path depends on
 * fields that onStart fills in: chatUser, chatRoom, invitationText and inviterName.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.interfaces.Box;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import com.cyrotia.model.chat.ChatRoomUser;
import app.prefs.AppPreferences;
import utils.NetworkUtils;
import logging.Logger;
import dialogs.DialogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.Assert;

public class ChatRoomsListActivity extends ChatCommonParentActivity implements OnChatItemClickListener {

    private static final String TAG = "ChatRoomsListActivity";
    /**
     * Maps list items by key: "header" for the header item and room ids for the rooms.
     */
    public HashMap itemsById = new HashMap();
    public ChatRoomRecord chatUser;
    public ChatDB chatDB;
    public ChatRoom chatRoom;
    /**
     * Item count including the header; the confirm handler uses it to decide whether to rebuild
     * the list.
     */
    public int listSize;
    public String inviterName;
    public String invitationText;
    public String roomId2;
    public String userId;

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Records ChatStartActivity's page id, not this class's, as the last page.
        AppPreferences.instance.setLastPageId("class:.chat.ChatStartActivity");
    }

    @Override
    public final void onStart() {
        super.onStart();
        chatDB = ChatDB.getInstance();

        // roomId2 and userId come from the extras read in onCreate, which runs first; if either is
        // missing, the list below is never built.
        if (roomId2 != null) {
            chatRoom = chatDB.getChatRoomById(roomId2);
        }
        if (userId != null) {
            chatUser = chatDB.getChatUserById(userId);
        }

        if (chatUser != null && chatRoom != null) {
            String lastMessage = chatUser.lastMessage;
            String roomName = chatUser.roomName;
            String inviterName2 = chatUser.ownerName;
            String cipherKey = chatUser.cipherKey;
            // Fallback chain used when the user record has no last message but its room name is
            // empty: with ownerName "N" and cipherKey "K" the result is "K, N"; with only one of
            // them, just that one.
            if (lastMessage == null || lastMessage.trim().isEmpty()) {
                if (roomName == null || roomName.isEmpty()) {
                    if (!TextUtils.isEmpty(inviterName2)
                            && !TextUtils.isEmpty(cipherKey)) {
                        lastMessage = cipherKey + ", " + inviterName2;
                    }
                    else if (!TextUtils.isEmpty(inviterName2)) {
                        lastMessage = inviterName2;
                    }
                    else if (!TextUtils.isEmpty(cipherKey)) {
                        lastMessage = cipherKey;
                    }
                    else {
                        // roomName is null or empty here, so lastMessage stays blank and the
                        // default strings below are used.
                        lastMessage = roomName;
                    }
                }
                else {
                    lastMessage = roomName;
                }
            }

            // Generic text first, replaced by the named variant when a name was found; inviterName
            // is set only in that case and is read later by sendInvitationMessage.
            invitationText = getString(R.string.chat_invitation_text_2);
            if (lastMessage != null && !lastMessage.trim().isEmpty()) {
                invitationText = getString(R.string.chat_invitation_text, lastMessage);
                inviterName = lastMessage;
            }

            String selectChatToInviteHeader = getString(R.string.chat_select_chat_to_invite_2);
            if (lastMessage != null && !lastMessage.trim().isEmpty()) {
                selectChatToInviteHeader = getString(R.string.chat_select_chat_to_invite_1, lastMessage);
            }

            ArrayList<ChatStartActivity.ChatListItem> list = new ArrayList<>();
            ChatStartActivity.ChatListItem listItem = new ChatStartActivity.ChatListItem();
            // View type 1 marks the header row; room rows keep the default type.
            listItem.viewType = 1;
            listItem.subtitle = selectChatToInviteHeader;
            itemsById.put("header", listItem);
            list.add(listItem);

            // The result is a String, so contains below is a substring test against each room id.
            String ignoreRoomIds = chatDB.getRoomIdsUserActiveOrInvited(userId);
            // The record returned for a null id supplies the owner id for the room query, and the
            // sender id in sendInvitationMessage.
            ChatRoomRecord chatUser2 = chatDB.getChatUserById(null);
            List rooms = chatDB.getPrivateChatRoomsByHotelIdAndOwnerId(chatRoom.hotelId, chatUser2.roomId);
            for (Object room1 : rooms) {
                ChatRoom room = (ChatRoom) room1;
                // Only active rooms that don't already hold the user, active or invited, are
                // offered.
                if (room.status == 0
                    && !ignoreRoomIds.contains(room.id) // rooms where the chat user is already active or invited
                ) {
                    ChatStartActivity.ChatListItem item = new ChatStartActivity.ChatListItem();
                    item.roomId = room.id;
                    String lastMessage2 = chatDB.calculateChatName(room.id);
                    if (lastMessage2 == null || lastMessage2.trim().isEmpty()) {
                        // Rooms with no computable name fall back to a placeholder string.
                        lastMessage2 = AGApplication.appContext.getResources().getString(R.string.chat_name_not_defined);
                    }
                    item.title = lastMessage2;
                    item.subtitle = chatDB.getChatHotelById(chatRoom.hotelId).name;
                    itemsById.put(room.id, item);
                    list.add(item);
                }
            }
            listSize = list.size();
            ChatStartActivity.ChatListAdapter adapter = new ChatStartActivity.ChatListAdapter(
                    this,
                    list,
                    R.layout.item_chat_aux,
                    AGActionBarActivity.deviceSizeClass,
                    PX_ICON_SIZE,
                    iconMargin,
                    roomId);

            // A one-column grid; nested scrolling is turned off so the list scrolls inside its
            // parent layout.
            LinearLayoutManager layoutManager = new GridLayoutManager(this, 1);
            layoutManager.setSmoothScrollbarEnabled(false);
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    public void newRoom(View v) {

    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }

    public void openMyProfile(View v) {

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayMetrics = getResources().getDisplayMetrics();
        setContentView(R.layout.activity_chat_start);
        optionsFlag = false;
        active = false;
        // The shared sodium instance is created lazily and reused app-wide; onChatItemClick
        // repeats this check before using it.
        if (AGApplication.lazySodium == null) {
            AGApplication.lazySodium = new LazySodiumAndroid(new SodiumAndroid());
        }
        ((CardView) findViewById(R.id.profileCV)).setVisibility(View.GONE);
        String title = getResources().getString(R.string.chat_all_rooms);
        Bundle args = getIntent().getExtras();
        if (args != null) {
            userId = args.getString("userId", null);
            roomId2 = args.getString("roomId", null);
            if (userId != null && roomId2 != null) {
                title = getResources().getString(R.string.chat_add_user_to_room);
            }
        }
        updateToolbar(title);
    }

    @Override
    public final void onChatItemClick(View view, String roomId) {
        // All three are needed: userId stays null when the activity was opened without extras.
        if (view == null || roomId == null || userId == null) { // illegal item response
            showToast(
                getResources().getString(R.string.object_not_found)
            );
            return;
        }
        // Room keys are kept in preferences as Base64 strings keyed by room id; a room without a
        // key cannot be shared.
        HashMap cipherKeys = (HashMap) AppPreferences.instance.getStringMap("cipherKeys");
        String chatCipherKey = (String) cipherKeys.get(roomId);
        if (chatCipherKey == null) { // cipherKey undefined
            showToast(
                getResources().getString(R.string.object_not_found)
            );
            return;
        }
        try {
            if (AGApplication.lazySodium == null) {
                AGApplication.lazySodium = new LazySodiumAndroid(new SodiumAndroid());
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception!!!", e);
            showToast(
                    getResources().getString(R.string.object_not_found)
            );
            return;
        }

        try {
            final Box.Native sodium = AGApplication.lazySodium;
            ChatDB chatDb = ChatDB.getInstance();
            final ChatRoomUser chatUser = chatDb.getRoomUser(roomId, userId);
            if (chatUser != null) {
                // A status of 3 on an existing room-user row stops the invite with the
                // declined-invitation message.
                if (chatUser.getStatus() == 3) {
                    showToast(getResources().getString(R.string.chat_user_declined_invitation));
                    return;
                }
            }

            // this.chatUser is the field filled in onStart, not the local room user above.
            String userPubKeyStr = this.chatUser.ownerId; // public key of the invited user
            byte[] userPubKey = Base64.decode(userPubKeyStr, Base64.NO_WRAP);

            byte[] pt = Base64.decode(chatCipherKey, Base64.NO_WRAP); // data to encrypt
            // A sealed box is the plaintext plus Box.SEALBYTES (48 bytes: an ephemeral public key
            // and a MAC); a 32-byte key would give 80 bytes.
            byte[] ct = new byte[pt.length + Box.SEALBYTES]; // output
            boolean ok = sodium.cryptoBoxSeal(ct, pt, pt.length, userPubKey);
            // A failed seal throws an AssertionError, which the outer catch of Exception|Error
            // turns into a toast.
            Assert.assertTrue(ok);
            final String cipherKeyEnc = Base64.encodeToString(ct, Base64.NO_WRAP); // output

            // ----- show dialog -----
            Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(this, getString(R.string.chat_invitation_title),
                    invitationText,
                    getString(R.string.answer_yes), getString(R.string.answer_no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Inserts the invited user's row with the sealed key and status 2;
                                // the insert is skipped if the row already exists.
                                chatDb.insertChatRoomUserIfNotExist(roomId, userId, chatRoom.hotelId,
                                        System.currentTimeMillis(),
                                        "false",
                                        cipherKeyEnc,
                                        2L);

                                // Errors inside sendInvitationMessage are caught there, so the
                                // sent toast and the finish below still run.
                                sendInvitationMessage(ChatRoomsListActivity.this, roomId);

                                android.app.Activity activity = ChatRoomsListActivity.this;
                                showToast(activity.getResources().getString(R.string.chat_invitation_sent));

                                if (NetworkUtils.isNetworkAvailable()) {
                                    // Cleanup starts only when the network is up.
                                    ChatCommonParentActivity.startCleanupThread();
                                }

                                // With the header plus two or more rooms, the activity restarts
                                // with the same intent so the list is rebuilt without the room
                                // just used; with a single room there is nothing left to offer, so
                                // it only finishes.
                                if (ChatRoomsListActivity.this.listSize > 2) {
                                    Intent intent = ChatRoomsListActivity.this.getIntent();
                                    ChatRoomsListActivity.this.finish();
                                    ChatRoomsListActivity.this.startActivity(intent);
                                } else {
                                    ChatRoomsListActivity.this.finish();
                                }
                            }
                            catch (Exception|Error e) {
                                showToast(getResources().getString(R.string.something_went_wrong));
                                Logger.error(TAG, "Exception!!!", e);
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    },
                    R.layout.alert_dialog_3);

            // Touching outside does not close the dialog, so the user has to pick yes or no; no
            // finishes the activity.
            dialog.setCanceledOnTouchOutside(false);

            // Show the dialog
            dialog.show();
        }
        catch (Exception|Error e) {
            showToast(
                    getResources().getString(R.string.something_went_wrong)
            );
            Logger.error(TAG, "Exception!!!", e);
        }
    }

    /**
    * Stores the invitation notice message in the room
    */
    public static void sendInvitationMessage(ChatRoomsListActivity context, String roomId) {
        try {
            ChatRoomRecord currentUserRoom = context.chatDB.getChatUserById(null);
            // The id is a random UUID, an underscore and the current time in milliseconds, so two
            // messages created in the same millisecond still differ.
            String id = UUID.randomUUID().toString() + "_" + System.currentTimeMillis();
            ChatMessage message = new ChatMessage();
            message.id = id;
            message.roomId = roomId;
            message.senderId = currentUserRoom.roomId;
            String invite1 = context.getString(R.string.chat_user_was_invited);
            // Uses the named variant when onStart found a name; otherwise the generic text.
            if (context.inviterName != null && ! context.inviterName.trim().isEmpty()) {
                invite1 = context.getString(R.string.chat_user_was_invited_2, context.inviterName);
            }
            message.content = invite1;
            message.type = "TEXT";

            long now = System.currentTimeMillis();
            message.createdAt = now;
            message.updatedAt = now;
            message.hotelId = context.chatRoom.hotelId;
            message.removed = "false";
            // Throws on failure; the catch below shows a toast and logs it.
            context.chatDB.insertMessageOrThrow(message);
        }
        catch (Exception e1) {
            showToast(context.getResources().getString(R.string.something_went_wrong));
            Logger.error(TAG, "Exception!!!", e1);
        }
    }
}
