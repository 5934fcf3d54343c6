/*
 * Shows one chat user's profile and lists the chat rooms that user belongs to, with rows that open
 * those rooms. onCreate reads the user, room and hotel extras and loads the record from ChatDB. It
 * then picks an editable mode for the current user (no user id, or avatarUrl equal to "true") or a
 * read-only mode where only a custom name can be changed. onStart rebuilds the room list each time
 * the screen becomes visible, and save writes the edits back to ChatDB. The camera methods manage
 * one photo file, and showMenu opens a direct chat or the add-to-room screen. chatUser,
 * myChatUser, chatRoom and hotelId are set in onCreate and read by all later methods, so onCreate
 * must complete first.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import app.ui.listeners.BooleanHolder;
import utils.BitmapDecoder;
import logging.Logger;
import app.hotels.filter.ChatPopupMenu;
import app.prefs.AppPreferences;
import utils.NetworkUtils;

/**
 * Implements View.OnClickListener so that the room rows built in onStart can pass this activity as
 * their click handler.
 */
public class ChatUserProfileActivity extends ChatCommonParentActivity implements View.OnClickListener {

    /**
     * Tag passed to Logger.error in every catch block of this class.
     */
    private static final String CLASSTAG = ChatUserProfileActivity.class.getSimpleName();

    /**
     * Set to this in onCreate. It is used as the context for Glide, FileProvider and the
     * rooms-list intent, so it stays null until onCreate runs.
     */
    public ChatUserProfileActivity activity;
    /**
     * Singleton taken in onCreate. save and showMenu write through this field, while the other
     * code calls ChatDB.getInstance() directly.
     */
    public ChatDB chatDb;
    /**
     * Set only when a "chatRoomId" extra is present. onStart checks it and its hotelId to choose
     * which rooms to list, and showMenu reads its hotelId and id.
     */
    public ChatRoom chatRoom;
    /**
     * Record returned by getChatUserById(null). Its roomId is compared with chatUser.roomId to
     * tell whether the shown profile is the current user's own.
     */
    public ChatRoomRecord myChatUser;
    public ChatRoomRecord chatUser;
    /**
     * Taken from the "hotelIdExtras" extra and may be null. onStart uses it to limit the list to
     * one hotel, and the direct-chat lookup in showMenu also uses it.
     */
    public String hotelId;
    public ImageView photoView;
    public ImageButton recycleBinButton;
    public EditText firstNameEdit;
    public EditText lastNameEdit;
    public EditText profileNameEdit;
    public EditText companyNameEdit;
    /**
     * Becomes true on any edit in one of the four watched boxes. save writes the own-profile
     * fields only when it is true.
     */
    public boolean profileChanged;
    /**
     * One shared watcher instance. It is attached to all four boxes, and only in own-profile mode.
     */
    public ProfileTextWatcher profileTextWatcher = new ProfileTextWatcher();
    /**
     * Records only that some text changed, not which box, so save rewrites all four fields
     * together.
     */
    private class ProfileTextWatcher implements TextWatcher {

        public final void afterTextChanged(Editable paramEditable) {
            profileChanged = true;
        }

        public final void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
        }

        public final void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
        }

    }
    /**
     * Label whose text is replaced with a different string in read-only mode.
     */
    public TextView profileNameView;
    /**
     * Visible only when another user's profile is shown. Its trimmed text is saved into
     * chatUser.lastMessage.
     */
    public EditText customNameEdit;
    /**
     * Created anew on each showMenu call. The item listener reads this field to dismiss the popup
     * window.
     */
    public ChatPopupMenu popupMenu;
    /**
     * Hidden at the start of every onStart and shown again once at least one room row has been
     * added.
     */
    public TextView membersGroupsView;

    /**
     * Builds the screen from the extras: finds the views, loads the records and fills the four
     * boxes. Either makes them editable or disables and dims them. It finishes early with a toast
     * when the user record cannot be found.
     */
    @Override
    @SuppressLint("NewApi")
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_user_profile);
        activity = this;
        // Reset once when the screen is created, so only edits made after that count as changes.
        profileChanged = false;
        photoView = (ImageView)findViewById(R.id.photo);
        recycleBinButton = (ImageButton)findViewById(R.id.recycle_bin);

        membersGroupsView = findViewById(R.id.text_members_groups);

        // The delete-photo button starts hidden. Only a successful camera result in
        // onActivityResult shows it again.
        if(recycleBinButton!=null) recycleBinButton.setVisibility(View.GONE);
        firstNameEdit = (EditText)findViewById(R.id.HotelInfoFirstNameEditText);
        lastNameEdit = (EditText)findViewById(R.id.HotelInfoLastNameEditText);
        profileNameEdit = (EditText)findViewById(R.id.HotelInfoProfileNameEditText);
        companyNameEdit = (EditText)findViewById(R.id.HotelInfoCompanyNameEditText);

        profileNameView = (TextView)findViewById(R.id.profileNameTV);
        customNameEdit = (EditText)findViewById(R.id.custom_name);
        View custom_lin = findViewById(R.id.custom_name_LL);
        chatDb = ChatDB.getInstance();
        // Asking for a null id returns the current user's record. The same call is repeated below
        // as chatUser when no user id is passed.
        myChatUser = chatDb.getChatUserById(null);
        boolean user_myself = false;
        String chatUserId = null;
        String chat_room_id = null;
        // Without extras all three ids stay null, so the screen opens the current user's own
        // profile with no room context.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            chatUserId = b.getString("chatUserId", null);
            chat_room_id = b.getString("chatRoomId", null);
            hotelId = b.getString("hotelIdExtras", null);
        }
        if(chat_room_id!=null){
            chatRoom = ChatDB.getInstance().getChatRoomById(chat_room_id);
        }

        // These flags are inherited from the parent activity. Both are cleared here before the
        // screen is filled.
        rejectCurrentDownload = false;
        active = false;
        // The custom-name row is hidden by default. Only the branch for another user makes it
        // visible.
        custom_lin.setVisibility(View.GONE);
        // With no user id the screen opens the current user's own profile, and the explanatory
        // text is also shown.
        if(chatUserId==null){
            user_myself = true;
            chatUser = ChatDB.getInstance().getChatUserById(null);
            updateToolbar(getResources().getString(R.string.chat_my_profile));
            TextView defaultUserName = findViewById(R.id.profileExplainTV);
            if(defaultUserName!=null) {
                defaultUserName.setVisibility(View.VISIBLE);
            }
        } else {
            chatUser = ChatDB.getInstance().getChatUserById(chatUserId);
            if(chatUser!=null) {
                // A record whose avatarUrl equals "true" is treated as the current user even when
                // it was reached by id. It then gets the editable layout and the same "my profile"
                // title.
                if(chatUser.avatarUrl.equals("true")) {
                    user_myself = true;
                    updateToolbar(getResources().getString(R.string.chat_my_profile));
                } else {
                    // For another user the custom-name row appears, and the profile-name box is
                    // disabled and dimmed.
                    custom_lin.setVisibility(View.VISIBLE);
                    profileNameEdit.setEnabled(false);
                    profileNameEdit.setAlpha(0.7f);

                    ImageView iv = (ImageView)findViewById(R.id.HotelInfoProfileNameIV);
                    if(iv!=null) {
                        iv.setBackground(null);
                    }
                    // The custom name comes from chatUser.lastMessage, the same field that save
                    // writes back for other users.
                    customNameEdit.setText(chatUser.lastMessage);
                    updateToolbar(getResources().getString(R.string.chat_user_profile));
                }
            }
        }

        // A missing record ends the screen with a not-found toast. The return stops the code below
        // from dereferencing null.
        if(chatUser==null){
            finish();
            AGActionBarActivity.showToast(getResources().getString(R.string.object_not_found));
            return;
        }

        // Each box is filled before the watcher is attached, so filling it does not set
        // profileChanged. Attaching the watcher first would make every save rewrite the profile.
        if(user_myself) {
            if(chatUser.roomName!=null) {
                // roomName fills the profile-name box, ownerName the first name, cipherKey the
                // last name and lastSenderId the company. save uses the same mapping.
                profileNameEdit.setText(chatUser.roomName);
            }
            profileNameEdit.addTextChangedListener(profileTextWatcher);

            if(chatUser.ownerName!=null) {
                firstNameEdit.setText(chatUser.ownerName);
            }
            firstNameEdit.addTextChangedListener(profileTextWatcher);

            if(chatUser.cipherKey!=null) {
                lastNameEdit.setText(chatUser.cipherKey);
            }
            lastNameEdit.addTextChangedListener(profileTextWatcher);

            if(chatUser.lastSenderId!=null) {
                companyNameEdit.setText(chatUser.lastSenderId);
            }
            companyNameEdit.addTextChangedListener(profileTextWatcher);

            // The overflow menu is hidden on the user's own profile, so its direct-message and
            // add-to-room actions are offered only for others.
            ImageView menuView = (ImageView)findViewById(R.id.menuButton);
            if(menuView!=null) {
                menuView.setVisibility(View.GONE);
            }
        }else {
            if(chatUser.roomName!=null) {
                profileNameEdit.setText(chatUser.roomName);
                profileNameEdit.setAlpha(0.7f);
            }
            profileNameEdit.setEnabled(false);

            if(chatUser.ownerName!=null) {
                firstNameEdit.setText(chatUser.ownerName);
                firstNameEdit.setAlpha(0.7f);
            }
            firstNameEdit.setEnabled(false);

            if(chatUser.cipherKey!=null) {
                lastNameEdit.setText(chatUser.cipherKey);
                lastNameEdit.setAlpha(0.7f);
            }
            lastNameEdit.setEnabled(false);

            if(chatUser.lastSenderId!=null) {
                companyNameEdit.setText(chatUser.lastSenderId);
                companyNameEdit.setAlpha(0.7f);
            }
            companyNameEdit.setEnabled(false);

            ImageView fnIv = (ImageView)findViewById(R.id.firstNameIV);
            if(fnIv!=null) {
                fnIv.setBackground(null);
            }

            ImageView lnIv = (ImageView)findViewById(R.id.lastNameIV);
            if(lnIv!=null) {
                lnIv.setBackground(null);
            }

            ImageView cnIv = (ImageView)findViewById(R.id.companyNameIV);
            if(cnIv!=null) {
                cnIv.setBackground(null);
            }

            if(profileNameView!=null) {
                profileNameView.setText(getResources().getString(R.string.chat_user_name_2));
            }
        }
    }

    /**
     * Stores this screen's class marker as the last page id in preferences whenever the activity
     * is destroyed.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        AppPreferences.instance.setLastPageId("class:.chat.ChatUserProfileActivity");
    }

    /**
     * Rebuilds the room list on every start, so returning from a chat or room screen shows current
     * data. Which hotels are searched depends on chatRoom, on whether the profile is the user's
     * own, and on hotelId.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if(membersGroupsView!=null) membersGroupsView.setVisibility(View.GONE);
        // The map is read from preferences under "cipherKeys", the same key that showMenu writes
        // when it creates a room. A room appears below only if this map holds an entry for its id.
        Map<String, String> cipherKeysMap = AppPreferences.instance.getStringMap("cipherKeys");
        // Without a room that has a hotel, rows are built only for the current user's own profile.
        // For another user nothing is added and the members header stays hidden.
        if((chatRoom==null)||(chatRoom.hotelId==null)){
            if(myChatUser.roomId.equals(chatUser.roomId)){
                // With no hotel extra every allowed hotel is scanned, and each row's description
                // is that hotel's name.
                if(hotelId==null){
                    LinearLayout inboxLL = findViewById(R.id.chats_LL);
                    // Old rows are removed first so that repeated onStart calls do not duplicate
                    // the list.
                    inboxLL.removeAllViews();

                    LayoutInflater inflater = getLayoutInflater();
                    ArrayList<ChatHotel> authorizedHotels = ChatDB.getInstance().getAllAllowedHotels();
                    for(ChatHotel hotel:authorizedHotels){
                        ArrayList<ChatRoom> chatRoomsFromHotel = ChatDB.getInstance().getChatRoomsByMemberId(chatUser.roomId, hotel.id);
                        for (ChatRoom chat_room : chatRoomsFromHotel) {
                            // Filters that every branch applies: general must not be "true", type
                            // must not be 1 or 3, and a public key and a stored cipher key must
                            // exist. For example, a type 2 room with a public key but no map entry
                            // gets no row.
                            if ((!chat_room.general.equals("true"))) {
                                if ((chat_room.type != 1) && (chat_room.type != 3) && (chat_room.publicKey != null)) {
                                    String chatRoomId = chat_room.id;
                                    if (cipherKeysMap.get(chatRoomId) != null) {
                                        // Rooms of type 4 are listed only when ChatDB returns a
                                        // partner user for the room's hotel.
                                        if ((chat_room.type != 4) || (ChatDB.getInstance().getChatUserAsPartnerByHotelId(chat_room.hotelId) != null)) {
                                            View v = inflater.inflate(R.layout.item_chat_aux, null);
                                            CardView messagView = (CardView)v.findViewById(R.id.cell);
                                            // The room id travels on the card's tag, where onClick
                                            // reads it back.
                                            messagView.setTag(chat_room.id);
                                            TextView titleView = (TextView)v.findViewById(R.id.itemTitle);
                                            TextView descriptionView = (TextView)v.findViewById(R.id.itemDescription);
                                            String name = ChatDB.getInstance().calculateChatName(chat_room.id);
                                            // A name made only of spaces counts as missing here
                                            // and is replaced with the not-defined text.
                                            if((name==null)||name.trim().isEmpty()){
                                                name = AGApplication.instance.getResources().getString(R.string.chat_name_not_defined);
                                            }
                                            titleView.setText(name);
                                            descriptionView.setText(hotel.name);
                                            // direct chats get the other member's name or the partner title
                                            if((chat_room.type == 4) && (myChatUser.lastMessageText != null) && myChatUser.lastMessageText.equals(chat_room.hotelId)) {
                                                ChatRoomRecord owner = ChatDB.getInstance().getChatUserById(chat_room.ownerId);
                                                String userName = owner.lastMessage;
                                                String nickname = owner.roomName;
                                                String firstname = owner.ownerName;
                                                String lastname = owner.cipherKey;
                                                // Fallback order: a non-blank lastMessage, then a
                                                // non-empty roomName, then "last, first", then first
                                                // alone, then last alone. Example: lastMessage null,
                                                // roomName "", ownerName "Jo", cipherKey "Doe" gives
                                                // "Doe, Jo".
                                                if((userName == null) || userName.trim().isEmpty()) {
                                                    if((nickname == null) || nickname.isEmpty()) {
                                                        if((firstname != null) && !firstname.isEmpty() && (lastname != null) && !lastname.isEmpty()) {
                                                            userName = lastname + ", " + firstname;
                                                        } else if((firstname != null) && !firstname.isEmpty()) {
                                                            userName = firstname;
                                                        } else if((lastname != null) && !lastname.isEmpty()) {
                                                            userName = lastname;
                                                        } else {
                                                            // nickname is null or empty here, so userName stays
                                                            // empty and the not-defined wording below is used.
                                                            userName = nickname;
                                                        }
                                                    } else {
                                                        userName = nickname;
                                                    }
                                                }
                                                // Builds a title of the form "<direct message text>
                                                // 'name'", with the name in single quotes.
                                                if((userName != null) && !userName.trim().isEmpty()) {
                                                    titleView.setText(getString(R.string.chat_title_direct_message_to_user) + " '" + userName + "'");
                                                } else {
                                                    titleView.setText(getString(R.string.chat_title_direct_message_to_user) + " '" + getString(R.string.chat_user_name_not_defined) + "'");
                                                }
                                            } else if((chat_room.type == 4) && chat_room.ownerId.equals(myChatUser.roomId)) {
                                                titleView.setText(getString(R.string.chat_title_direct_message_to_partner));
                                            }
                                            // Clicks go to onClick. A full-width spacer whose
                                            // height comes from the partners_list dimension
                                            // follows each row.
                                            v.setOnClickListener(this);
                                            inboxLL.addView(v);
                                            LinearLayout line_LL = new LinearLayout(this);
                                            LinearLayout.LayoutParams lparamsLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.partners_list));
                                            line_LL.setOrientation(LinearLayout.HORIZONTAL);
                                            line_LL.setLayoutParams(lparamsLine);
                                            inboxLL.addView(line_LL);
                                            if(membersGroupsView!=null) membersGroupsView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }else{
                    // Any exception is logged and ends the loop, so rows added before the failure
                    // stay on screen.
                    try {
                        LinearLayout inboxLL = findViewById(R.id.chats_LL);
                        inboxLL.removeAllViews();

                        LayoutInflater inflater = getLayoutInflater();
                        // Only rooms of the hotel named by the hotelIdExtras extra are scanned.
                        ArrayList<ChatRoom> chatRoomsFromHotel = ChatDB.getInstance().getChatRoomsByMemberId(chatUser.roomId, hotelId);
                        for (ChatRoom chat_room : chatRoomsFromHotel) {
                            if ((!chat_room.general.equals("true"))) {
                                if ((chat_room.type != 1) && (chat_room.type != 3) && (chat_room.publicKey != null)) {
                                    String chatRoomId = chat_room.id;
                                    if (cipherKeysMap.get(chatRoomId) != null) {
                                        if ((chat_room.type != 4) || (ChatDB.getInstance().getChatUserAsPartnerByHotelId(chat_room.hotelId) != null)) {
                                            View v = inflater.inflate(R.layout.item_chat_aux, null);
                                            CardView messagView = (CardView)v.findViewById(R.id.cell);
                                            messagView.setTag(chat_room.id);
                                            TextView titleView = (TextView)v.findViewById(R.id.itemTitle);
                                            TextView descriptionView = (TextView)v.findViewById(R.id.itemDescription);
                                            String name = ChatDB.getInstance().calculateChatName(chat_room.id);
                                            // Only a null or empty name is replaced here. A name
                                            // made only of spaces is shown as it is.
                                            if((name==null)||name.isEmpty()){
                                                name = getString(R.string.chat_name_not_defined);
                                            }
                                            titleView.setText(name);
                                            // The hotel record is fetched again for every row to
                                            // fill the description.
                                            descriptionView.setText(ChatDB.getInstance().getChatHotelById(hotelId).name);
                                            // direct chats get the other member's name or the partner title
                                            if((chat_room.type == 4) && (myChatUser.lastMessageText != null) && myChatUser.lastMessageText.equals(chat_room.hotelId)) {
                                                ChatRoomRecord owner = ChatDB.getInstance().getChatUserById(chat_room.ownerId);
                                                String userName = owner.lastMessage;
                                                String nickname = owner.roomName;
                                                String firstname = owner.ownerName;
                                                String lastname = owner.cipherKey;
                                                if((userName == null) || userName.trim().isEmpty()) {
                                                    if((nickname == null) || nickname.isEmpty()) {
                                                        if((firstname != null) && !firstname.isEmpty() && (lastname != null) && !lastname.isEmpty()) {
                                                            userName = lastname + ", " + firstname;
                                                        } else if((firstname != null) && !firstname.isEmpty()) {
                                                            userName = firstname;
                                                        } else if((lastname != null) && !lastname.isEmpty()) {
                                                            userName = lastname;
                                                        } else {
                                                            userName = nickname;
                                                        }
                                                    } else {
                                                        userName = nickname;
                                                    }
                                                }
                                                if((userName != null) && !userName.trim().isEmpty()) {
                                                    titleView.setText(getString(R.string.chat_title_direct_message_to_user) + " '" + userName + "'");
                                                } else {
                                                    titleView.setText(getString(R.string.chat_title_direct_message_to_user) + " '" + getString(R.string.chat_user_name_not_defined) + "'");
                                                }
                                            } else if((chat_room.type == 4) && chat_room.ownerId.equals(myChatUser.roomId)) {
                                                titleView.setText(getString(R.string.chat_title_direct_message_to_partner));
                                            }
                                            v.setOnClickListener(this);
                                            inboxLL.addView(v);
                                            LinearLayout line_LL = new LinearLayout(this);
                                            LinearLayout.LayoutParams lparamsLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.partners_list));
                                            line_LL.setOrientation(LinearLayout.HORIZONTAL);
                                            line_LL.setLayoutParams(lparamsLine);
                                            inboxLL.addView(line_LL);
                                            if(membersGroupsView!=null) membersGroupsView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        }
                    }catch(Exception e){
                        Logger.error(CLASSTAG, "Exception!!!", e);
                    }
                }
            }
        }else{
            // With a room context, the room's own hotel decides which rooms are listed, whatever
            // the hotelId extra says.
            try{
                LinearLayout inboxLL = findViewById(R.id.chats_LL);
                inboxLL.removeAllViews();

                LayoutInflater inflater = getLayoutInflater();
                ArrayList<ChatRoom> chatRoomsFromHotel = ChatDB.getInstance().getChatRoomsByMemberId(chatUser.roomId, chatRoom.hotelId);
                for(ChatRoom chat_room : chatRoomsFromHotel){
                    if((!chat_room.general.equals("true"))){
                        if((chat_room.type != 1) && (chat_room.type != 3)) {
                            if (chat_room.publicKey != null) {
                                String chatRoomId = chat_room.id;
                                if (cipherKeysMap.get(chatRoomId) != null) {
                                    if ((chat_room.type != 4) || (ChatDB.getInstance().getChatUserAsPartnerByHotelId(chat_room.hotelId) != null)) {
                                        View v = inflater.inflate(R.layout.item_chat_aux, null);
                                        CardView messagView = (CardView)v.findViewById(R.id.cell);
                                        messagView.setTag(chat_room.id);
                                        TextView titleView = (TextView)v.findViewById(R.id.itemTitle);
                                        TextView descriptionView = (TextView)v.findViewById(R.id.itemDescription);
                                        String name = ChatDB.getInstance().calculateChatName(chat_room.id);
                                        // This branch shows calculateChatName's result as is, with
                                        // no not-defined fallback and no type 4 renaming.
                                        titleView.setText(name);
                                        descriptionView.setText(ChatDB.getInstance().getChatHotelById(chatRoom.hotelId).name);
                                        v.setOnClickListener(this);
                                        inboxLL.addView(v);
                                        LinearLayout line_LL = new LinearLayout(this);
                                        LinearLayout.LayoutParams lparamsLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.partners_list));
                                        line_LL.setOrientation(LinearLayout.HORIZONTAL);
                                        line_LL.setLayoutParams(lparamsLine);
                                        inboxLL.addView(line_LL);
                                        if(membersGroupsView!=null) membersGroupsView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }
            }catch(Exception e){
                Logger.error(CLASSTAG, "Exception!!!", e);
            }
        }
    }

    /**
     * Request code 5 matches launchCamera. On success the photo is reloaded from the same file
     * path and the delete button is shown. Any other result except RESULT_CANCELED shows an error
     * toast, whatever the request code.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if ((requestCode == 5) && (resultCode == RESULT_OK)) {
            String photoName = NetworkUtils.getPhotoFileName();
            // The file name is requested again rather than stored, so it must resolve to the same
            // name that launchCamera used.
            Glide.with(activity).load(ChatUtils.photosDir + File.separator + photoName + ".jpg").centerCrop().into(photoView);
            recycleBinButton.setVisibility(View.VISIBLE);
        } else if (resultCode != RESULT_CANCELED) {
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    /**
     * Asks the system camera to write its image straight into photosDir/<name>.jpg. The file is
     * exposed through the app's "<package>.fileprovider" authority.
     */
    public final void launchCamera() {
        String photoName = NetworkUtils.getPhotoFileName();
        Uri cameraFileUri = FileProvider.getUriForFile(activity, AGApplication.instance.getPackageName() + ".fileprovider", new File(ChatUtils.photosDir + File.separator + photoName + ".jpg"));
        Intent capture = new Intent("android.media.action.IMAGE_CAPTURE");
        // "output" is the standard image-capture extra for the target Uri. With it the camera
        // saves the full image to the file instead of returning a thumbnail.
        capture.putExtra("output", cameraFileUri);
        startActivityForResult(capture, 5);
    }

    /**
     * Removes the photo file if it exists, puts back the silhouette drawable and hides the delete
     * button. Errors are logged and shown as a toast.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public void deletePhoto(View v) {
        try {
            String photoName = NetworkUtils.getPhotoFileName();
            // This is the same path that launchCamera writes and onActivityResult loads. The three
            // must stay in agreement.
            File file = new File(ChatUtils.photosDir + File.separator + photoName + ".jpg");
            if (file.exists()) file.delete();
            photoView.setImageDrawable(getResources().getDrawable(R.drawable.user_silhouette_3));
            recycleBinButton.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.error(CLASSTAG, "Exception!!!", e);
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    /**
     * Creates the photo directory before any launch so the camera's output file has a place to go.
     * Without the permission it asks first, and the result comes back to
     * onRequestPermissionsResult with request code 4.
     */
    public void startPhoto(View v) {
        if (NetworkUtils.instance.hasCamera()) {
            BitmapDecoder.createDir(ChatUtils.photosDir);
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 4);
            } else {
                launchCamera();
            }
        } else {
            AGActionBarActivity.showToast(getResources().getString(R.string.camera_unavaliable));
        }
    }

    /**
     * Only request code 4 is handled. The first result is the camera permission, the only one
     * requested. An empty result array, such as a cancelled request, counts as denied.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String paramArrayOfString[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, paramArrayOfString, grantResults);
        if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                AGActionBarActivity.showToast(getResources().getString(R.string.no_permission));
            }
        }
    }

    /**
     * Leaves the screen through onBackPressed without saving. The typed text is dropped.
     */
    public void cancel(View v) {
        onBackPressed();
    }

    /**
     * For the user's own profile, all four trimmed fields are written only when profileChanged is
     * set. For another user, the custom name is always written. The screen closes only on success;
     * an exception keeps it open with a toast.
     */
    public void save(View v) {
        try{
            if(chatUser.avatarUrl.equals("true")) {
                boolean changes = false;
                if(profileChanged){
                    changes = true;
                    // Each value goes both into the in-memory record and into ChatDB, so the
                    // record matches what was stored.
                    String nickname = profileNameEdit.getText().toString().trim();
                    chatUser.roomName = nickname;
                    chatDb.changeUserNickname(chatUser.roomId, nickname);

                    String firstname = firstNameEdit.getText().toString().trim();
                    chatUser.ownerName = firstname;
                    chatDb.changeUserFirstname(chatUser.roomId, firstname, "false");

                    String lastname = lastNameEdit.getText().toString().trim();
                    chatUser.cipherKey = lastname;
                    chatDb.changeUserLastname(chatUser.roomId, lastname, "false");

                    String company = companyNameEdit.getText().toString().trim();
                    chatUser.lastSenderId = company;
                    chatDb.changeUserCompany(chatUser.roomId, company, "false");
                }

                // When something changed and the network is up, the parent's cleanup thread is
                // started. Offline edits stay only in the local database.
                if(changes){
                    if(NetworkUtils.isNetworkAvailable()){
                        ChatCommonParentActivity.startCleanupThread();
                    }
                }
            } else {
                // The trimmed custom name is stored even when empty, so clearing the box saves an
                // empty string.
                String nickname = customNameEdit.getText().toString().trim();
                chatUser.lastMessage = nickname;
                chatDb.changeUserCustomNickname(chatUser.roomId, nickname);
            }
            onBackPressed();
        }catch(Exception e){
            Logger.error(CLASSTAG, "Exception!!!", e);
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    /**
     * If the inherited service list is showing, back only hides that list. Otherwise the screen
     * closes with the reverse slide animation.
     */
    @Override
    public final void onBackPressed() {
        FrameLayout serviceLCont = (FrameLayout) findViewById(R.id.serviceListContainer);
        if((serviceListFragment!=null)&&(serviceListFragment.getView()!=null)&&(serviceListFragment.getView().getVisibility() == View.VISIBLE) && (serviceLCont!=null)){
            hideServiceList();
        }else {
            super.onBackPressed();
            overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
        }
    }

    /**
     * Handles the room rows built in onStart. It reads the room id from the card tag and opens the
     * messages screen for that room.
     */
    @Override
    public void onClick(View v) {
        try {
            CardView item = v.findViewById(R.id.cell);
            String chat_room_id = (String) item.getTag();
            Intent chatMessages = new Intent(this, CustomHolderMessagesActivity.class);
            chatMessages.putExtra("roomId", chat_room_id);
            startActivity(chatMessages);
        } catch (Exception e) {
            Logger.error(CLASSTAG, "Exception!!!", e);
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    /**
     * Opens the overflow popup with "send direct" and, when possible, "add to room". It needs
     * chatRoom to be set; otherwise the exception lands in the catch block and an error toast is
     * shown.
     */
    public void showMenu(View v) {
        try {
            ImageView imageView = findViewById(R.id.menuButton);
            if(imageView!=null) {
                imageView.setImageResource(R.drawable.menu_close_icon);
            }
            imageView.invalidate();
            boolean withAdd = false;
            // "Add to room" is offered only for another user. At least one of the current user's
            // private rooms in this hotel must be missing from the other user's active-or-invited
            // list.
            if (!myChatUser.roomId.equals(chatUser.roomId)) {
                ArrayList<ChatRoom> mroomsById = ChatDB.getInstance().getPrivateChatRoomsByHotelIdAndOwnerId(chatRoom.hotelId, myChatUser.roomId);
                if (!mroomsById.isEmpty()) {
                    String mRoomsList = ChatDB.getInstance().getRoomIdsUserActiveOrInvited(chatUser.roomId);
                    for (ChatRoom myRoom : mroomsById) {
                        // The check is a substring test on the returned string. For example, if
                        // the string names r1 and r2 and the current user owns r1 and r3, r3 is
                        // missing and the item is added.
                        if (!mRoomsList.contains(myRoom.id)) {
                            withAdd = true;
                            break;
                        }
                    }
                }
            }
            popupMenu = new ChatPopupMenu(this, AGActionBarActivity.deviceSizeClass, true, R.layout.layout_toolbar_grey_popup_menu, imageView);
            // The icon size grows by 10 per device size class. Class 2 gives 50 + 20 = 70 for both
            // width and height.
            int widthP = 50 + (AGActionBarActivity.deviceSizeClass * 10);
            int heightP = 50 + (AGActionBarActivity.deviceSizeClass * 10);
            popupMenu.addItem(0, getString(R.string.chat_send_direct), R.drawable.add_to_chat, widthP, heightP, 0);
            if (withAdd) {
                popupMenu.addItem(1, getString(R.string.chat_add_to_room), R.drawable.chat_2_128, widthP, heightP, 0);
            }
            // Item 0 finds or creates a two-person room, and item 1 opens the rooms list. The
            // listener returns true for both.
            popupMenu.listener = (item, view) -> {
                switch (item.id) {
                    case 0:
                        item.backgroundColor = R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();
                        String userId = chatUser.roomId;
                        BooleanHolder chatInvitationHolder = new BooleanHolder();
                        // The lookup uses the hotelId extra, but a new room below takes its hotel
                        // from the chatRoom field. A null result means no room exists yet, and a
                        // status string means the existing room cannot be opened.
                        String roomId = ChatDB.getInstance().getChatRoomIdWithMeAndOneMember(myChatUser.roomId, userId, hotelId, true, chatInvitationHolder);
                        if (roomId == null) {
                            ChatRoom savedRoom = null;
                            Map<String, String> cipherDataMap = AppPreferences.instance.getStringMap("cipherKeys");
                            try {
                                // Expects exactly two strings. The first becomes the room's public
                                // key, and the second is stored with the room and kept in the
                                // cipherKeys map.
                                String[] generatedRoomData = ChatUtils.generateKeyPair();
                                if ((generatedRoomData != null) && (generatedRoomData.length == 2)) {
                                    long dateTime = System.currentTimeMillis();
                                    String newRoomId = UUID.randomUUID().toString();
                                    // A set keeps each member once, even if both ids were equal.
                                    HashSet<String> chatUsersList = new HashSet<>();
                                    chatUsersList.add(myChatUser.roomId);
                                    chatUsersList.add(userId);
                                    // This local variable shadows the field, so the field's hotel
                                    // is read through this.chatRoom.
                                    ChatRoom chatRoom = new ChatRoom();
                                    chatRoom.id = newRoomId;
                                    chatRoom.name = "";
                                    chatRoom.general = "false";
                                    chatRoom.type = 2;
                                    chatRoom.dateCreated = dateTime;
                                    chatRoom.ownerId = myChatUser.roomId;
                                    chatRoom.hotelId = this.chatRoom.hotelId;
                                    chatRoom.sent = "false";
                                    chatRoom.status = 0;
                                    chatRoom.publicKey = generatedRoomData[0];
                                    savedRoom = chatRoom;
                                    // An insert result of 0 counts as failure, and the
                                    // half-created room is deleted by id before the toast.
                                    if (chatDb.insertChatRoomByMyOwn(savedRoom, chatUsersList, generatedRoomData[1]) == 0) {
                                        AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                                        chatDb.deleteRoom(savedRoom.id);
                                    } else {
                                        String roomCipherKey = generatedRoomData[1];
                                        // Saving the key under the new room id is what lets
                                        // onStart list the new room later.
                                        cipherDataMap.put(newRoomId, roomCipherKey);
                                        AppPreferences.instance.setMap(cipherDataMap, "cipherKeys");
                                        Intent chatMessages = new Intent(this, CustomHolderMessagesActivity.class);
                                        chatMessages.putExtra("roomId", newRoomId);
                                        // The new room is opened with ignoreStatusInvited set, so
                                        // the messages screen is told to ignore the invited status
                                        // for the new room.
                                        chatMessages.putExtra("ignoreStatusInvited", true);
                                        startActivity(chatMessages);
                                    }
                                } else {
                                    AGActionBarActivity.showToast(getString(R.string.error_try_again));
                                }
                            } catch (Exception e) {
                                AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                                Logger.error(CLASSTAG, "Exception!!!", e);
                                if (savedRoom != null) {
                                    chatDb.deleteRoom(savedRoom.id);
                                }
                            }
                        } else {
                            // These three status strings come back from the lookup in place of a
                            // room id and are shown as information dialogs.
                            if (roomId.equals("STATUS_INVITED")) {
                                showInfoDialog(getResources().getString(R.string.chat_user_still_not_accept));
                            } else if (roomId.equals("STATUS_REJECTED")) {
                                showInfoDialog(getResources().getString(R.string.chat_user_rejected_your_invitation));
                            } else if (roomId.equals("STATUS_DEACTIVATED_BY_ADMIN")){
                                showInfoDialog(getResources().getString(R.string.chat_you_deactivated_by_admin));
                            } else {
                                // The holder is set by the lookup. When it is true, the user is
                                // told that a new invitation was made before the room opens.
                                if (chatInvitationHolder.value) {
                                    AGActionBarActivity.showToast(getResources().getString(R.string.chat_new_invitation));
                                }
                                Intent chatMessages = new Intent(this, CustomHolderMessagesActivity.class);
                                chatMessages.putExtra("roomId", roomId);
                                startActivity(chatMessages);
                            }
                        }
                        break;
                    case 1:
                        item.backgroundColor = R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();
                        // Passes the shown user's id and the current room id so the rooms list can
                        // offer adding this user to a room.
                        Intent roomsList = new Intent(activity, ChatRoomsListActivity.class);
                        roomsList.putExtra("userId", chatUser.roomId);
                        roomsList.putExtra("roomId", chatRoom.id);
                        startActivity(roomsList);
                        break;
                }
                return true;
            };
            // The popup is shown over a white background and sized for the device class and
            // current orientation.
            popupMenu.showWithBackground(v, AGActionBarActivity.deviceSizeClass, getResources().getConfiguration().orientation, R.color.color_white_true);
        } catch (Exception e) {
            Logger.error(CLASSTAG, "Exception!!!", e);
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

}
