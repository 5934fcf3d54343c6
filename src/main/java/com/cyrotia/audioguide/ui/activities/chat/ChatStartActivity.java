/*
 * Builds and shows a chat list in one of two modes, chosen by the optional "hotelIdExtras" extra
 * stored in roomId. Without the extra it lists hotels that have a locally keyed chat room; with
 * it, it lists that hotel's rooms plus links to create a room or message the hotel's partners.
 * Data comes from the ChatDB singleton and the "cipherKeys" string map in AppPreferences, and
 * nothing is listed unless it has both a public key and a stored cipher key. onCreate prepares
 * state and, in hotel mode with a network, starts ChatDataLoadTask with listLoaded false; onStart
 * calls refreshChatList, which waits in hotel mode until populateHotelList or onStop sets
 * listLoaded. ChatListAdapter renders ChatListItem rows by view type, and its holder sends each
 * row's tag back to onChatItemClick.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.LazySodiumAndroid;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;

import dialogs.DialogFactory;
import logging.Logger;
import utils.NetworkUtils;
import app.prefs.AppPreferences;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ChatStartActivity extends ChatCommonParentActivity implements OnChatItemClickListener {
    /**
     * Set to this in onCreate; populateHotelList, being static, reaches the activity's context
     * through it.
     */
    public ChatStartActivity self;
    /**
     * Written in onStart and onStop and read in populateHotelList, which skips rebuilding the list
     * while it is true; volatile so a write is seen by any thread that reads it.
     */
    public volatile boolean stopped;
    public ChatDB chatDB;
    public ChatListAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * Loaded in onCreate; static so the adapter can compare its lastMessageText with row ids and
     * createDirectMessageRoom can use its roomId as owner and member. It may be null when ChatDB
     * holds no user.
     */
    public static ChatRoomRecord currentUser;
    /**
     * Filled in onStart only when a hotel id is given, so it stays null in hotel mode; a null
     * value hides the direct-message link and type 4 rooms, and makes createDirectMessageRoom
     * return at once.
     */
    public ArrayList<ChatRoomRecord> partners;
    /**
     * Gate for refreshChatList in hotel mode: false while a background load runs, and set true by
     * populateHotelList, by onStop, or at once in onCreate when there is no network.
     */
    public boolean listLoaded;
    /**
     * Progress overlay shown while the background load runs and hidden at the end of
     * populateHotelList.
     */
    public RelativeLayout spinnerLayout;

    /**
     * Builds the hotel list like the hotel branch of refreshChatList, but a hotel counts only if
     * one of its rooms is non-null, has the current user active in it, and has a public key and a
     * stored cipher key. It locks on the activity, the same monitor the synchronized
     * refreshChatList uses, so the two never rebuild the list at once. Because it changes views,
     * it must run on the main thread.
     */
    public static void populateHotelList(ChatStartActivity activity) {
        // A stopped activity keeps its views unchanged, but the spinner below is still hidden.
        if (!activity.stopped) {
            synchronized (activity) {
                CardView profileCV = (CardView) activity.findViewById(R.id.profileCV);
                if (profileCV != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    // Maps a room id to its locally stored cipher key; a room without an entry is
                    // never listed.
                    Map<String, String> cipherKeys = AppPreferences.instance.getStringMap("cipherKeys");

                    ArrayList<ChatListItem> items = new ArrayList<>();

                    ArrayList<ChatHotel> hotels = activity.chatDB.getAllAllowedHotels();

                    // show only hotels whose chat room has a cipher key stored locally
                    ArrayList<ChatHotel> hotelsWithChat = new ArrayList<>();
                    for (ChatHotel chatHotel : hotels) {
                        // The hotel's own chat room is looked up by the hotel id itself; a hotel
                        // with no such room, or whose room lacks a public key, is dropped.
                        ChatRoom chatRoom = activity.chatDB.getChatRoomById(chatHotel.id);

                        if (chatRoom != null && chatRoom.publicKey != null) {
                            if (cipherKeys.get(chatRoom.id) != null) {
                                // A blank hotel name falls back to the room name, changing the
                                // ChatHotel object that getAllAllowedHotels returned.
                                if (chatHotel.name == null || chatHotel.name.trim().isEmpty()) {
                                    chatHotel.name = chatRoom.name;
                                }
                                hotelsWithChat.add(chatHotel);
                            }
                        }
                    }

                    // The profile card hidden in onCreate is shown once a hotel list is being
                    // built.
                    profileCV.setVisibility(View.VISIBLE);
                    profileCV.invalidate();

                    for (ChatHotel hotel : hotelsWithChat) {
                        // An exception for one hotel is logged, and only that hotel is left out of
                        // the list.
                        try {
                            List<ChatRoom> memberRooms = activity.chatDB.getChatRoomsByHotelIdAndOwnerId(hotel.id, null);

                            boolean userHasRoom = false;
                            for (ChatRoom ch : memberRooms) {
                                if (ch != null && activity.chatDB.isUserActiveInRoom(ch.id, currentUser.roomId) && ch.publicKey != null && cipherKeys.get(ch.id) != null) {
                                    userHasRoom = true;
                                    break;
                                }
                            }

                            if (userHasRoom) {
                                ChatListItem item = new ChatListItem();
                                item.roomId = hotel.id;
                                item.title = hotel.name;


                                // No last message time, or a time with zero stored messages, gives
                                // the "no messages" text. Otherwise the subtitle has two lines:
                                // the time formatted as yyyy-MM-dd HH:mm, then the unread label
                                // and count, e.g. ending in " 3" for three unread. The count also
                                // makes the adapter draw the title bold.
                                if (hotel.lastMessageTime > 0) {
                                    int numOfMsgs = activity.chatDB.getNbrOfMessagesInHotel(hotel.id);
                                    if (numOfMsgs == 0) {
                                        item.subtitle = activity.getString(R.string.chat_no_messages);
                                    } else {
                                        int unreadMessages = activity.chatDB.getUnreadMessagesInHotel(hotel.id);
                                        item.subtitle = sdf.format(hotel.lastMessageTime) + "\n" + activity.getString(R.string.chat_unread_messages) + " " + unreadMessages;
                                        item.unreadCount = unreadMessages;
                                    }
                                } else {
                                    item.subtitle = activity.getString(R.string.chat_no_messages);
                                }
                                items.add(item);
                            }
                        } catch (Exception e) {
                            Logger.error("ChatStartActivity", "Exception!!!", e);
                        }
                    }

                    activity.updateToolbar(activity.getString(R.string.chat_partners_with_chat));

                    // A new adapter is built on each call, which also starts its click debounce
                    // afresh.
                    activity.adapter = new ChatListAdapter(activity.self, items, R.layout.item_chat_hotel,
                            deviceSizeClass, activity.PX_ICON_SIZE, activity.iconMargin, activity.roomId);

                    // GridLayoutManager with one column extends LinearLayoutManager, so the cast
                    // holds and the list is a single vertical column.
                    RecyclerView.LayoutManager layoutManager =
                            new GridLayoutManager(activity.self, 1);
                    ((LinearLayoutManager) layoutManager).setSmoothScrollbarEnabled(false);

                    activity.recyclerView = (RecyclerView) activity.findViewById(R.id.recyclerView);
                    activity.recyclerView.setNestedScrollingEnabled(false);
                    activity.recyclerView.setLayoutManager(layoutManager);
                    activity.recyclerView.setAdapter(activity.adapter);
                    // Marks the list as loaded so later refreshChatList calls from onStart rebuild
                    // it.
                    activity.listLoaded = true;
                    if (activity.roomId == null) {
                        // show pending invites only in the list of chats with partners
                        activity.showPendingInvites(activity.chatDB.getRoomUsersMeInvited(), activity.chatDB);
                    }
                }
            }

        }
        // Runs even when the activity is stopped, so the spinner shown by onCreate does not stay
        // on screen.
        if (activity.spinnerLayout != null) {
            activity.spinnerLayout.setVisibility(View.GONE);
            activity.spinnerLayout.invalidate();
        }
    }

    /**
     * Order matters here: the layout must be set before views are looked up, and the shared
     * lazySodium instance and currentUser must exist before onStart calls refreshChatList, which
     * uses both in room mode.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stores the display metrics in a static field of AGActionBarActivity that other screens
        // share.
        AGActionBarActivity.displayMetrics = getResources().getDisplayMetrics();

        setContentView(R.layout.activity_chat_start);

        // flagEnabled and active belong to the parent activity classes; both start false here.
        flagEnabled = false;
        partners = null;
        active = false;
        chatDB = ChatDB.getInstance();
        self = this;
        parentActivity = self;
        RelativeLayout progressBar = findViewById(R.id.spinnerRL);
        spinnerLayout = progressBar;
        // The spinner starts hidden and is shown only when a background load is started below.
        progressBar.setVisibility(View.GONE);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // A hotel id switches the screen to room mode; without it the screen lists hotels.
            roomId = extras.getString("hotelIdExtras", null);
        }
        CardView profileCV = (CardView) findViewById(R.id.profileCV);
        // The profile card stays hidden until a hotel list is built.
        profileCV.setVisibility(View.GONE);


        // One LazySodiumAndroid instance is kept in AGApplication and created only if absent;
        // refreshChatList needs it for its sealed-box key check.
        if (AGApplication.lazySodium == null) {
            AGApplication.lazySodium = new LazySodiumAndroid(new SodiumAndroid());
        }


        // The user read here is kept in the static currentUser and, when non-null, passed to
        // chatDB through setMe.
        currentUser = chatDB.getChatUserById(null);

        if (currentUser != null) {
            chatDB.setMe(currentUser);
        }

        // Only hotel mode starts a background load; room mode builds from data already in ChatDB.
        if (this.roomId == null) {
            if (NetworkUtils.isNetworkAvailable()) {
                // Keeping listLoaded false makes the refreshChatList call from onStart return
                // early, so the hotel list waits for populateHotelList.
                listLoaded = false;
                progressBar.setVisibility(View.VISIBLE);
                try {
                    // The thread name is made unique with a random UUID; the thread itself is
                    // handed to ChatDataLoadTask along with the activity and the value 2.
                    HandlerThread helperThread = new HandlerThread(UUID.randomUUID() + "sendAndGetChatData");
                    helperThread.start();
                    new Handler(helperThread.getLooper()).post(
                            new ChatDataLoadTask(this, helperThread, 2));
                } catch (Exception e1) {
                    // If starting the load throws, it is only logged, and the spinner and
                    // listLoaded keep the values set above.
                    Logger.error("ChatStartActivity", "Exception!!!", e1);
                }
            } else {
                // Offline, the hotel list is built from local data at once; with no stored user
                // there is nothing to show, so a toast appears and the activity finishes.
                listLoaded = true;
                if (currentUser == null) {
                    AGActionBarActivity.showToast(getString(R.string.network_connection_reqired));
                    finish();
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Records this screen as the last page in preferences when it is destroyed.
        AppPreferences.instance.setLastPageId("class:.chat.ChatStartActivity");
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // Plays the back-transition animations after the activity is closed.
        this.overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Clearing stopped lets populateHotelList update the views again.
        this.stopped = false;
        if (this.roomId != null) {
            // Partners are reloaded on every start, so the partner check and the direct-message
            // features use current data.
            partners = chatDB.getChatUserAsPartnerByHotelId(this.roomId);
        }
        refreshChatList();
    }

    @Override
    public final void onStop() {
        super.onStop();

        // Setting listLoaded here lets the next onStart build the hotel list from local data, even
        // if the background load has not finished.
        this.listLoaded = true;
        this.stopped = true;
    }

    /**
     * Rebuilds the whole list and a new adapter from ChatDB and the cipherKeys map. Hotel mode
     * returns without changes until listLoaded is true. Unlike populateHotelList, its hotel check
     * accepts any room of the hotel with a public key and a cipher key, without asking whether the
     * current user is active in it.
     */
    public final synchronized void refreshChatList() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        ArrayList<ChatListItem> items = new ArrayList<>();
        String titleString = "";

        // list of hotels if no hotel id is given, otherwise the rooms of that hotel
        if (this.roomId == null) {
            if (!this.listLoaded) {
                return;
            }
            Map<String, String> cipherKeys = AppPreferences.instance.getStringMap("cipherKeys");

            ArrayList<ChatHotel> hotels = chatDB.getAllAllowedHotels();

            // show only hotels whose chat room has a cipher key stored locally
            ArrayList<ChatHotel> hotelsWithChat = new ArrayList<>();
            for (ChatHotel chatHotel : hotels) {
                ChatRoom chatRoom = chatDB.getChatRoomById(chatHotel.id);
                // Same filter as populateHotelList: the hotel's own room must exist and have both
                // a public key and a stored cipher key.
                if (chatRoom != null && chatRoom.publicKey != null && cipherKeys.get(chatRoom.id) != null) {
                    if (chatHotel.name == null || chatHotel.name.trim().isEmpty()) {
                        chatHotel.name = chatRoom.name;
                    }
                    hotelsWithChat.add(chatHotel);
                }
            }

            titleString = self.getString(R.string.chat_partners_with_chat);
            updateToolbar(titleString);

            CardView profileCV = (CardView) findViewById(R.id.profileCV);
            profileCV.setVisibility(View.VISIBLE);
            profileCV.invalidate();


            for (ChatHotel hotel : hotelsWithChat) {
                try {

                    List<ChatRoom> memberRooms = chatDB.getChatRoomsByHotelIdAndOwnerId(hotel.id, null);
                    boolean userHasRoom = false;
                    for (ChatRoom ch : memberRooms) {
                        // A hotel is listed when at least one of its rooms has a public key and a
                        // stored cipher key.
                        if (ch.publicKey != null && cipherKeys.get(ch.id) != null) {
                            userHasRoom = true;
                            break;
                        }
                    }

                    if (userHasRoom) {
                        ChatListItem item = new ChatListItem();
                        item.roomId = hotel.id;
                        item.title = hotel.name;


                        // Subtitle rules match populateHotelList: no time or zero messages gives
                        // the "no messages" text, otherwise the time plus the unread count.
                        if (hotel.lastMessageTime > 0) {
                            int numOfMsgs = chatDB.getNbrOfMessagesInHotel(hotel.id);
                            if (numOfMsgs == 0) {
                                item.subtitle = self.getString(R.string.chat_no_messages);
                            } else {
                                int unreadMessages = chatDB.getUnreadMessagesInHotel(hotel.id);
                                item.subtitle = sdf.format(hotel.lastMessageTime) + "\n" + self.getString(R.string.chat_unread_messages) + " " + unreadMessages;
                                item.unreadCount = unreadMessages;
                            }
                        } else {
                            item.subtitle = self.getString(R.string.chat_no_messages);
                        }
                        items.add(item);
                    }
                } catch (Exception e) {
                    Logger.error("ChatStartActivity", "Exception!!!", e);
                }
            }
            // The adapter is replaced on every refresh and attached after the if/else, a step both
            // modes share.
            adapter = new ChatListAdapter(this, items, R.layout.item_chat_hotel,
                    deviceSizeClass, PX_ICON_SIZE, iconMargin, roomId);

            RecyclerView.LayoutManager layoutManager =
                    new GridLayoutManager(this, 1);
            ((LinearLayoutManager) layoutManager).setSmoothScrollbarEnabled(false);

            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setLayoutManager(layoutManager);


        } else { // rooms of particular hotel

            Map<String, String> cipherKeys = AppPreferences.instance.getStringMap("cipherKeys");

            // The hotel must exist in ChatDB, because its name fills the title format.
            ChatHotel hotel = chatDB.getChatHotelById(this.roomId);

            titleString = String.format(self.getString(R.string.chat_chats_of_partner), hotel.name);
            updateToolbar(titleString);

            // The "new room" link is always the first row in room mode (view type 2), and
            // onChatItemClick turns its "newRoom" tag into a confirmation dialog.
            ChatListItem item = new ChatListItem();
            item.viewType = 2;
            item.title = self.getString(R.string.chat_new_room);
            item.iconRes = R.drawable.chat_add;
            item.roomId = "newRoom";
            items.add(item);

            // if the user is not a partner of the hotel, an entry for a direct message to the partner is added
            boolean addButtonJoinMe = false;
            // Unknown partners add no link; known partners add the direct-message link only when
            // currentUser's roomId is not among the partners' roomIds.
            if (partners != null) {
                boolean isPartner = false;
                for (ChatRoomRecord u : partners) {
                    if (u.roomId.equals(currentUser.roomId)) {
                        isPartner = true;
                        break;
                    }
                }
                if (!isPartner) {
                    addButtonJoinMe = true;
                    item = new ChatListItem();
                    item.viewType = 2;
                    item.title = self.getString(R.string.chat_direct_message_to_partner);
                    item.iconRes = R.drawable.add_to_chat;
                    item.roomId = "directMessageToPartner";
                    items.add(item);
                }
            }

            // i is the index in items where the next room row lands: 1 after the "new room" link
            // alone, 2 when the direct-message link follows it. indexOfDirectMessage keeps the
            // index where a type 4 room was placed.
            int indexOfDirectMessage = -1;
            int i = addButtonJoinMe ? 2 : 1;


            Set<String> checkedRoomIds = new HashSet<>();
            // Each string holds "@@"-separated fields: the room id, its title, and its last
            // message time in milliseconds, with "0" meaning no messages.
            List<String> titles = chatDB.getRoomsInfoByHotelId(this.roomId);

            for (String s : titles) {
                try {
                    String[] info = s.split("@@");
                    // Any exception for a row, such as a room id with no room or a malformed
                    // string, is logged by the catch below, and only that row is skipped.
                    ChatRoom room = chatDB.getChatRoomById(info[0]);

                    if (room.publicKey != null && cipherKeys.get(room.id) != null) {
                        // direct-message rooms (type 4) are listed only when the hotel's partners are known
                        if (room.type != 4 || this.partners != null) {
                            // for room types 2 and 4, check that the stored keys can seal and open a test message
                            if (room.type == 2 || room.type == 4) {
                                String targetCipherKey = cipherKeys.get(room.id);
                                if (targetCipherKey == null) {
                                    continue;
                                }
                                // The test message joins a random UUID and the current time, so
                                // each check seals different data.
                                String msg = UUID.randomUUID().toString() + System.currentTimeMillis();
                                byte[] testMsg = msg.getBytes(StandardCharsets.UTF_8);

                                // Both keys are Base64 strings without line wraps; a string that
                                // cannot be decoded throws, and the row is skipped by the catch
                                // below.
                                byte[] senderPublicKey = Base64.decode(room.publicKey, Base64.NO_WRAP);
                                byte[] receiverSecretKey = Base64.decode(targetCipherKey, Base64.NO_WRAP);

                                // a sealed box is 48 bytes longer than the message
                                byte[] encrypted = new byte[testMsg.length + 48];
                                // cannotDecrypt starts true, so a failed seal also hides the room.
                                // It becomes false only when the stored secret key opens data
                                // sealed with the room's public key, which shows the two keys form
                                // a pair.
                                boolean cannotDecrypt = true;
                                if (AGApplication.lazySodium.cryptoBoxSeal(encrypted, testMsg, testMsg.length, senderPublicKey)) {
                                    // Opening removes the same 48 bytes that sealing adds, the
                                    // ephemeral public key and the authentication tag, so
                                    // decrypted is exactly as long as testMsg.
                                    byte[] decrypted = new byte[encrypted.length - 48];
                                    cannotDecrypt = !AGApplication.lazySodium.cryptoBoxSealOpen(decrypted, encrypted, encrypted.length, senderPublicKey, receiverSecretKey);
                                }

                                if (cannotDecrypt) {
                                    continue; // the room will not appear in the list
                                }
                            }
                            ChatListItem listItem = new ChatListItem();
                            listItem.roomId = info[0];
                            listItem.title = info[1];
                            listItem.overrideTitle = null;
                            listItem.roomType = room.type;
                            // A time of "0", or zero messages in the room, gives the "no messages"
                            // text. Otherwise the time string is parsed as milliseconds and
                            // formatted, with the unread count on a second line.
                            if (info[2].equals("0")) {
                                listItem.subtitle = self.getString(R.string.chat_no_messages);
                            } else if (chatDB.getNbrOfMessagesInRoom(info[0]) == 0) {
                                listItem.subtitle = self.getString(R.string.chat_no_messages);
                            } else {
                                int unreadMessages = chatDB.getUnreadMessagesInRoom(info[0]);
                                listItem.subtitle = sdf.format(Long.parseLong(info[2])) + "\n" + self.getString(R.string.chat_unread_messages) + " " + unreadMessages;
                                listItem.unreadCount = unreadMessages;
                            }

                            // Only type 2 rooms carry an active member count, which also makes the
                            // adapter hide the additional-info label.
                            if (room.type == 2) {
                                int members = chatDB.getActiveMembersNbr(room.id);
                                listItem.showMembers = true;
                                listItem.memberCount = members;
                            }
                            // Status 1 rooms are drawn at half opacity by the adapter.
                            if (room.status == 1) {
                                listItem.dimmed = true;
                            }
                            // A room id seen before is skipped, so a duplicate entry yields one
                            // row, and i advances only when a row is actually added.
                            if (!checkedRoomIds.contains(info[0])) {
                                checkedRoomIds.add(info[0]);
                                items.add(listItem);
                                // If several type 4 rooms are added, the index of the last one is
                                // kept.
                                if (room.type == 4) {
                                    indexOfDirectMessage = i;
                                }
                                i++;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("ChatStartActivity", "Exception!!!", e);
                }
            }

            // Moves the existing direct-message room into the link's place. For [newRoom,
            // directMessageToPartner, roomA, dm] with indexOfDirectMessage 3, removing index 1
            // shifts dm to index 2; it is fetched, removed and reinserted at 1, giving [newRoom,
            // dm, roomA]. Without the link, no move is made.
            if (indexOfDirectMessage > -1 && addButtonJoinMe) {
                // replace the direct-message entry with the existing direct-message room
                items.remove(1);
                ChatListItem dmitem = items.get(indexOfDirectMessage - 1);
                items.remove(indexOfDirectMessage - 1);
                items.add(1, dmitem);
            }

            adapter = new ChatListAdapter(this, items, R.layout.item_chat_hotel,
                    deviceSizeClass, PX_ICON_SIZE, iconMargin, roomId);

            RecyclerView.LayoutManager layoutManager =
                    new GridLayoutManager(this, 1);
            ((LinearLayoutManager) layoutManager).setSmoothScrollbarEnabled(false);

            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setLayoutManager(layoutManager);

        }
        // Serves both branches, each of which sets recyclerView before reaching here.
        recyclerView.setAdapter(adapter);
    }

    /**
     * Routes a row click by mode and tag. In hotel mode the tag is a hotel id, and a nested
     * ChatStartActivity opens in room mode. In room mode the fixed tags "newRoom" and
     * "directMessageToPartner" trigger their actions, and any other tag is a room id opened in
     * CustomHolderMessagesActivity. A null view or tag is ignored.
     */
    @Override
    public final void onChatItemClick(View view, String hotelId) {
        if (view != null && hotelId != null) {
            Intent i;
            if (this.roomId == null) {
                i = new Intent(this, ChatStartActivity.class);
                i.putExtra("hotelIdExtras", hotelId);
            } else if (hotelId.equals("newRoom")) {
                if (this.roomId == null) return;
                Dialog confirmDialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(ChatStartActivity.this,
                        this.getString(R.string.chat_new_room),
                        this.getString(R.string.chat_new_room_text),
                        this.getString(R.string.answer_yes),
                        this.getString(R.string.answer_no),
                        new CreateRoomClickListener(ChatStartActivity.this),
                        new DismissClickListener(),
                        R.layout.alert_dialog);
                // The dialog closes only through its buttons; CreateRoomClickListener receives
                // this activity for the yes answer.
                confirmDialog.setCanceledOnTouchOutside(false);
                confirmDialog.show();
                return;
            } else if (hotelId.equals("directMessageToPartner")) {
                if (roomId == null || this.partners == null) {
                    showToast(this.getResources().getString(R.string.object_not_found));
                    return;
                }
                try {
                    // This local roomId shadows the field: the field holds the hotel id, and the
                    // local holds the direct-partner room found for it, or null if none exists
                    // yet.
                    String roomId = chatDB.getChatRoomIdForDirectPartner(this.roomId);
                    if (roomId == null) {
                        // need to create a new direct message room
                        createDirectMessageRoom();
                    } else {
                        // if a room for communicating directly with the partner exists, go directly to it
                        i = new Intent(this, CustomHolderMessagesActivity.class);
                        i.putExtra("roomId", roomId);
                        // ignoreStatusInvited is true for every direct-message room opened from
                        // this screen, whether it already existed or was just created.
                        i.putExtra("ignoreStatusInvited", true);
                        startActivity(i);
                    }
                } catch (Exception e) {
                    Logger.error("ChatStartActivity", "Exception!!!", e);
                }
                // The return is required because i is not assigned on this branch, so it must not
                // reach the shared startActivity below.
                return;
            } else {
                i = new Intent(this, CustomHolderMessagesActivity.class);
                i.putExtra("roomId", hotelId);
            }
            this.startActivity(i);
        }
    }

    /**
     * Creates a type 4 room for this hotel, with the current user and every partner as members,
     * stores its new key pair and opens it. keys[0] becomes the room's public key and keys[1] goes
     * into the cipherKeys map; refreshChatList later tests exactly that pair with a sealed box,
     * and a room lacking the map entry would not be listed.
     */
    public final void createDirectMessageRoom() {
        if (partners == null) {
            return;
        }
        ChatRoom room = null;
        Map<String, String> cipherKeys = AppPreferences.instance.getStringMap("cipherKeys");

        String[] keys = null;
        try {
            keys = ChatUtils.generateKeyPair();
            // A null or wrongly sized key pair ends the call with a toast before anything is
            // written.
            if (keys == null || keys.length != 2) {
                showToast(getString(R.string.error_try_again));
                return;
            }
            long ts = System.currentTimeMillis();
            String roomId = UUID.randomUUID().toString();
            // A set, so a partner whose roomId equals the current user's is stored once.
            Set<String> roomUserIds = new HashSet<>();
            roomUserIds.add(ChatStartActivity.currentUser.roomId);

            for (ChatRoomRecord u : partners) {
                roomUserIds.add(u.roomId);
            }

            room = new ChatRoom();
            room.id = roomId;
            room.name = "";
            room.general = "false";
            room.type = 4;
            room.name = this.getString(R.string.chat_title_direct_message_to_partner);
            room.dateCreated = ts;
            room.ownerId = ChatStartActivity.currentUser.roomId;
            room.hotelId = this.roomId;
            room.sent = "false";
            room.status = 0;
            room.publicKey = keys[0];

            // A result of 0 counts as failure: the room is deleted again and no key is stored in
            // preferences.
            int result = chatDB.insertChatRoomByMyOwn(room, roomUserIds, keys[1]);
            if (result == 0) {
                showToast(getResources().getString(R.string.something_went_wrong));
                chatDB.deleteRoom(room.id);
                return;
            }
            // The map read at the start is updated and written back whole under the same
            // "cipherKeys" name.
            cipherKeys.put(roomId, keys[1]);

            AppPreferences.instance.setMap(cipherKeys, "cipherKeys");
            final Intent i = new Intent(this, CustomHolderMessagesActivity.class);

            i.putExtra("roomId", roomId);
            i.putExtra("ignoreStatusInvited", true);
            this.startActivity(i);
        } catch (Exception e) {
            showToast(getResources().getString(R.string.something_went_wrong));
            Logger.error("ChatStartActivity", "Exception!!!", e);
            // room is assigned before the insert, so a failure during or after it removes the room
            // from ChatDB; a failure in key generation leaves room null and nothing to delete.
            if (room != null) {
                chatDB.deleteRoom(room.id);
            }
        }
    }

    /**
     * One row of the list. viewType picks the layout in ChatListAdapter: 0 for a hotel or room
     * row, 1 for a header, and 2 for an icon link. roomId becomes the row's view tag and is passed
     * to onChatItemClick, so it holds a hotel id, a room id, "newRoom" or
     * "directMessageToPartner".
     */
    public static final class ChatListItem {
        public int viewType = 0; // by default
        public String roomId;
        public String title;
        /**
         * When non-null, it replaces title in the row.
         */
        public String overrideTitle;
        public String subtitle;
        /**
         * Drawable shown only by view type 2 rows.
         */
        public int iconRes;
        /**
         * A value above 0 makes the row title bold.
         */
        public int unreadCount;
        /**
         * When true, the additional-info label is hidden in room mode.
         */
        public boolean showMembers;
        public int memberCount;

        /**
         * Room type from ChatDB: 2 shows the member count, while 3 and 4 show the red contour in
         * room mode.
         */
        public int roomType;
        /**
         * Draws the row at half opacity.
         */
        public boolean dimmed;
    }

    /**
     * Renders ChatListItem rows, sizing margins and the arrow icon from a screen-size mode. Its
     * holder forwards clicks to a ChatStartActivity or a ChatRoomsListActivity, whichever the row
     * view's context is.
     */
    public static final class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> {
        public final List<ChatListItem> items;
        public final Activity activity;
        public final Integer placeholderLayoutRes;
        public final DisplayMetrics displayMetrics;
        /**
         * Screen-size mode from the lScreenWidth argument: 0, 1 and 2 select margins of 18, 28 and
         * 34 times the density; other values give no margin.
         */
        public final int mode;
        /**
         * Multiplied by the display density, together with margin, when the arrow is sized.
         */
        public final float width;
        public final float margin;
        /**
         * The hotel id in room mode, null in hotel mode; it decides which badges a row shows.
         */
        public final String chatHotelId;


        public ChatListAdapter(Activity activity, List<ChatListItem> items, final int placeholderLayoutRes,
                               final int lScreenWidth, final float PX_ICON_SIZE, final float margin, String chatHotelId) {
            this.activity = activity;
            this.items = items;
            this.placeholderLayoutRes = placeholderLayoutRes;
            this.displayMetrics = activity.getResources().getDisplayMetrics();
            int widthPixels = this.displayMetrics.widthPixels;
            this.mode = lScreenWidth;
            this.width = PX_ICON_SIZE;
            this.margin = margin;
            this.chatHotelId = chatHotelId;
        }

        /**
         * Inflates one of three layouts: the header layout for type 1, the constructor's layout
         * for type 0, and the link layout for any other type. The holder then looks up the
         * matching views for the same type.
         */
        @NonNull
        @Override
        public final ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = null;
            if (viewType == 1) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_city_load_partner_header, parent, false);
            } else {
                if (viewType == 0) {
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(this.placeholderLayoutRes, parent, false);
                } else {
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.link_in_chats_list, parent, false);
                }
            }
            return new ChatViewHolder(itemView, viewType);
        }

        /**
         * Fills a holder from its item. Holders are reused, so bold text, description visibility,
         * the red contour and the admin marker are first reset, then set. An exception is logged
         * and leaves the row partly bound.
         */
        @Override
        public final void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
            try {
                final ChatListItem item = this.items.get(position);
                if (item.viewType == 1) {
                    LinearLayout pleaseSelectTextLayout = holder.itemView.findViewById(R.id.pleaseSelectText_LL);
                    pleaseSelectTextLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.color_white));
                    ViewGroup.LayoutParams params = pleaseSelectTextLayout.getLayoutParams();

                    if (item.subtitle == null) {
                        holder.pleaseSelectText.setVisibility(View.GONE);
                        ((ViewGroup.MarginLayoutParams) params).topMargin = 0;
                    } else {
                        holder.pleaseSelectText.setText(item.subtitle);
                    }
                } else {
                    if (item.viewType == 2) {
                        ViewGroup.LayoutParams params = holder.cellCard.getLayoutParams();
                        int marginPx = 0;
                        // Margin example: mode 1 on a density of 2.0 gives 28 × 2.0 = 56 px,
                        // applied as every row's bottom margin.
                        if (this.mode == 0) {
                            marginPx = (int) (18.0f * this.displayMetrics.density);
                        } else if (this.mode == 1) {
                            marginPx = (int) (28.0f * this.displayMetrics.density);
                        } else if (this.mode == 2) {
                            marginPx = (int) (34.0f * this.displayMetrics.density);
                        }
                        ((ViewGroup.MarginLayoutParams) params).bottomMargin = marginPx;
                        // Only the first row gets a top margin, so the rows are spaced by bottom
                        // margins alone.
                        if (position == 0) {
                            ((ViewGroup.MarginLayoutParams) params).topMargin = marginPx;
                        }
                        holder.cellCard.requestLayout();
                        holder.titleText.setText(item.title);
                        holder.iconImage.setImageResource(item.iconRes);
                        // The tag carries roomId to ChatViewHolder.onClick.
                        holder.cellCard.setTag(item.roomId);
                        holder.cellCard.setOnClickListener(holder);
                    } else {
                        holder.cellCard.setTag(item.roomId);
                        if (item.dimmed) {
                            holder.cellCard.setAlpha(0.5f);
                        }
                        ViewGroup.LayoutParams params = holder.cellCard.getLayoutParams();
                        int marginPx = 0;
                        if (this.mode == 0) {
                            marginPx = (int) (18.0f * this.displayMetrics.density);
                        } else if (this.mode != 1) {
                            if (this.mode == 2) {
                                marginPx = (int) (34.0f * this.displayMetrics.density);
                            }
                        } else {
                            marginPx = (int) (28.0f * this.displayMetrics.density);
                        }
                        ((ViewGroup.MarginLayoutParams) params).bottomMargin = marginPx;
                        if (position == 0) {
                            ((ViewGroup.MarginLayoutParams) params).topMargin = marginPx;
                        }
                        holder.cellCard.requestLayout();
                        holder.itemTitle.setText(item.title);
                        if (item.overrideTitle != null) {
                            holder.itemTitle.setText(item.overrideTitle);
                        }
                        // Normal style is set first so a reused holder does not keep the bold of
                        // an earlier unread row.
                        holder.itemTitle.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                        if (item.unreadCount > 0) {
                            holder.itemTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        }
                        holder.arrowLayout.setVisibility(View.VISIBLE);
                        holder.cellCard.setOnClickListener(holder);
                        // usersLayout stays null when the row layout lacks that view, so it is
                        // checked before use.
                        if (holder.usersLayout != null) {
                            if (item.roomType == 2) {
                                holder.usersLayout.setVisibility(View.VISIBLE);

                                String text = "" + item.memberCount;
                                holder.usersCountText.setText(text);

                            } else {
                                holder.usersLayout.setVisibility(View.GONE);
                            }
                        }
                        // Hidden first and shown only when a subtitle exists, for the same reuse
                        // reason.
                        holder.itemDescription.setVisibility(View.GONE);
                        if (item.subtitle != null) {
                            holder.itemDescription.setText(item.subtitle);
                            holder.itemDescription.setTypeface(null, Typeface.ITALIC);
                            holder.itemDescription.setVisibility(View.VISIBLE);
                        }
                        // Arrow size example: width 40, margin 5 and density 2.0 give (40 − 10) ×
                        // 2.0 = 60 px high and 60 / 1.75 ≈ 34 px wide; mode 0 keeps the layout's
                        // own size.
                        if (this.mode > 0) {
                            float tempSSize = (this.width - (2.0f * this.margin)) * this.displayMetrics.density;
                            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams((int) (tempSSize / 1.75f), (int) tempSSize);
                            holder.arrowImage.setLayoutParams(params2);
                        }


                        holder.adminMarkerCard.setVisibility(View.GONE);
                        // In room mode, a type 4 row shows the red contour. Other types show
                        // nothing when the member count is shown, the red contour for type 3, and
                        // the "general room" label otherwise.
                        if (this.chatHotelId != null) {
                            if (holder.redContourImage != null) {
                                holder.redContourImage.setVisibility(View.GONE);
                            }
                            if (holder.additionalInfoCard != null && holder.additionalInfoText != null) {
                                if (item.roomType != 4) {
                                    holder.additionalInfoCard.setVisibility(View.VISIBLE);

                                    if (item.showMembers) {

                                        holder.additionalInfoCard.setVisibility(View.GONE);

                                    } else {


                                        if (item.roomType == 3) {
                                            holder.additionalInfoCard.setVisibility(View.GONE);
                                            if (holder.redContourImage != null) {
                                                holder.redContourImage.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            holder.additionalInfoText.setText(this.activity.getResources().getString(R.string.chat_general_room));
                                            holder.additionalInfoCard.setCardBackgroundColor(this.activity.getResources().getColor(R.color.app_common_color));
                                        }
                                    }
                                } else {
                                    holder.additionalInfoCard.setVisibility(View.GONE);
                                    if (holder.redContourImage != null) {
                                        holder.redContourImage.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        } else if (ChatStartActivity.currentUser != null && ChatStartActivity.currentUser.lastMessageText != null) {
                            if (ChatStartActivity.currentUser.lastMessageText.equals(item.roomId)) {
                                holder.adminMarkerCard.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("ChatStartActivity", "Exception!!!", e);
            }
        }

        /**
         * It lives on the adapter, so the window covers clicks on all its rows, and each new
         * adapter starts at 0.
         */
        public long lastClickTime; // used to ignore clicks within 2 seconds of the previous one

        @Override
        public final int getItemCount() {
            return this.items.size();
        }

        /**
         * The item's viewType is returned unchanged, so onCreateViewHolder and the holder
         * constructor see the same value.
         */
        @Override
        public final int getItemViewType(int position) {
            return this.items.get(position).viewType;
        }

        /**
         * Holds the views of one row; the view type passed to the constructor decides which fields
         * are looked up, and the rest stay null.
         */
        public final class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView pleaseSelectText;
            public CardView cellCard;
            public ImageView arrowImage;
            public TextView itemTitle;
            public TextView itemDescription;
            public LinearLayout arrowLayout;


            public TextView titleText;
            public ImageView iconImage;
            public ImageView redContourImage;
            public CardView additionalInfoCard;
            public TextView additionalInfoText;
            public CardView adminMarkerCard;

            public LinearLayout usersLayout;
            public TextView usersCountText;


            public ChatViewHolder(View itemView, int viewType) {
                super(itemView);
                if (viewType == 1) {
                    this.pleaseSelectText = itemView.findViewById(R.id.pleaseSelectText);
                } else if (viewType == 0) { // display room

                    this.pleaseSelectText = null;
                    this.cellCard = itemView.findViewById(R.id.cell);
                    this.redContourImage = itemView.findViewById(R.id.cell_red_contour_IV);
                    this.arrowImage = itemView.findViewById(R.id.arrow);
                    this.itemTitle = itemView.findViewById(R.id.itemTitle);
                    this.itemDescription = itemView.findViewById(R.id.itemDescription);
                    this.arrowLayout = itemView.findViewById(R.id.arrow_LL);
                    LinearLayout leftRootLayout = itemView.findViewById(R.id.left_LL);
                    LinearLayout iconLayout = itemView.findViewById(R.id.cell_LL);
                    this.additionalInfoCard = itemView.findViewById(R.id.additionalInfoChat_CV);
                    this.additionalInfoText = itemView.findViewById(R.id.additionalInfoChat_TV);
                    this.adminMarkerCard = itemView.findViewById(R.id.iAmAdminMarker_CV);
                    this.usersLayout = itemView.findViewById(R.id.nbrOfUsers_LL);
                    ImageView usersIcon = itemView.findViewById(R.id.nbrOfUsers_IV);
                    this.usersCountText = itemView.findViewById(R.id.nbrOfUsers_TV);


                } else {
                    this.cellCard = itemView.findViewById(R.id.cell);
                    this.titleText = itemView.findViewById(R.id.title);
                    this.iconImage = itemView.findViewById(R.id.icon);
                }
            }

            /**
             * Ignores untagged views and clicks within 2000 ms of the last accepted one across the
             * adapter. It then passes the tag to onChatItemClick of whichever known activity the
             * view's context is; any other context drops the click after lastClickTime was already
             * updated.
             */
            @Override
            public final void onClick(View view) {
                if (view == null || view.getTag() == null) {
                    return;
                }
                long now = System.currentTimeMillis();

                if (now - lastClickTime < 2000) {
                    return; // preventing double (accidental) clicks
                }
                lastClickTime = now;

                final Context localContext = view.getContext();
                if (localContext instanceof ChatStartActivity) {
                    final ChatStartActivity activity = (ChatStartActivity) localContext;
                    activity.onChatItemClick(view, (String) view.getTag());
                } else if (localContext instanceof ChatRoomsListActivity) {
                    final ChatRoomsListActivity activityr = (ChatRoomsListActivity) localContext;
                    activityr.onChatItemClick(view, (String) view.getTag());
                }
            }
        }
    }

    /**
     * Opens the user profile screen, adding the hotel id under "hotelIdExtras" only in room mode.
     */
    public void openMyProfile(View view) {
        Intent i = new Intent(this, ChatUserProfileActivity.class);
        if (this.roomId != null) {
            i.putExtra("hotelIdExtras", this.roomId);
        }

        this.startActivity(i);
    }


}
