/*
 * Runs one chat room screen. It takes the room id from the launching intent, loads the room and
 * the current user from chatDb, and connects ChatKit's MessagesList, MessageHolders and
 * MessageInput to this activity. Outgoing text and media messages built here are written to chatDb
 * first, added to the adapter while the newest page is shown, and then handed to a single-thread
 * executor for upload. While the screen is started, a MessagesPoller on its own HandlerThread
 * fetches new messages and posts UI work back with runOnUiThread; isStopped and the thread name
 * kept in AppData decide when it quits. One MediaPlayer plays voice bubbles, and playbackState
 * records which one is playing so its icon can be reset. onCreate must set roomId3, chatRoom and
 * chatUser before onStart, the menus or the permission callbacks use them.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.LazySodiumAndroid;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.common.data.model.User;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomIncomingImageMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomIncomingTextMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomOutcomingImageMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomOutcomingTextMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomIncomingVideoMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomIncomingVoiceMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomOutcomingVideoMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomOutcomingVoiceMessageViewHolder;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.adapters.hotels.TouchImageView;
import com.cyrotia.audioguide.ui.components.hotels.EditPanelLight;
import com.cyrotia.model.WorkingMode;
import com.cyrotia.model.WorkingPeriod;
import com.cyrotia.model.chat.ChatRoomUser;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import utils.NetworkUtils;
import dialogs.DialogFactory;
import app.ui.listeners.BooleanHolder;
import app.listeners.ActivityInstallClickListener;
import app.listeners.ChatStatusClickListener;
import app.listeners.ConfirmDialogListener;
import app.listeners.ConstantClickListener;
import app.listeners.DialogButtonListener;
import app.listeners.DispatchClickListener;
import app.listeners.MultiConstantClickListener;
import app.listeners.PlaceholderClickListenerGroup;
import app.listeners.ResultCallbacks;
import logging.Logger;
import utils.BitmapDecoder;
import app.hotels.filter.ChatPopupMenu;
import app.hotels.filter.ChatPopupMenuItem;
import app.prefs.AppPreferences;
import recorder.ControlState;
import runnables.NewMessagesTask;
import app.tasks.ArgSwitchRunnable;
import app.tasks.DispatchTask;
import app.tasks.FilterTagsTask;
import app.tasks.UiActionTask;

/**
 * Receives clicks from the registered bubble views, the send and attachment actions of the input,
 * and the ContentChecker questions from MessageHolders; each interface method below is one of
 * these entry points. chatDb, roomId3, messagesAdapter, messageHolders, pageCounter and
 * loadMessages come from the ChatMessagesBaseActivity part of this object.
 */
public class CustomHolderMessagesActivity extends ChatMessagesBaseActivity implements
        MessagesListAdapter.OnMessageViewClickListener,
        MessageInput.InputListener,
        MessageInput.AttachmentsListener,
        MessageHolders.ContentChecker {

    public MessageInput messageInput;
    public ImageView anchorView2;
    public ChatPopupMenu popupMenu;
    public MessagesList messagesList;
    public EditPanelLight editPanel;
    public TextView infoTextView;
    public LinearLayout infoLayout;
    public ExecutorService executorService;
    /**
     * Volatile because MessagesPoller reads it on its own thread. onStop and updateRoomStatus set
     * it, and a poller that sees it true quits its HandlerThread instead of posting itself again.
     */
    public volatile boolean isStopped;
    public TouchImageView zoomImageView;
    /**
     * Time of the last accepted bubble click in milliseconds, 0 before the first one;
     * onMessageViewClick drops clicks that come less than 2000 ms after it.
     */
    public long lastClickTime3;
    /**
     * Image currently shown full screen in zoomImageView, or null. It is saved in
     * onSaveInstanceState only while that view is visible, and it is cleared when back closes the
     * zoom.
     */
    public String shownImageUrl;
    /**
     * Set by onStop so that the next onStart reloads the custom user names and redraws every row;
     * it is false right after onCreate because the adapter is new.
     */
    public boolean needsRefresh;
    /**
     * Comes from the intent. When true, canSendInRoom and isMessageAllowed accept a two-person
     * room whose partner still has the invited status, as happens for a room this user has just
     * created from showUserMenu.
     */
    public boolean ignoreStatusInvited;
    /**
     * Record of the current user. Its roomId field is used everywhere as this user's id: as the
     * sender id, the adapter's sender id and in the owner checks.
     */
    public ChatRoomRecord chatUser;
    public ChatRoom chatRoom;
    /**
     * Both this field and contextActivity hold this activity, so the anonymous menu and recorder
     * listeners can refer to it by name.
     */
    public CustomHolderMessagesActivity chatActivity;
    public CustomHolderMessagesActivity contextActivity;
    /**
     * Filled only in onStart for rooms of type 4, from the partner records of the room's hotel; it
     * stays null otherwise.
     */
    public ArrayList<ChatRoomRecord> chatUsersAsPartner;
    /**
     * Static and volatile: the name of the last photo or video capture started by
     * launchCameraCapture or launchVideoCapture. It is cleared each time the attachment menu
     * opens.
     */
    public static volatile String lastGeneratedRandomString;

    /**
     * Static flag that is true from onStart until onStop, or until updateRoomStatus finds that the
     * room or the user is no longer active.
     */
    public static volatile boolean isChatVisible;

    /**
     * Requested before the document picker opens on releases below Android 13. From Android 13
     * (TIRAMISU), mediaReadPermissions is requested instead, with request codes 11 and 12 that
     * resume in onRequestPermissionsResult.
     */
    public static String[] readStoragePermissions = { "android.permission.READ_EXTERNAL_STORAGE"};
    public static String[] mediaReadPermissions = { "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO" };
    public ControlState soundRecorder;
    /**
     * One player is shared by every voice bubble, so at most one voice message plays at a time;
     * onDestroy releases it and sets it to null.
     */
    public MediaPlayer mediaPlayer;
    public RelativeLayout spinnerLayout;
    public TextView spinnerText;

    public RelativeLayout shadowLayout;

    /**
     * Non-null while the recorder overlay is open. showVoiceRecorder returns at once in that
     * state, and the recorder callbacks set it back to null when recording ends or is cancelled.
     */
    public CardView recorderCardView;
    public Chronometer recordChronometer;
    public ImageButton recordIndicator;

    /**
     * Replaced as a whole object so that URL, icon and sender id always change together; an
     * instance with a null audioUrl means nothing is playing. onCreate sets the idle instance
     * before any click can call get() on it.
     */
    public final AtomicReference<PlaybackState> playbackState = new AtomicReference<>();

    /**
     * All five launchers are registered while the activity object is being constructed, because
     * AndroidX requires registration before the activity reaches STARTED. This one receives the
     * result of VideoWithSurfaceVwActivity, started by launchVideoCapture.
     */
    public ActivityResultLauncher<Intent> videoCaptureLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new OutgoingMediaPickListener(this, 0)
    );

    /**
     * Receives the camera result for the photo that launchCameraCapture asks the camera to write
     * to its file URI.
     */
    public ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new OutgoingImagePickListener(this)
    );

    /**
     * Receives the picked image after the document picker has been opened from menu item 0 or from
     * request code 12.
     */
    public ActivityResultLauncher<Intent> imageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ImagePickResultListener(this)
    );

    /**
     * Receives the picked video after the picker has been opened from menu item 1 or from request
     * code 11.
     */
    public ActivityResultLauncher<Intent> videoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new VideoPickResultCallback(this)
    );

    /**
     * Receives the picked PDF after the picker has been opened for request code 13.
     */
    public ActivityResultLauncher<Intent> pdfLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new PdfPickResultListener(this)
    );

    /**
     * Immutable snapshot of the voice bubble being played: the local audio path, the play icon to
     * restore, and the sender id that picks the white or black icon. The all-null instance is the
     * idle state.
     */
    public static final class PlaybackState {
        public final String audioUrl;
        public final ImageView playIcon;
        public final String senderId;

        public PlaybackState(String audioUrl, ImageView playIcon, String senderId) {
            this.audioUrl = audioUrl;
            this.playIcon = playIcon;
            this.senderId = senderId;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_chat_layout);

        zoomImageView = findViewById(R.id.zoomInfoImage);
        anchorView2 = findViewById(R.id.anchor);
        editPanel = findViewById(R.id.editPanelLight);
        infoTextView = findViewById(R.id.info_TV);
        infoLayout = findViewById(R.id.info_LL);

        // The libsodium wrapper is created once and kept in AGApplication, so later code in the
        // process finds it ready; the null check keeps a recreated activity from replacing it.
        if (AGApplication.lazySodium == null) {
            AGApplication.lazySodium = new LazySodiumAndroid(new SodiumAndroid());
        }

        // roomId3 is required. Without it the activity finishes before any field that depends on
        // chatRoom is set; ignoreStatusInvited defaults to false.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            roomId3 = extras.getString("roomId", null);
            ignoreStatusInvited = extras.getBoolean("ignoreStatusInvited", false);
        }

        if (roomId3 == null) {
            finish();
            return;
        }

        spinnerLayout = findViewById(R.id.spinnerRL);
        spinnerText = findViewById(R.id.spinnerTV);
        shadowLayout = findViewById(R.id.shadowRL);

		messagesList = findViewById(R.id.messagesList);

        // Resets the base-class flags and the partner list for this room before the adapter is
        // built.
        chatActivity = this;
        actionFlag = false;
        active = false;
        chatUsersAsPartner = null;
        // Later code dereferences chatRoom.ownerId, chatRoom.type and chatUser.roomId without null
        // checks, so both lookups must find records. The current user record is looked up with a
        // null id.
        chatRoom = chatDb.getChatRoomById(roomId3);

        chatUser = chatDb.getChatUserById(null);

        // Playback starts idle so that the first voice click and onStop can read
        // playbackState.get().audioUrl. The MediaPlayer is created once here, and playAudio reuses
        // it.
        playbackState.set(new PlaybackState(null, null, null));
        mediaPlayer = new MediaPlayer();

        // Payloads hand the holders their click listeners for the avatar and for the three-dots
        // menu button. Several listener classes are reused across holders, and those that take an
        // int receive a different value for each use.
        CustomIncomingTextMessageViewHolder.Payload payload = new CustomIncomingTextMessageViewHolder.Payload();
        payload.avatarClickListener = new ChatItemClickListener(this);
        payload.msgThreeDotsClickListener = new ImagePickResultListener(this);

        CustomIncomingImageMessageViewHolder.Payload imageMessagePayload = new CustomIncomingImageMessageViewHolder.Payload();
        imageMessagePayload.avatarClickListener = new VideoPickResultCallback(this);
        imageMessagePayload.msgThreeDotsClickListener = new PdfPickResultListener(this);

        CustomIncomingVoiceMessageViewHolder.Payload voiceMessagePayload = new CustomIncomingVoiceMessageViewHolder.Payload();
        voiceMessagePayload.avatarClickListener = new ResultCallbacks(this, 2);
        voiceMessagePayload.msgThreeDotsClickListener = new ChatItemClickListener(this);

        CustomIncomingVideoMessageViewHolder.Payload videoMessagePayload = new CustomIncomingVideoMessageViewHolder.Payload();
        videoMessagePayload.avatarClickListener = new ChatItemClickListener(this);
        videoMessagePayload.msgThreeDotsClickListener = new ChatItemClickListener(this);

        // Outgoing holders get only a three-dots listener; their payloads carry no avatar
        // listener.
        CustomOutcomingTextMessageViewHolder.Payload payload2 = new CustomOutcomingTextMessageViewHolder.Payload();
        payload2.msgThreeDotsClickListener = new ChatItemClickListener(this);

        CustomOutcomingVideoMessageViewHolder.Payload payload3 = new CustomOutcomingVideoMessageViewHolder.Payload();
        payload3.msgThreeDotsClickListener = new OutgoingMediaPickListener(this, 2);

        CustomOutcomingVoiceMessageViewHolder.Payload payload4 = new CustomOutcomingVoiceMessageViewHolder.Payload();
        payload4.msgThreeDotsClickListener = new OutgoingMediaPickListener(this, 1);

        CustomOutcomingImageMessageViewHolder.Payload payload5 = new CustomOutcomingImageMessageViewHolder.Payload();
        payload5.msgThreeDotsClickListener = new OutgoingImagePickListener(this);

        // Each of the four content kinds (text, image, voice and video) is mapped, for both
        // incoming and outgoing messages, to a holder class, its row layout and the payload built
        // above.
        messageHolders = new MessageHolders()
                .setIncomingTextConfig(
                        CustomIncomingTextMessageViewHolder.class,
                        R.layout.item_custom_incoming_text_message,
                        payload)
                .setOutcomingTextConfig(
                        CustomOutcomingTextMessageViewHolder.class,
                        R.layout.item_custom_outcoming_text_message,
                        payload2)
                .setIncomingImageConfig(
                        CustomIncomingImageMessageViewHolder.class,
                        R.layout.item_custom_incoming_image_message,
                        imageMessagePayload)
                .setOutcomingImageConfig(
                        CustomOutcomingImageMessageViewHolder.class,
                        R.layout.item_custom_outcoming_image_message,
                        payload5)
                .setIncomingVoiceConfig(
                        CustomIncomingVoiceMessageViewHolder.class,
                        R.layout.item_custom_incoming_voice_message,
                        voiceMessagePayload)
                .setOutcomingVoiceConfig(
                        CustomOutcomingVoiceMessageViewHolder.class,
                        R.layout.item_custom_outcoming_voice_message,
                        payload4)
                .setIncomingVideoConfig(
                        CustomIncomingVideoMessageViewHolder.class,
                        R.layout.item_custom_incoming_video_message,
                        videoMessagePayload)
                .setOutcomingVideoConfig(
                        CustomOutcomingVideoMessageViewHolder.class,
                        R.layout.item_custom_outcoming_video_message,
                        payload3)
                ;

        // These static settings are shared by all holders: the screen size class, the fallback
        // name for users without one, and whether the current user owns the room.
        MessageHolders.setScreenSize(AGActionBarActivity.deviceSizeClass);
        MessageHolders.setNoName(getResources().getString(R.string.chat_user_name_not_defined));
        MessageHolders.setOwner(chatRoom.ownerId.equals(chatUser.roomId));

        // chatUser.roomId is the sender id that ChatKit compares with each message's user id to
        // choose the outgoing or the incoming holder. Every registered view id routes its clicks
        // to onMessageViewClick, which tells the views apart by the id name inside
        // view.toString().
        messagesAdapter = new MessagesListAdapter<>(chatUser.roomId, messageHolders, chatController);
        messagesAdapter.registerViewClickListener(R.id.bubble, this);
        messagesAdapter.registerViewClickListener(R.id.image, this);
        messagesAdapter.registerViewClickListener(R.id.arrowUpLL, this);
        messagesAdapter.registerViewClickListener(R.id.arrowDownLL, this);
        messagesAdapter.registerViewClickListener(R.id.messageText, this);
        messagesAdapter.setLoadMoreListener(this);

        messagesList.setAdapter(messagesAdapter);

        messageInput = findViewById(R.id.input);
        // Sending is impossible without the input view, so finishAffinity closes every activity of
        // the task.
        if (messageInput == null) {
            finishAffinity();
            return;
        }

        messageInput.setInputListener(this);
        messageInput.setAttachmentsListener(this);

        needsRefresh = false;
        contextActivity = this;
    }

    /**
     * Resumes the action that asked for a permission, keyed by request code: 4 takes a photo, 6
     * records a video, and 11, 12 and 13 open the document picker for video, image and PDF. Only
     * grantResults[0] is checked. A refusal for 4 or 6 shows the no-permission toast, while a
     * refusal for 11 to 13 does nothing.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCameraCapture();
            } else {
                AGActionBarActivity.showToast(getString(R.string.no_permission));
            }
        }
        if (requestCode == 6) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchVideoCapture();
            } else {
                AGActionBarActivity.showToast(getString(R.string.no_permission));
            }
        }
        if (requestCode == 11 || requestCode == 12 || requestCode == 13) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                try {
                    ActivityResultLauncher<Intent> launcher;
                    if (requestCode == 11){
                        intent.setType("video/*");
                        launcher = videoLauncher;
                    } else if (requestCode == 12) {
                        intent.setType("image/*");
                        launcher = imageLauncher;
                    } else {
                        intent.setType("application/pdf");
                        launcher = pdfLauncher;
                    }

                    // launch can throw when no app handles ACTION_OPEN_DOCUMENT; the catch turns
                    // that into a toast.
                    launcher.launch(intent);
                } catch (Exception e) {
                    AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                    Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                }
            }
        }
    }

    /**
     * Dispatches every registered bubble click by the message's content and by the id name of the
     * clicked view, taken from view.toString(). The branches are separate ifs, so one click can
     * run several of them, and each branch catches its own failures.
     */
    @Override
    public final void onMessageViewClick(View view, IMessage message) {
        Message msg = (Message)message;
        long currentTime3 = System.currentTimeMillis();

        // Clicks within 2000 ms of the last accepted one are dropped for all branches, and a
        // dropped click does not move the timestamp. With the last accepted click at 10000, a
        // click at 11500 is ignored and one at 12100 is handled.
        if (currentTime3 - lastClickTime3 < 2000 && lastClickTime3 != 0) {
            return;
        }

        lastClickTime3 = currentTime3;
        String messageId = msg.getId();

        // Video bubbles: the URL is a local path. An existing file plays at once in
        // SlideShowChatActivity; otherwise, if the network is up, the user is asked whether to
        // download it.
        if (msg.getVideoUrl() != null) {
            if (view instanceof ViewGroup) {
                if (view.toString().contains("bubble")) {
                    try {
                        String videoUrl = msg.getVideoUrl();
                        File file = new File(videoUrl);
                        if (file.exists()) {
                            Intent intent = new Intent(this, SlideShowChatActivity.class);
                            intent.putExtra("videoUrl", videoUrl);
                            startActivity(intent);
                        } else {
                            if (!NetworkUtils.isNetworkAvailable()) {
                                AGActionBarActivity.showToast(getString(R.string.hotel_info_network_unavaliable));
                            } else {
                                // A file named like the video plus a trailing underscore is taken
                                // as a download that is still running, so only the loading toast
                                // is shown instead of a second dialog.
                                File file2 = new File(videoUrl + "_");
                                if (!file2.exists()) {
                                    String info = getString(R.string.chat_video_title);
                                    String mess = getString(R.string.chat_video_download);
                                    // Agreeing starts SendVideoClickListener with the bubble, the
                                    // path and the message id. Touching outside does not dismiss
                                    // the dialog.
                                    Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(this, info, mess, getString(android.R.string.yes), getString(android.R.string.cancel), new SendVideoClickListener(this, view, videoUrl, messageId), new NoOpClickListener(), R.layout.alert_dialog);
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                } else {
                                    AGActionBarActivity.showToast(getString(R.string.hotel_info_loading_information));
                                }
                            }
                        }
                    } catch (Exception e) {
                        AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                        Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                    }
                }

            }
        }

        // Voice bubbles toggle playback. While one URL plays, a click on a different bubble only
        // gets the stop-previous toast; a click on the playing bubble stops it further down.
        if (msg.getVoiceUrl() != null) {
            if (view instanceof ViewGroup) {
                if (view.toString().contains("bubble")) {
                    try {
                        String audioUrl = msg.getVoiceUrl();
                        if (playbackState.get().audioUrl != null) {
                            if (!audioUrl.equals(playbackState.get().audioUrl)) {
                                AGActionBarActivity.showToast(getString(R.string.chat_stop_previous_voice));
                                return;
                            }
                        }
                        File file = new File(audioUrl);
                        if (file.exists()) {
                            ViewGroup viewGroup = (ViewGroup) view;
                            // Children are searched from the last one back for the view whose id
                            // name contains play_button. The sender id fetched for the message
                            // chooses the white or the black icon.
                            for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
                                View childView = viewGroup.getChildAt(i);
                                if (childView.toString().contains("play_button")) {
                                    ImageView playIcon = (ImageView) childView;
                                    String senderId = chatDb.getSenderIdByMessageId(msg.getId());
                                    // A second click on the playing URL: setPlayIcon resets
                                    // playbackState to idle before the player is stopped, so the
                                    // next click starts playback again.
                                    if (playbackState.get().audioUrl != null) {
                                        if (audioUrl.equals(playbackState.get().audioUrl)) {
                                            setPlayIcon(playIcon, senderId);
                                            mediaPlayer.stop();
                                            return;
                                        }
                                    }
                                    playAudio(audioUrl, playIcon, senderId);
                                    break;
                                }
                            }
                        } else {
                            if (!NetworkUtils.isNetworkAvailable()) {
                                AGActionBarActivity.showToast(getString(R.string.hotel_info_network_unavaliable));
                            } else {
                                // The same trailing-underscore rule as for video applies: the
                                // download dialog is offered only if no such file exists.
                                File file2 = new File(audioUrl + "_");
                                if (!file2.exists()) {
                                    String info = getString(R.string.chat_audio_title);
                                    String mess = getString(R.string.chat_audio_download);
                                    Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(this, info, mess, getString(android.R.string.yes), getString(android.R.string.cancel), new SendAudioClickListener(this, view, audioUrl, messageId), new DismissClickListener(), R.layout.alert_dialog);
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                } else {
                                    AGActionBarActivity.showToast(getString(R.string.hotel_info_loading_information));
                                }
                            }
                        }
                    } catch (Exception e) {
                        AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                        Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                    }
                }
            }
        }

        // Any view whose id name contains image opens the picture full screen. Glide loads the URL
        // into zoomImageView, and shownImageUrl records it for state saving and back handling. On
        // failure the zoom view is hidden and the URL is cleared, so the two stay in step.
        if (msg.getImageUrl() != null) {
            if (view != null) {
                if (view.toString().contains("image")) {
                    try {
                        String imageUrl = msg.getImageUrl();
                        com.bumptech.glide.Glide.with(this).load(imageUrl).into(zoomImageView);
                        zoomImageView.setVisibility(View.VISIBLE);
                        shownImageUrl = imageUrl;
                    } catch (Exception e) {
                        AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                        Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                        zoomImageView.setVisibility(View.GONE);
                        shownImageUrl = null;
                    }
                }
            }
        }

        // The arrow rows page the list: the up arrow passes 1 and the down arrow passes 2 to
        // loadMessages, while onStart passes 0.
        if (view instanceof LinearLayout && view.toString().contains("arrowUpLL")) {
            loadMessages(1);
        }

        if (view instanceof LinearLayout && view.toString().contains("arrowDownLL")) {
            loadMessages(2);
        }

        // A text starting with GPS: opens the map with the whole text. The coordinates are parsed
        // first, so for GPS:12.5,45.25 the parts 12.5 and 45.25 must be numbers. A malformed text
        // such as GPS:abc throws, the error is logged, and no map opens.
        if (view instanceof TextView && view.toString().contains("messageText")) {
            try {
                if (!NetworkUtils.isNetworkAvailable()) {
                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                } else {
                    String text = ((TextView)view).getText().toString();
                    if (text.startsWith("GPS:")) {
                        String[] arr = text.split(":");
                        String gps = arr[1];
                        String[] latArgLngArg = gps.split(",");
                        Double lat = Double.parseDouble(latArgLngArg[0]);
                        Double lng = Double.parseDouble(latArgLngArg[1]);

                        openMap(text);
                    }
                }
            } catch (Exception e) {
                Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
            }
        }

    }

    /**
     * Shows the zoomed image again after recreation, using the URL that onSaveInstanceState stored
     * only while the zoom was visible. On failure the zoom view stays hidden and shownImageUrl
     * stays null.
     */
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String imageUrl = savedInstanceState.getString("shownImageUrl");
        if (imageUrl != null) {
            try {
                com.bumptech.glide.Glide.with(this).load(imageUrl).into(zoomImageView);
                zoomImageView.setVisibility(View.VISIBLE);
                shownImageUrl = imageUrl;
            } catch (Exception e) {
                AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                zoomImageView.setVisibility(View.GONE);
                shownImageUrl = null;
            }
        }
    }

    /**
     * Each start reloads the first page, starts or checks polling, applies the type-specific input
     * and title rules, redraws the rows after a stop, and sends a GPS text that was handed over
     * through preferences.
     */
    @Override
    public final void onStart() {
        super.onStart();
        // Cleared before polling starts, because onStop set it and a running poller would
        // otherwise quit.
        isStopped = false;
        isChatVisible = true;
		loadMessages(0);

        // General rooms and rooms of type 1 and 3 always poll. Other rooms go through
        // updateRoomStatus, which polls when the user has status 0 in an active room or has status
        // 2, and otherwise shows the locked info panel.
        if (chatRoom.general.equals("true") || chatRoom.type == 1
                || chatRoom.type == 3) {
            startMessagePolling();
        } else {
            updateRoomStatus(true);
        }

        // In type 3 rooms the input is hidden unless chatUser.lastMessageText equals the room's
        // hotelId; canSendInRoom applies the same test and shows a toast.
        if (chatRoom.type == 3) {
            if (chatUser != null) {
                String dispatchedServiceId = chatUser.lastMessageText;
                if (dispatchedServiceId == null || !dispatchedServiceId.equals(chatRoom.hotelId)) {
                    messageInput.setVisibility(View.GONE);
                    messageInput.invalidate();
                }
            }
        }

        String title = chatDb.calculateChatName(chatRoom.id);
        // For type 4 rooms the title becomes the direct-message-to-user text when the current user
        // is among the hotel's partner records, and the to-partner text otherwise. The loop
        // variable shadows the field, which is why the comparison uses this.chatUser.
        if (chatRoom.type == 4) {
            chatUsersAsPartner = chatDb.getChatUserAsPartnerByHotelId(chatRoom.hotelId);
            if (chatUsersAsPartner != null) {
                boolean toUserFlag = false;
                for (ChatRoomRecord chatUser: chatUsersAsPartner) {
                    if (chatUser.roomId.equals(this.chatUser.roomId)) {
                        toUserFlag = true;
                    }
                }
                title = toUserFlag ? getString(R.string.chat_title_direct_message_to_user) : getString(R.string.chat_title_direct_message_to_partner);
            }
        }

        updateToolbar(title);

        // After a stop, the custom names map is refilled from chatDb and all rows are rebound, so
        // names changed in the meantime show up.
        if (needsRefresh) {
            if (messagesAdapter != null) {
                chatDb.fillOutUsersCustomNames(MessageHolders.getUserNamesMap());
                messagesAdapter.refreshAll();
            }
        }
        // A GPS text can be left under gps_to_chat as text@@millis. It is sent only if it was
        // stored less than 5000 ms ago: stored at T, a start at T+3000 sends it and a start at
        // T+6000 drops it. The finally clears the value so it is used at most once, even when
        // parsing fails.
        try {
            String gpsStr = AppPreferences.instance.preferences.getString("gps_to_chat", null);
            if (gpsStr != null) {
                String[] gpsArr = gpsStr.split("@@");
                if (gpsArr.length == 2) {
                    long fullMills = System.currentTimeMillis();
                    long diff = fullMills - Long.parseLong(gpsArr[1]);
                    if (diff < 5000) {
                        onSubmit(gpsArr[0]);
                    }
                }
            }
        } catch (Exception e) {
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
        } finally {
            AppPreferences.instance.setGpsToChat(null);
        }
    }

    /**
     * Stores the zoomed image URL only while the zoom view is visible, so a zoom that was closed
     * is not reopened after recreation.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (shownImageUrl != null && zoomImageView.getVisibility() == View.VISIBLE) {
            outState.putString("shownImageUrl", shownImageUrl);
        }
    }

    /**
     * Stopping ends playback and marks the state idle. setPlayIcon alone would leave the state
     * unchanged when no icon is held, hence the explicit reset. isStopped makes the poller quit on
     * its next run, and needsRefresh asks the next onStart to redraw.
     */
    @Override
    public final void onStop() {
        super.onStop();
        isStopped = true;
        isChatVisible = false;
        if (mediaPlayer != null) {
            setPlayIcon(playbackState.get().playIcon, playbackState.get().senderId);
            playbackState.set(new PlaybackState(null, null, null));
            mediaPlayer.stop();
        }
        needsRefresh = true;
    }

    /**
     * Returns true to let ChatKit clear the input and false to keep the text. The checks run in
     * order: the room's sending rules (with toasts), a non-empty trimmed text, then
     * isMessageAllowed. After that the message is stored, shown and sent; onStart and the GPS menu
     * item also call this method.
     */
    @Override
    public final boolean onSubmit(CharSequence input) {
        if (input == null) {
            return false;
        }

        try {
            if (!canSendInRoom(true)) {
                return false;
            }

            String inputString = input.toString().trim();
            if (inputString.isEmpty()) {
                return false;
            }

            if (!isMessageAllowed()) {
                return false;
            }

            // The id joins a random UUID and the current milliseconds with an underscore. Text
            // starting with GPS: gets the GPS type instead of TEXT.
            String messageId = UUID.randomUUID() + "_" + System.currentTimeMillis();
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.id = messageId;
            chatMessage.roomId = roomId3;
            chatMessage.senderId = this.chatUser.roomId;
            chatMessage.content = inputString;
            chatMessage.type = "TEXT";
            if (inputString.startsWith("GPS:")) {
                chatMessage.type = "GPS";
            }
            chatMessage.createdAt = System.currentTimeMillis();
            chatMessage.updatedAt = chatMessage.createdAt;
            chatMessage.hotelId = chatRoom.hotelId;
            chatMessage.removed = "false";
            // The message is stored before anything else so it survives a failed upload. If this
            // insert throws, the catch returns false and the input keeps its text.
            chatDb.insertMessageOrThrow(chatMessage);

            // Rows are added only while the newest page is shown (pageCounter 0); on an older page
            // the message is only stored.
            if (pageCounter.get() == 0) {
                User user = new User(chatMessage.senderId, "", "currently_not_used", true);
                Message message = new Message(chatMessage.id, user, null);
                message.setText(chatMessage.content);
                messagesAdapter.addToStart(message, true);
            }

            // The upload is queued only when the network is up; without network the message stays
            // only in chatDb at this point.
            if (NetworkUtils.isNetworkAvailable()) {
                List<ChatMessage> chatMessages = new ArrayList<>();
                chatMessages.add(chatMessage);

                sendMessages(chatMessages);
            }
        } catch (Exception e) {
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
            return false;
        }

        return true;
    }

    /**
     * Prepares for a new attachment: forgets the previous capture name, makes sure
     * ChatUtils.chatDir exists for the files to come, and stops any voice playback. It then opens
     * the attachment menu anchored at anchorView2.
     */
    @Override
    public final void onAddAttachments() {
        try {
            lastGeneratedRandomString = null;
            BitmapDecoder.createDir(ChatUtils.chatDir);
            if (playbackState.get().audioUrl != null) {
                setPlayIcon(playbackState.get().playIcon, playbackState.get().senderId);
                mediaPlayer.stop();
            }
            itemMenu(anchorView2);
        } catch (Exception e) {
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
        }
    }

    /**
     * Content checker for custom content types. Type 1 means voice and is accepted only when the
     * message has a voice object with a non-empty URL; every other type answers false.
     */
    @Override
    public final boolean hasContentFor(IMessage message, byte type) {
        Message msg = (Message)message;
        if (type == 1) {
            return msg.getVoice() != null
                    && msg.getVoice().getUrl() != null
                    && !msg.getVoice().getUrl().isEmpty();
        }

        return false;
    }

    /**
     * Back closes layers from the top: first the zoomed image, then the edit panel, and only then
     * the activity.
     */
    @Override
    public final void onBackPressed() {
        if (zoomImageView.getVisibility() == View.VISIBLE) {
            zoomImageView.setVisibility(View.GONE);
            zoomImageView.invalidate();
            shownImageUrl = null;
        } else if (editPanel != null && editPanel.getVisibility() == View.VISIBLE) {
            cancel(null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the attachment popup from what the room allows and opens it. The sending entries
     * appear only when canSendInRoom(false) passes, which shows no toasts. Settings always
     * appears, while leave, lock and unlock depend on the room type, ownership and statuses.
     */
    private void itemMenu(View anchorView) {
        try {
            // The attachment button shows the close icon while the menu is open.
            ImageView menuButton = findViewById(R.id.attachmentButton);
            if (menuButton != null) {
                menuButton.setImageResource(R.drawable.menu_close_icon);
            }
            menuButton.invalidate();
            // A GPS fix, or else the last known location, decides whether the send-my-location
            // item 12 is offered.
            LatLng gps = NetworkUtils.instance.getGpsLocation();

            if (gps == null) {
                gps = NetworkUtils.instance.getLastKnownLocation();
            }

            // Labels come from a string array indexed by item id. Ids up to 13 are used, so the
            // array needs at least 14 entries. Icon size grows with the screen size class: class 2
            // gives 10 * 2 + 50 = 70.
            String[] viewTypes = getResources().getStringArray(com.stfalcon.chatkit.R.array.view_types_dialog);
            this.popupMenu = new ChatPopupMenu(this, AGActionBarActivity.deviceSizeClass, true, R.layout.layout_toolbar_grey_popup_menu, menuButton);
            int iconSize = 10 * AGActionBarActivity.deviceSizeClass + 50;
            if (canSendInRoom(false)) {
                this.popupMenu.addItem(0, viewTypes[0], R.drawable.stack_of_photos_128, iconSize, iconSize, 0);
                this.popupMenu.addItem(1, viewTypes[1], R.drawable.stack_of_photos_128, iconSize, iconSize, 0);
                this.popupMenu.addItem(2, viewTypes[2], R.drawable.camera_128, iconSize, iconSize, 0);
                this.popupMenu.addItem(3, viewTypes[3], R.drawable.microphone_128, iconSize, iconSize, 0);
                this.popupMenu.addItem(4, viewTypes[4], R.drawable.video_128, iconSize, iconSize, 0);
                if (gps != null) {
                    this.popupMenu.addItem(12, viewTypes[12], R.drawable.ic_toolbar_gps_follow_wrapper, iconSize, iconSize, 0);
                }
                this.popupMenu.addItem(13, viewTypes[13], R.drawable.location, iconSize, iconSize, 0);
            }
            ChatRoomUser roomUser3;
           this.popupMenu.addItem(5, viewTypes[5], R.drawable.chat_settings, iconSize, iconSize, 0);
            // Leave (id 6) is offered in type 2 and 4 rooms unless the user's room status is 1.
            if (this.chatRoom.type == 2 ||
                    this.chatRoom.type == 4) {
                roomUser3 = chatDb.getRoomUser(this.chatRoom.id, chatUser.roomId);
                if (roomUser3 != null) {
                    if (roomUser3.getStatus() != 1) {
                        this.popupMenu.addItem(6, viewTypes[6], R.drawable.logout_48px, iconSize, iconSize, 0);
                    }
                }
            }
            // Owners of type 2 and 4 rooms get deactivate for room status 0 and activate for room
            // status 1. The room is read again from chatDb, so the choice reflects its current
            // status rather than the copy loaded in onCreate.
            if ((this.chatRoom.type == 2 ||
                    this.chatRoom.type == 4) &&
                    this.chatRoom.ownerId.equals(chatUser.roomId)) {
                ChatRoom actualChatRoom3 = chatDb.getChatRoomById(roomId3);
                if (actualChatRoom3.status == 0) {
                    this.popupMenu.addItem(7, viewTypes[7], R.drawable.lock_48px, iconSize, iconSize, 0);
                }
                if (actualChatRoom3.status == 1) {
                    this.popupMenu.addItem(8, viewTypes[8], R.drawable.lock_open_48px, iconSize, iconSize, 0);
                }
            }

            // Every handler greys the tapped item and dismisses the popup first; every path
            // returns true.
            this.popupMenu.listener = new ChatPopupMenu.ChatPopupMenuItemListener() {
                @Override
                public boolean onMenuItemClick(ChatPopupMenuItem item, View anchorView) {
                    int id = item.id;
                    switch (id) {
                        // Image: with read permission the picker opens at once. Otherwise
                        // permission is requested with code 12, and onRequestPermissionsResult
                        // opens the picker after a grant. From Android 13 the media permissions
                        // are requested instead of the storage one.
                        case 0: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            if (!isMessageAllowed()) {
                                return true;
                            }

                            if (ContextCompat.checkSelfPermission(contextActivity, "android.permission.READ_EXTERNAL_STORAGE")
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(contextActivity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                        ? mediaReadPermissions
                                        : readStoragePermissions, 12);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                intent.setType("image/*");

                                try {
                                    imageLauncher.launch(intent);
                                } catch (Exception e) {
                                    AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                                    Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                                }
                            }

                            return true;
                        }
                        // Video picker: the same flow as the image item, with code 11 and
                        // videoLauncher.
                        case 1: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            if (!isMessageAllowed()) {
                                return true;
                            }

                            if (ContextCompat.checkSelfPermission(contextActivity, "android.permission.READ_EXTERNAL_STORAGE")
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(contextActivity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                        ? mediaReadPermissions
                                        : readStoragePermissions, 11);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                intent.setType("video/*");

                                try {
                                    videoLauncher.launch(intent);
                                } catch (Exception e) {
                                    AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                                    Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                                }
                            }

                            return true;
                        }

                        // Photo: needs a camera and the CAMERA permission. Request code 4 resumes
                        // in onRequestPermissionsResult; with the permission already granted, the
                        // capture starts at once.
                        case 2: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            if (!isMessageAllowed()) {
                                return true;
                            }

                            if (NetworkUtils.instance.hasCamera()) {
                                if (checkSelfPermission(Manifest.permission.CAMERA)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    // Если доступа нет, запрашиваем его
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 4);
                                } else {
                                    CustomHolderMessagesActivity.launchCameraStatic(CustomHolderMessagesActivity.this);
                                }
                            } else {
                                app.prefs.PreferenceWriteHelper.showToast(CustomHolderMessagesActivity.this, R.string.camera_unavaliable);
                            }

                            return true;
                        }
                        // Voice: without RECORD_AUDIO, a dialog explains the need and
                        // RecordAudioPermissionListener handles the answer; with it, the recorder
                        // overlay opens.
                        case 3: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();

                            if (!isMessageAllowed()) {
                                return true;
                            }

                            CustomHolderMessagesActivity activity = CustomHolderMessagesActivity.this;
                            if (!activity.hasPermissions(new String[]{"android.permission.RECORD_AUDIO"})) {
                                DialogFactory.DialogBuilders.INSTANCE.createDialog(activity, "",
                                        activity.getString(R.string.microphone_access),
                                        activity.getString(android.R.string.yes), null, new RecordAudioPermissionListener(activity),
                                        null, R.layout.alert_dialog_planning).show();
                                return true;
                            }

                            activity.showVoiceRecorder();

                            return true;
                        }
                        // Video capture: the same as the photo item, with request code 6 and
                        // launchVideoStatic.
                        case 4: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            if (!isMessageAllowed()) {
                                return true;
                            }

                            if (NetworkUtils.instance.hasCamera()) {
                                if (checkSelfPermission(Manifest.permission.CAMERA)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    // Если доступа нет, запрашиваем его
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 6);
                                } else {
                                    CustomHolderMessagesActivity.launchVideoStatic(CustomHolderMessagesActivity.this);
                                }
                            } else {
                                app.prefs.PreferenceWriteHelper.showToast(CustomHolderMessagesActivity.this, R.string.camera_unavaliable);
                            }

                            return true;
                        }
                        // Room settings open ChatRoomProfileActivity for this room id.
                        case 5: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            Intent intent = new Intent(chatActivity, ChatRoomProfileActivity.class);
                            intent.putExtra("roomId", roomId3);
                            startActivity(intent);
                            return true;
                        }
                        // Leave: the warning text depends on the room. With 2 members it is
                        // chat_leave_2, otherwise the owner gets chat_leave and everyone else
                        // chat_leave_3. The member count is passed on to LeaveRoomClickListener.
                        case 6: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            int count = chatDb.getAllMembersNbr(chatRoom.id);
                            String mess = getString(R.string.chat_leave_3);
                            if (count == 2) {
                                mess = getString(R.string.chat_leave_2);
                            } else if (chatRoom.ownerId.equals(chatUser.roomId)) {
                                mess = getString(R.string.chat_leave);
                            }
                            Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(chatActivity, null,
                                    mess,
                                    getString(R.string.answer_yes), getString(R.string.answer_no),
                                    new LeaveRoomClickListener(chatActivity, count),
                                    PlaceholderClickListenerGroup.chatInstance, R.layout.alert_dialog);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            return true;
                        }
                        // Deactivating and activating the room both ask first. The confirmation
                        // listeners get 1, and the negative buttons use shared constant listeners.
                        case 7: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(chatActivity, null,
                                    getString(R.string.chat_deactivate),
                                    getString(R.string.answer_yes), getString(R.string.answer_no),
                                    new ActivityInstallClickListener(chatActivity, 1),
                                    ConstantClickListener.first, R.layout.alert_dialog);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            return true;
                        }
                        case 8: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(chatActivity, null,
                                    getString(R.string.chat_activate),
                                    getString(R.string.answer_yes), getString(R.string.answer_no),
                                    new ChatStatusClickListener(chatActivity, 1),
                                    MultiConstantClickListener.first, R.layout.alert_dialog);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            return true;
                        }
                        // Sends the location as a GPS text rounded to five decimals. DecimalFormat
                        // uses the default locale, so a comma separator is turned into a dot
                        // before Double.valueOf: 12.3456789 becomes 12.34568 even where the locale
                        // prints 12,34568. If formatting fails, the unrounded text is kept.
                        case 12: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            LatLng gps = NetworkUtils.instance.getGpsLocation();
                            if (gps == null) {
                                gps = NetworkUtils.instance.getLastKnownLocation();
                            }

                            if (gps == null) {
                                app.prefs.PreferenceWriteHelper.showToast(contextActivity, R.string.unknown_place);
                            } else {
                                double lat = gps.getLat();
                                double lng = gps.getLng();
                                String gpsString = "GPS:" + lat + "," + lng;

                                try {
                                    NumberFormat formatter = new java.text.DecimalFormat("#.#####");
                                    String cleanLat = formatter.format(lat);
                                    cleanLat = cleanLat.replace(",", ".");

                                    String cleanLng = formatter.format(lng);
                                    cleanLng = cleanLng.replace(",", ".");

                                    gpsString = "GPS:" + Double.valueOf(cleanLat) + "," + Double.valueOf(cleanLng);
                                } catch (Exception ignored) {
                                }

                                onSubmit(gpsString);
                            }
                            return true;
                        }
                        // Opens the map with an empty chat_gps value when the network is up.
                        case 13: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            if (!NetworkUtils.isNetworkAvailable()) {
                                app.prefs.PreferenceWriteHelper.showToast(contextActivity, R.string.network_unavailable);
                            } else {
                                openMap("");
                            }

                            return true;
                        }
                    }
                    return true;
                }
            };

            // The popup is placed using the size class and the current orientation.
            Configuration configuration = getResources().getConfiguration();
            this.popupMenu.show(anchorView, AGActionBarActivity.deviceSizeClass, configuration.orientation);
        } catch (Exception e) {
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    /**
     * Opens the popup for a tapped avatar. Nothing happens for a null id or an id starting with
     * room_. An unknown user, an inactive current user or an inactive clicked user (status 1) only
     * gets a toast.
     */
    public final void showUserMenu(ImageView view, String clickedUserId) {
        if (clickedUserId == null) {
            return;
        }
        if (clickedUserId.startsWith("room_")) {
            return;
        }
        try {
            ChatRoomRecord clickedUser = chatDb.getChatUserById(clickedUserId);

            if (clickedUser == null) {
                AGActionBarActivity.showToast(getResources().getString(R.string.object_not_found));
                return;
            }

            // The clicked user's room record is read only for non-general rooms and rooms of type
            // 2 and 4; elsewhere it stays null.
            ChatRoomUser roomUser = null;
            if (this.chatRoom.general.equals("false")
                    || this.chatRoom.type == 2
                    || this.chatRoom.type == 4) {
                roomUser = chatDb.getRoomUser(this.chatRoom.id, clickedUserId);
            }
            // The current user must be active in the room before any item is offered.
            boolean chatUserIsActive = chatDb.isUserActiveInRoom(this.chatRoom.id, this.chatUser.roomId);
            if (!chatUserIsActive) {
                AGActionBarActivity.showToast(getResources().getString(R.string.chat_you_inactive));
                return;
            }

            if (roomUser != null && roomUser.getStatus() == 1) {
                AGActionBarActivity.showToast(getResources().getString(R.string.chat_user_inactive));
                return;
            }

            // ownPrivateRoom is true when the clicked user's lastMessageText equals the room's
            // hotelId and the current user's is null. In that case only the profile and history
            // items are offered.
            boolean ownPrivateRoom = false;
            if (clickedUser.lastMessageText != null) {
                if (clickedUser.lastMessageText.equals(this.chatRoom.hotelId)
                        && this.chatUser.lastMessageText == null) {
                    ownPrivateRoom = true;
                }
            }

            this.popupMenu = new ChatPopupMenu(this, AGActionBarActivity.deviceSizeClass, true, R.layout.layout_toolbar_grey_popup_menu, view);


            this.popupMenu.isToolbarMenu = false;
            int iconSize = 10 * AGActionBarActivity.deviceSizeClass + 50;
            this.popupMenu.addItem(0, getResources().getString(R.string.chat_user_profile), R.drawable.user_silhouette, iconSize, iconSize, 0);
            this.popupMenu.addItem(99, getResources().getString(R.string.chat_messages_history_for_user), R.drawable.user_silhouette, iconSize, iconSize, 0);
            if (!ownPrivateRoom)
            {
                // Direct message is not offered in type 4 rooms.
                if (this.chatRoom.type != 4) {
                    this.popupMenu.addItem(1, getResources().getString(R.string.chat_send_direct), R.drawable.add_to_chat, iconSize, iconSize, 0);
                }

                // Add to room (id 2) appears when this user owns a private room of the hotel with
                // status 0 in which the clicked user is neither active nor invited. The ids come
                // as one string, so contains is a substring test on it.
                boolean addToRoom = false;
                ArrayList<ChatRoom> items2 = chatDb.getPrivateChatRoomsByHotelIdAndOwnerId(this.chatRoom.hotelId, this.chatUser.roomId);
                if (!items2.isEmpty()) {
                    String idsActiveAndInvited = chatDb.getRoomIdsUserActiveOrInvited(clickedUser.roomId);
                    for (ChatRoom room: items2) {
                        if (room.status == 0 && !idsActiveAndInvited.contains(room.id)) {
                            addToRoom = true;
                            break;
                        }
                    }
                }
                if (addToRoom) {
                    this.popupMenu.addItem(2, getResources().getString(R.string.chat_add_to_room), R.drawable.chat_2_128, iconSize, iconSize, 0);
                }

                // The call items need a known hotel with callAllowed true, an active room, either
                // a general room or a clicked user with status 0, and a working network.
                ChatHotel hotel = chatDb.getChatHotelById(this.chatRoom.hotelId);
                if (hotel != null) {
                    if (chatDb.isRoomActive(this.chatRoom.id)
                            && (this.chatRoom.general.equals("true") ||
                            (roomUser != null && roomUser.getStatus() == 0))) {
                        String voiceChatEnabled = hotel.callAllowed;
                        if (voiceChatEnabled != null) {
                            if (voiceChatEnabled.equals("true")) {
                                if (NetworkUtils.isNetworkAvailable()) {
                                    this.popupMenu.addItem(3, getResources().getString(R.string.start_audio_call), R.drawable.ic_audio_call, iconSize, iconSize, 0);
                                    this.popupMenu.addItem(4, getResources().getString(R.string.start_video_call), R.drawable.ic_video_call, iconSize, iconSize, 0);
                                }
                            }

                        }
                    }
                }

                // Owners of type 2 rooms can deactivate a member with status 0 or reactivate one
                // with status 4.
                if (this.chatRoom.type == 2 &&
                        this.chatRoom.ownerId.equals(this.chatUser.roomId)) {
                    if (roomUser != null && roomUser.getStatus() == 0) {
                        this.popupMenu.addItem(5, getResources().getString(R.string.chat_deactivate_user), R.drawable.lock_48px, iconSize, iconSize, 0);
                    } else if (roomUser != null && roomUser.getStatus() == 4) {
                        this.popupMenu.addItem(6, getResources().getString(R.string.chat_activate_user), R.drawable.lock_open_48px, iconSize, iconSize, 0);
                    }
                }
            }

            this.popupMenu.listener = new ChatPopupMenu.ChatPopupMenuItemListener() {
                @Override
                public boolean onMenuItemClick(ChatPopupMenuItem item, View anchor) {
                    int id = item.id;
                    switch (id) {
                        case 0: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            Intent intent = new Intent(chatActivity, ChatUserProfileActivity.class);
                            intent.putExtra("chatUserId", clickedUserId);
                            intent.putExtra("chatRoomId", roomId3);
                            intent.putExtra("hotelIdExtras", chatRoom.hotelId);
                            startActivity(intent);
                            return true;
                        }
                        case 99: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            Intent intent = new Intent(chatActivity, MessagesHistoryActivity.class);
                            intent.putExtra("userId", clickedUserId);
                            startActivity(intent);
                            return true;
                        }
                        // Direct message: chatDb returns an existing two-person room id or one of
                        // the status markers, and it sets status.value when a new invitation
                        // applies. Each branch returns, so control never falls into case 2.
                        case 1: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            BooleanHolder status = new BooleanHolder();
                            String roomId = chatDb.getChatRoomIdWithMeAndOneMember(
                                    chatUser.roomId, clickedUserId, chatRoom.hotelId, true,
                                    status);
                            String resp = null;
                            if (roomId != null) {
                                // The current room already is the direct room: only a toast
                                // appears, with the new-invitation note added when status.value is
                                // set.
                                if (roomId.equals(chatRoom.id)) {
                                    resp = getResources().getString(R.string.chat_please_write);
                                    AGActionBarActivity.showToast(status.value
                                            ? resp + ". " + getResources().getString(R.string.chat_new_invitation) + "."
                                            : resp);
                                    return true;
                                }
                            }
                            // The three markers show an info dialog; any other id is a room, which
                            // opens in a new instance of this activity.
                            if (roomId != null) {
                                if (roomId.equals("STATUS_INVITED")) {
                                    resp = getResources().getString(R.string.chat_user_still_not_accept);
                                } else if (roomId.equals("STATUS_REJECTED")) {
                                    resp = getResources().getString(R.string.chat_user_rejected_your_invitation);
                                } else if (roomId.equals("STATUS_DEACTIVATED_BY_ADMIN")) {
                                    resp = getResources().getString(R.string.chat_you_deactivated_by_admin);
                                }
                                if (resp != null) {
                                    showInfoDialog(resp);
                                    return true;
                                } else {
                                    if (status.value) {
                                        app.prefs.PreferenceWriteHelper.showToast(chatActivity, R.string.chat_new_invitation);
                                    }
                                    Intent intent = new Intent(chatActivity, CustomHolderMessagesActivity.class);
                                    intent.putExtra("roomId", roomId);
                                    startActivity(intent);
                                    return true;
                                }
                            } else {
                                // No room exists yet, so a new type 2 room with both users as
                                // members is created with a fresh key pair; a missing or wrongly
                                // sized pair stops with a toast. arg[0], the public key, goes on
                                // the room. arg[1], the private key, goes to the insert and into
                                // the cipherKeys preference map under the new room id.
                                Map<String, String> privateKeys = AppPreferences.instance.getStringMap("cipherKeys");
                                ChatRoom room = null;
                                try {
                                    String[] arg = ChatUtils.generateKeyPair();
                                    if (arg == null || arg.length != 2) {
                                        AGActionBarActivity.showToast(getString(R.string.error_try_again));
                                        return true;
                                    }
                                    long nowTime = System.currentTimeMillis();
                                    String newRoomId = UUID.randomUUID().toString();
                                    HashSet<String> members = new HashSet<>();
                                    members.add(chatUser.roomId);
                                    members.add(clickedUserId);
                                    room = new ChatRoom();
                                    room.id = newRoomId;
                                    room.name = "";
                                    room.general = "false";
                                    room.type = 2;
                                    room.dateCreated = nowTime;
                                    room.ownerId = chatUser.roomId;
                                    room.hotelId = chatRoom.hotelId;
                                    room.sent = "false";
                                    room.status = 0;
                                    room.publicKey = arg[0];

                                    // An insert result of 0 means failure, and the partial room is
                                    // deleted. On success the new room opens with
                                    // ignoreStatusInvited true, because the partner is only
                                    // invited so far.
                                    if (chatDb.insertChatRoomByMyOwn(room, members, arg[1]) == 0) {
                                        AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                                        chatDb.deleteRoom(room.id);
                                        return true;
                                    } else {
                                        String privateKey = arg[1];
                                        privateKeys.put(newRoomId, privateKey);

                                        AppPreferences.instance.setMap(privateKeys, "cipherKeys");

                                        Intent intent = new Intent(chatActivity, CustomHolderMessagesActivity.class);
                                        intent.putExtra("roomId", newRoomId);
                                        intent.putExtra("ignoreStatusInvited", true);
                                        startActivity(intent);

                                        return true;
                                    }
                                } catch (Exception e) {
                                    AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                                    Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                                    if (room != null) {
                                        chatDb.deleteRoom(room.id);
                                    }
                                    return true;
                                }
                            }
                        }
                        // Add to room: ChatRoomsListActivity gets the clicked user and the current
                        // room id.
                        case 2: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            Intent intent = new Intent(contextActivity, ChatRoomsListActivity.class);
                            intent.putExtra("userId", clickedUserId);
                            intent.putExtra("roomId", roomId3);
                            startActivity(intent);
                            return true;
                        }
                        // The audio call passes Boolean.TRUE and the video call Boolean.FALSE as
                        // the last argument to showOnUiThread, together with both user ids.
                        case 3: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            showOnUiThread(chatUser.roomId, clickedUser.roomId, null, Boolean.TRUE);
                            return true;
                        }
                        case 4: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            showOnUiThread(chatUser.roomId, clickedUser.roomId, null, Boolean.FALSE);
                            return true;
                        }
                        // Deactivating and reactivating a member both ask first and pass the
                        // clicked id and 1 to their listeners.
                        case 5: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            String message = getString(R.string.chat_deactivate_user_ask);
                            Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(chatActivity, null,
                                    message,
                                    getString(R.string.answer_yes), getString(R.string.answer_no),
                                    new ConfirmDialogListener(chatActivity, clickedUserId, 1),
                                    DialogButtonListener.SECOND, R.layout.alert_dialog);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            return true;
                        }
                        case 6: {
                            item.backgroundColor = R.color.color_very_light_gray;
                            popupMenu.popupWindow.dismiss();
                            String message = getString(R.string.chat_activate_user_ask);

                            Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(chatActivity, null,
                                    message,
                                    getString(R.string.answer_yes), getString(R.string.answer_no),
                                    new DispatchClickListener(chatActivity, clickedUserId, 1),
                                    new DismissClickListener(), R.layout.alert_dialog);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            return true;
                        }
                    }
                    return true;
                }
            };

            Configuration configuration = getResources().getConfiguration();
            // Shown under the avatar with a white background.
            this.popupMenu.showWithBackground(view, AGActionBarActivity.deviceSizeClass, configuration.orientation, R.color.color_white_true);
        } catch (Exception e) {
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    /**
     * Opens the remove-message popup for a bubble. The view must contain an ImageView whose id
     * name contains msgMenu_IV, the room must be active, and the current user must be active in
     * it; otherwise nothing or a toast appears.
     */
    public final void showMessageMenu(ViewGroup view, final Message message, boolean isImage) {
        if (view != null && message != null) {
            User user = message.getUser();
            // Outside group rooms only own non-image messages get a menu; in group rooms the owner may handle any message
            boolean flag = !isImage && user.getId().equals(chatUser.roomId);
            if (this.chatRoom.type == 2
                    || this.chatRoom.type == 4) {
                if (this.chatRoom.ownerId.equals(chatUser.roomId)) {
                    flag = true;
                }
            }

            if (flag) {
                try {
                    ImageView view2 = null;
                    // The tree is flattened, and the first matching image view becomes the popup's
                    // anchor.
                    ArrayList<View> views = collectChildViews(view);
                    for (View v: views) {
                        if ((v instanceof ImageView) && v.toString().contains("msgMenu_IV")) {
                            view2 = (ImageView)v;
                            break;
                        }
                    }

                    if (view2 == null) {
                        return;
                    }

                    if (chatDb.isRoomInactive(this.chatRoom.id)) {
                        AGActionBarActivity.showToast(getResources().getString(R.string.chat_is_deactivated_2));
                        return;
                    }

                    boolean chatUserIsActive = chatDb.isUserActiveInRoom(this.chatRoom.id, this.chatUser.roomId);
                    if (!chatUserIsActive) {
                        AGActionBarActivity.showToast(getResources().getString(R.string.chat_you_inactive));
                        return;
                    }

                    this.popupMenu = new ChatPopupMenu(this, AGActionBarActivity.deviceSizeClass, true, R.layout.layout_toolbar_grey_popup_menu, view2);
                    this.popupMenu.isToolbarMenu = false;
                    int iconSize = 10 * AGActionBarActivity.deviceSizeClass + 50;
                    this.popupMenu.addItem(0, getResources().getString(R.string.chat_remove_message), R.drawable.delete, iconSize, iconSize, 0);

                    this.popupMenu.listener = new ChatPopupMenu.ChatPopupMenuItemListener() {
                        @Override
                        public boolean onMenuItemClick(ChatPopupMenuItem item, View anchor) {
                            int id = item.id;
                            switch (id) {
                                // Removal marks the message removed in chatDb, queues a
                                // ChatSendTask with a null list, then drops the row. A failure in
                                // the adapter only shows a toast; the stored mark stays.
                                case 0: {
                                    item.backgroundColor = R.color.color_very_light_gray;
                                    popupMenu.popupWindow.dismiss();
                                    chatDb.setMessageIsRemoved(message.getId(), "true", "false");
                                    sendMessages(null);
                                    try {
                                        messagesAdapter.delete(message);
                                    } catch (Exception e) {
                                        Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                                        app.prefs.PreferenceWriteHelper.showToast(contextActivity, R.string.something_went_wrong);
                                    }
                                    return true;
                                }
                            }
                            return true;
                        }
                    };

                    Configuration configuration = getResources().getConfiguration();
                    this.popupMenu.showWithBackground(view, AGActionBarActivity.deviceSizeClass, configuration.orientation, R.color.color_white_true);
                } catch (Exception e) {
                    Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                    AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
                }
            }
        }
    }

    /**
     * Flattens a view tree depth first. A plain view gives a list of itself. A group gives, for
     * each child, the group followed by that child's list, and an empty group gives an empty list.
     * For a group G with leaf children A and B the result is G, A, G, B.
     */
    public final ArrayList<View> collectChildViews(View startView) {
        if (!(startView instanceof ViewGroup)) {
            ArrayList<View> list = new ArrayList<>();
            list.add(startView);
            return list;
        }

        ArrayList<View> result = new ArrayList<>();
        ViewGroup viewGroup = (ViewGroup) startView;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            ArrayList<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(startView);
            viewArrayList.addAll(collectChildViews(child));
            result.addAll(viewArrayList);
        }
        return result;
    }

    /**
     * Static wrappers let the anonymous menu listener reach the private capture methods.
     */
    public static void launchCameraStatic(CustomHolderMessagesActivity customHolderMessagesActivity) {
        customHolderMessagesActivity.launchCameraCapture();
    }

    public static void launchVideoStatic(CustomHolderMessagesActivity customHolderMessagesActivity) {
        customHolderMessagesActivity.launchVideoCapture();
    }

    /**
     * Names the capture with a UUID plus the current milliseconds, publishes the name in
     * lastGeneratedRandomString, and passes it to VideoWithSurfaceVwActivity as
     * justGeneratedRandomString.
     */
    private void launchVideoCapture() {
        final String justGeneratedRandomString = UUID.randomUUID().toString() + System.currentTimeMillis();
        lastGeneratedRandomString = justGeneratedRandomString;

        Intent intent = new Intent(this, VideoWithSurfaceVwActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("justGeneratedRandomString", justGeneratedRandomString);
        intent.putExtras(bundle);

        try {
            videoCaptureLauncher.launch(intent);
        } catch (Exception e) {
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
        }
    }

    private void launchCameraCapture() {
        // The photo is written to ChatUtils.chatDir/<name>-original.jpg. deleteMediaFiles removes that same
        // name.
        final String justGeneratedRandomString = UUID.randomUUID().toString() + System.currentTimeMillis();
        lastGeneratedRandomString = justGeneratedRandomString;

        File photoFile = new File(ChatUtils.chatDir + File.separator + justGeneratedRandomString + "-original.jpg");
        // The authority is the package name plus .fileprovider and must match a FileProvider
        // declared by the app. The camera app writes the photo to this URI, and cameraLauncher
        // reports back.
        Uri photoUri = FileProvider.getUriForFile(chatActivity, AGApplication.instance.getPackageName() + ".fileprovider", photoFile);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        try {
            cameraLauncher.launch(cameraIntent);
        } catch (Exception e) {
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
        }
    }

    /**
     * Writes a copy of bitmap as fileNameNoExt.jpg in ChatUtils.chatDir, scaled so the longer side
     * is 1000 pixels, at JPEG quality 75. Landscape 4000 x 3000 gives ratio 0.75 and 1000 x 750;
     * portrait 3000 x 4000 gives ratio 1.333 and 750 x 1000; a square takes the else branch and
     * becomes 1000 x 1000. Smaller images are enlarged to the same size, and a zero width gives
     * ratio 1.
     */
    public static void saveScaledBitmap(CustomHolderMessagesActivity customHolderMessagesActivity, Bitmap bitmap, String fileNameNoExt) throws Exception {
        Objects.requireNonNull(customHolderMessagesActivity);
        Bitmap bitmap1 = null;
        FileOutputStream out = null;
        try {
            // Сделать версию картинки для показа на экране
            String dir = ChatUtils.chatDir;
            BitmapDecoder.createDir(dir);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int height2 = 1000;
            int width2 = 1000;
            int height3 = 200;
            int width3 = 200;

            float ratio = (width == 0) ? 1 : (float)height / (float)width;

            if (height > width) {
                width2 = (int) (height2 / ratio);
                width3 = (int) (height3 / ratio);
            } else {
                height2 = (int) (width2 * ratio);
                height3 = (int) (width3 * ratio);
            }
            bitmap1 = Bitmap.createScaledBitmap( bitmap, width2, height2, true );
            // Запись файла
            File mypath = new File(dir, fileNameNoExt+".jpg");

            out = new FileOutputStream(mypath);

            bitmap1.compress(Bitmap.CompressFormat.JPEG, 75, out);

            out.flush();
            out.close();
        } finally {
            bitmap.recycle();
            if (bitmap1 != null) {
                bitmap1.recycle();
            }
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Uploads run on one worker thread created on first use, so queued sends run one at a time in
     * submission order. After onDestroy shuts the executor down, submit throws and the error is
     * only logged.
     */
    public final void sendMessages(List<ChatMessage> messages) {
        try {
            if (executorService == null) {
                executorService = Executors.newFixedThreadPool(1);
            }
            executorService.submit(new HttpUtility.ChatSendTask(messages));
        } catch (Exception e) {
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
        }
    }

    /**
     * Starts a voice file. reset returns the shared player to its idle state whatever it did
     * before, which setDataSource requires, and prepare runs synchronously on the calling thread.
     * Only after start succeeds is playbackState set and the stop icon shown: white for the user's
     * own messages, black for others.
     */
    public final void playAudio(String voiceUrl, ImageView playIcon, String senderId) {
        try {
            Uri audioUri = Uri.parse(voiceUrl);
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(chatActivity, audioUri);
            mediaPlayer.prepare();
            mediaPlayer.start();

            playbackState.set(new PlaybackState(voiceUrl, playIcon, senderId));

            if (senderId.equals(chatUser.roomId)) {
                playIcon.setImageResource(com.stfalcon.chatkit.R.drawable.chat_stop_white);
            } else {
                playIcon.setImageResource(com.stfalcon.chatkit.R.drawable.chat_stop_black);
            }

            // When the file ends, setPlayIcon turns the icon back to play and playbackState back
            // to idle.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    String justGeneratedRandomString = lastGeneratedRandomString;
                    setPlayIcon(playIcon, senderId);
                }
            });
        } catch (Exception e) {
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
            setPlayIcon(playIcon, senderId);
            mediaPlayer.stop();
        }
    }

    /**
     * Shows the play icon again and marks playback idle. With a null icon or sender it changes
     * nothing, not even the state.
     */
    public final void setPlayIcon(ImageView playIcon, String senderId) {
        if (playIcon != null && senderId != null) {
            playbackState.set(new PlaybackState(null, null, null));
            if (senderId.equals(chatUser.roomId)) {
                playIcon.setImageResource(com.stfalcon.chatkit.R.drawable.chat_play_white);
            } else {
                playIcon.setImageResource(com.stfalcon.chatkit.R.drawable.chat_play_black);
            }
        }
    }

    /**
     * A self-rescheduling poll loop that runs on its own HandlerThread. Each run checks whether it
     * may fetch, fetches, lets ChatSyncTask store the response, posts UI updates, and then posts
     * itself again 4000 ms later.
     */
    public final class MessagesPoller implements Runnable {
        public Handler handler;
        public HandlerThread pollThread;
        /**
         * Request body: language is set once, while from is refreshed before every request with
         * the last fetch date kept in preferences.
         */
        public final HashMap requestParams;
        /**
         * 0 until the first fetch, then the time of the last attempt; it limits fetches to one per
         * 10000 ms.
         */
        public long lastFetchTime;

        /**
         * Counts consecutive fetches that brought nothing; see the reset of
         * FirebaseService.lastPushTime below.
         */
        public int failedPollCount = 0;
        public final CustomHolderMessagesActivity outer = CustomHolderMessagesActivity.this;

        public MessagesPoller(Handler handler, HandlerThread pollThread) {
            this.handler = handler;
            this.pollThread = pollThread;
            this.requestParams = new HashMap();
            this.lastFetchTime = 0;
            this.requestParams.put("language", AppPreferences.instance.getCurrentLanguage());
            this.requestParams.put("from", AppPreferences.instance.getChatLastDateGetMessages());
        }

        @Override
        public void run() {
            // A poller quits its thread once the activity is stopped, or once a later
            // startMessagePolling has stored a newer name in AppData, so older pollers end on
            // their next run.
            if (!isStopped && pollThread.getName().contains(AppData.getInstance().getLastChatName())) {
                try {
                    // Fetches only with network, at least 10000 ms after the last fetch, and
                    // either for the first time or while a push has marked lastPushTime. With a
                    // fetch at T and a push after it, runs about 4000 ms apart skip at T+4000 and
                    // T+8000 and fetch at T+12000.
                    if (NetworkUtils.isNetworkAvailable()
                            && (FirebaseService.lastPushTime > 0 || this.lastFetchTime == 0)
                            && (this.lastFetchTime == 0 || (System.currentTimeMillis() - this.lastFetchTime) > 10000)
                            && !isStopped) {
                        // The push time seen before the request. It is compared afterwards, so a
                        // push that arrives during the fetch is not cleared.
                        long wakeUpTime = FirebaseService.lastPushTime;
                        String token = AppPreferences.instance.getTokenForChat();
                        // The chat token falls back to the hotel token.
                        if (token == null) {
                            token = HotelInfoPreferences.getToken();
                        }

                        HttpRequestHelper.setToken(token);

                        requestParams.put("from", AppPreferences.instance.getChatLastDateGetMessages());
                        ResponseData responseData = HttpRequestHelper.sendPostRequest("https://chat-server.example/rest/chat/getMessages", requestParams);
                        if (responseData != null) {
                            Map<String, Object> body = responseData.getBody();
                            if (body != null) {
                                ChatMessagesBaseActivity chatActivity = CustomHolderMessagesActivity.this;
                                // The newest stored date is read before processChatResponse stores
                                // the response, so the query below returns the other users'
                                // messages that are newer than what was stored before this fetch.
                                long latestDate = chatActivity.chatDb.getLatestDateInMessagesByRoomId(chatActivity.roomId3);

                                AtomicBoolean hasNewMessages = new AtomicBoolean(false);
                                AtomicBoolean hasChangedQuizzes = new AtomicBoolean(false);
                                AtomicBoolean pullToRefreshNeeded = new AtomicBoolean(false);

                                HttpUtility.ChatSyncTask.processChatResponse(body, hasNewMessages, hasChangedQuizzes, pullToRefreshNeeded);

                                // The list is touched only while the newest page is shown. A
                                // pull-to-refresh signal reloads through FilterTagsTask; otherwise
                                // the other users' new messages are added through NewMessagesTask
                                // on the UI thread.
                                if (hasNewMessages.get() || pullToRefreshNeeded.get()) {
                                    if (pageCounter.get() == 0) {
                                        if (pullToRefreshNeeded.get()) {
                                            contextActivity.runOnUiThread(new FilterTagsTask(this, 6));
                                        } else {
                                            ChatMessagesBaseActivity chatActivity2 = CustomHolderMessagesActivity.this;
                                            final ArrayList<Message> chatMessages = chatActivity2.chatDb.getNotMyMessagesByRoomId(roomId3, latestDate, chatUser.roomId);

                                            if (!chatMessages.isEmpty()) {
                                                contextActivity.runOnUiThread(new NewMessagesTask(this, chatMessages, 3));
                                            }
                                        }
                                    }
                                }

                                // A fetch with no changes increments failedPollCount. On the
                                // fourth such fetch in a row, if no newer push has come,
                                // lastPushTime is reset to 0 and fetching pauses until the next
                                // push. A fetch with changes resets the count and clears the push
                                // mark it answered.
                                if (hasNewMessages.get() == false
                                        && hasChangedQuizzes.get() == false
                                        && pullToRefreshNeeded.get() == false) {
                                    failedPollCount++;
                                    if (failedPollCount > 3 && FirebaseService.lastPushTime == wakeUpTime) {
                                        // Сбрасываем флаг, так как повторные попытки не дали результата
                                        FirebaseService.lastPushTime = 0;
                                        failedPollCount = 0;
                                    }
                                } else {
                                    failedPollCount = 0;
                                    if (FirebaseService.lastPushTime == wakeUpTime) {
                                        FirebaseService.lastPushTime = 0;
                                    }
                                }

                                // Changed quizzes refresh the UI through DispatchTask in type 2
                                // and 4 rooms.
                                if (hasChangedQuizzes.get()) {
                                    if (chatRoom.type == 2 ||
                                            chatRoom.type == 4) {
                                        contextActivity.runOnUiThread(new DispatchTask(this, 7));
                                    }
                                }
                            }
                        }
                        // Set after every attempt, even when there is no response, so the 10000 ms
                        // gap always counts from the last request.
                        this.lastFetchTime = System.currentTimeMillis();
                    }
                    // Reposted whether or not a fetch happened, so the checks above rerun every
                    // 4000 ms.
                    this.handler.postDelayed(this, 4000);
                } catch (Exception e) {
                    Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                }
            } else {
                pollThread.quit();
            }
        }
    }

    /**
     * Hides the bubble's spinner, then either opens a VIDEO in SlideShowChatActivity or toggles an
     * AUDIO file the same way a voice click does, using the play_button child of the given view.
     * For other kinds it only hides the spinner.
     */
    public static void onDownloadFinished(CustomHolderMessagesActivity activity, ProgressBar spinner, String kind,
            Activity context, String fileUrl, View view, String messageId) {
        Objects.requireNonNull(activity);
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
        if (kind.equals("VIDEO")) {
            Intent intent = new Intent(context, SlideShowChatActivity.class);
            intent.putExtra("videoUrl", fileUrl);
            activity.startActivity(intent);
        } else if (kind.equals("AUDIO")) {
            try {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
                    View childView = viewGroup.getChildAt(i);
                    if (childView.toString().contains("play_button")) {
                        ImageView playIcon = (ImageView) childView;
                        String senderId = activity.chatDb.getSenderIdByMessageId(messageId);
                        if (activity.playbackState.get().audioUrl != null
                                && fileUrl.equals(activity.playbackState.get().audioUrl)) {
                            activity.setPlayIcon(playIcon, senderId);
                            activity.mediaPlayer.stop();
                            return;
                        }
                        activity.playAudio(fileUrl, playIcon, senderId);
                        return;
                    }
                }
            } catch (Exception e) {
                Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                AGActionBarActivity.showToast(activity.getString(R.string.something_went_wrong));
            }
        }
    }

    /**
     * Hides the full-screen spinner layout when the activity has one.
     */
    public static void hideSpinner(CustomHolderMessagesActivity customHolderMessagesActivity) {
        if (customHolderMessagesActivity.spinnerLayout != null) {
            customHolderMessagesActivity.spinnerLayout.setVisibility(View.GONE);
            customHolderMessagesActivity.spinnerLayout.invalidate();
        }
    }
    /**
     * Deletes the two files a capture name may leave in ChatUtils.chatDir: the bare name and
     * name-original.jpg, which is the path launchCameraCapture gives the camera. Failures are
     * ignored.
     */
    public static void deleteMediaFiles(CustomHolderMessagesActivity customHolderMessagesActivity, String fileNameNoExt) {
        Objects.requireNonNull(customHolderMessagesActivity);
        String dir = ChatUtils.chatDir;
        BitmapDecoder.createDir(dir);
        try {
            File mypath = new File(dir, fileNameNoExt);
            mypath.delete();
        } catch (Exception e) {}
        try {
            String fileName = fileNameNoExt + "-original.jpg";
            File mypath = new File(ChatUtils.chatDir, fileName);
            mypath.delete();
        } catch (Exception e) {}
    }

    /**
     * Builds a row for a stored image message, with the User built as in onSubmit, and adds it at
     * the top of the list, scrolling to it.
     */
    public static void addImageMessage(CustomHolderMessagesActivity activity, ChatMessage chatMessage) {
        Objects.requireNonNull(activity);
        User user = new User(chatMessage.senderId, "", "currently_not_used", true);
        Message message = new Message(chatMessage.id, user, null);

        // The image is shown from ChatUtils.chatDir plus the stored content name.
        message.setImage( new Message.Image( ChatUtils.chatDir + File.separator + chatMessage.content ));

        activity.messagesAdapter.addToStart(message, true);
    }

    /**
     * Adds a VIDEO row for the content name in ChatUtils.chatDir. For messages built by
     * createChatMessage, duration holds the file size in KiB rather than seconds.
     */
    public final void addVideoMessage(ChatMessage chatMessage) {
        User user = new User(chatMessage.senderId, "", "currently_not_used", true);
        Message message = new Message(chatMessage.id, user, null);
        message.setVideo( new Message.Video( ChatUtils.chatDir + File.separator + chatMessage.content, chatMessage.duration ));
        messagesAdapter.addToStart( message, true);
    }

    /**
     * Decides whether this user may post here, with toasts when showNotification is set. The
     * checks run in order, and the first failing one decides: a type 2 room with fewer than 2
     * active or invited members while the user is active; an inactive room; an inactive user; a
     * two-person type 2 room with a rejected or still invited partner; and a type 3 room without
     * the matching login.
     */
    public final boolean canSendInRoom(boolean showNotification) {
        boolean isActive = chatDb.isUserActiveInRoom(this.chatRoom.id, this.chatUser.roomId);
        if ((chatDb.getActiveAndInvitedMembersNbr(roomId3) < 2
                && this.chatRoom.type == 2
                && isActive)) {
            if (showNotification) {
                app.prefs.PreferenceWriteHelper.showToast(this, R.string.chat_you_are_only_active);
            }
            return false;
        }
        if (chatDb.isRoomInactive(this.chatRoom.id)) {
            if (showNotification) {
                app.prefs.PreferenceWriteHelper.showToast(this, R.string.chat_is_deactivated_2);
            }
            return false;
        }
        if (!isActive) {
            if (showNotification) {
                app.prefs.PreferenceWriteHelper.showToast(this, R.string.chat_you_inactive);
            }
            return false;
        }
        // In a two-person type 2 room, the first user other than this one decides. Status 3
        // refuses, any status other than 2 allows, and 2 allows only with ignoreStatusInvited. For
        // example, a partner with status 2 in a room opened normally gives the still-invited
        // toast.
        if (this.chatRoom.type == 2) {
            List<ChatRoomUser2> roomUsers = chatDb.getAllChatUsersInChatRoom(this.chatRoom.id);
            if (roomUsers.size() == 2) {
                Iterator<ChatRoomUser2> it = roomUsers.iterator();
                while (it.hasNext()) {
                    ChatRoomUser user = it.next();
                    if (!user.getUserId().equals(this.chatUser.roomId)) {
                        if (user.getStatus() == 3) {
                            if (showNotification) {
                                app.prefs.PreferenceWriteHelper.showToast(this, R.string.chat_user_rejected_your_invitation);
                            }
                            return false;
                        }
                        if (user.getStatus() != 2 || ignoreStatusInvited) {
                            return true;
                        }
                        if (showNotification) {
                            app.prefs.PreferenceWriteHelper.showToast(this, R.string.chat_user_still_invited);
                        }
                        return false;
                    }
                }
            }
        }
        // Type 3 rooms need chatUser.lastMessageText to equal the room's hotelId, the same rule
        // onStart uses to hide the input.
        if (this.chatRoom.type == 3) {
            if (chatUser != null) {
                String dispatchedServiceId = chatUser.lastMessageText;
                if (dispatchedServiceId == null || !dispatchedServiceId.equals(chatRoom.hotelId)) {
                    if (showNotification) {
                        app.prefs.PreferenceWriteHelper.showToast(this, R.string.chat_please_login);
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens the recorder overlay once; a non-null recorderCardView means it is already open. The
     * overlay is added to the window's decor view over a visible shadow layout. One prefix, a UUID
     * plus the current milliseconds, names the audio file and the save thread and is handed to
     * AudioSaveOrScrollTask.
     */
    public final void showVoiceRecorder() {
        if (recorderCardView != null) {
            return;
        }

        if (shadowLayout != null) {
            shadowLayout.setVisibility(View.VISIBLE);
            shadowLayout.invalidate();
        }

        View rootView = getWindow().getDecorView();
        if (!(rootView instanceof ViewGroup)) {
            return;
        }

        final ViewGroup container = (ViewGroup) rootView;
        final String filePrefix = UUID.randomUUID() + String.valueOf(System.currentTimeMillis());

        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.sound_recorder_layout, null);

            if (layout == null) {
                return;
            }

            recorderCardView = layout.findViewById(R.id.recorderCardView);

            if (recorderCardView != null) {
                layout.bringToFront();
                container.addView(layout);

                ViewGroup.MarginLayoutParams layoutParams;
                // The card is centred with the layout params type of the root: RelativeLayout
                // rules or FrameLayout gravity.
                if (rootView instanceof RelativeLayout) {
                    layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    );
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_IN_PARENT);
                    recorderCardView.setLayoutParams(layoutParams);
                } else {
                    layoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
                    recorderCardView.setLayoutParams(layoutParams);
                }

                ImageView deleteIcon = layout.findViewById(R.id.closeSoundRecorder);
                ImageView startIcon = layout.findViewById(R.id.recordStartImage);
                ImageView stopIcon = layout.findViewById(R.id.recordStopImage);
                recordChronometer = layout.findViewById(R.id.recordProgress);
                recordIndicator = layout.findViewById(R.id.recordIndicator);
                // The indicator is enabled only while recording, between onStarted and the end
                // callbacks.
                recordIndicator.setEnabled(false);

                deleteIcon.setImageResource(R.drawable.ic_cancel_white);
                startIcon.setImageResource(R.drawable.ic_record_start);
                stopIcon.setImageResource(R.drawable.ic_record_stop);

                // The listener is set before init, so every recorder callback finds it in place.
                soundRecorder = new ControlState(this, startIcon, stopIcon, null);
                soundRecorder.listener = new ControlState.RecorderListener() {
                    // Cancelling hides the shadow and the card, stops and resets the chronometer,
                    // and clears recorderCardView so the overlay can be opened again.
                    @Override
                    public void onCancelled() {
                        try {
                            if (shadowLayout != null) {
                                shadowLayout.setVisibility(View.GONE);
                                shadowLayout.invalidate();
                            }
                            recordChronometer.stop();
                            recordIndicator.setEnabled(false);
                            if (recorderCardView != null) {
                                recorderCardView.setVisibility(View.GONE);
                            }
                            recordChronometer.setText("00:00");
                            recorderCardView = null;
                        } catch (Exception e) {
                            if (recorderCardView != null) {
                                recorderCardView = null;
                            }
                            runOnUiThread(new app.peer.PeerDisposeTask(this, 7));
                            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                        }
                    }

                    @Override
                    public void onFinished() {
                        try {
                            if (shadowLayout != null) {
                                shadowLayout.setVisibility(View.GONE);
                                shadowLayout.invalidate();
                            }
                            recordChronometer.stop();
                            recordIndicator.setEnabled(false);
                            if (recorderCardView != null) {
                                recorderCardView.setVisibility(View.GONE);
                            }
                            recordChronometer.setText("00:00");

                            String path = soundRecorder.filePath;
                            if (path != null) {
                                File audioFile = new File(path);
                                // Recordings over 10485760 bytes (10 MiB) are deleted with a size
                                // toast: a 12582912-byte file gives 12582912 / 1048576 = 12, and
                                // the text is formatted with 12 and 10. A null path gives the
                                // not-found toast.
                                if (audioFile.length() > 10485760L) {
                                    int audioFileSize = (int) (audioFile.length() / 1048576.0F);
                                    String message = getResources().getString(R.string.chat_file_too_large);
                                    message = String.format(message, "" + audioFileSize, "10");
                                    AGActionBarActivity.showToast(message);
                                    try {
                                        audioFile.delete();
                                    } catch (Exception ignored) {
                                    }
                                } else {
                                    // Duration is the number of whole seconds since the
                                    // chronometer base set in onStarted, so 7500 ms gives 7. The
                                    // file is stored through AudioSaveOrScrollTask on a new
                                    // HandlerThread named by the prefix.
                                    int duration = (int) ((SystemClock.elapsedRealtime() - recordChronometer.getBase()) / 1000);
                                    HandlerThread handlerThread = new HandlerThread(filePrefix);
                                    handlerThread.start();
                                    new Handler(handlerThread.getLooper()).post(
                                            new AudioSaveOrScrollTask(CustomHolderMessagesActivity.this, filePrefix, duration, handlerThread)
                                    );
                                }
                            } else {
                                AGActionBarActivity.showToast(getResources().getString(R.string.object_not_found));
                            }
                            // Cleared after success or failure so the overlay can open again.
                            recorderCardView = null;
                        } catch (Exception e) {
                            if (recorderCardView != null) {
                                recorderCardView = null;
                            }
                            runOnUiThread(() -> AGActionBarActivity.showToast(getString(R.string.something_went_wrong)));
                            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                        }
                    }

                    @Override
                    public void onStarted() {
                        try {
                            String dir = ChatUtils.chatDir;
                            BitmapDecoder.createDir(dir);
                            String fileName = filePrefix + ".mp4";
                            String fullPath = dir + File.separator + fileName;
                            // The recorder writes to ChatUtils.chatDir/<prefix>.mp4, and onFinished reads
                            // this path back.
                            soundRecorder.filePath = fullPath;
                            // The base set here is the start time that onFinished subtracts to get
                            // the duration.
                            recordChronometer.setBase(SystemClock.elapsedRealtime());
                            recordChronometer.start();
                            recordIndicator.setEnabled(true);
                        } catch (Exception e) {
                            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                        }
                    }
                };

                soundRecorder.init();

                deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (soundRecorder != null) {
                            soundRecorder.release(true);
                        }
                    }
                });
            }

            recorderCardView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
            if (shadowLayout != null) {
                shadowLayout.setVisibility(View.GONE);
                shadowLayout.invalidate();
            }
        }
    }

    /**
     * Content URIs ask the content resolver. Other URIs take the lower-cased extension from the
     * URI text, so a path ending in clip.MP4 looks up mp4 and gives video/mp4. The result is null
     * when no type is known.
     */
    public final String getMimeType(Uri uri) {
        String type;
        if ("content".equals(uri.getScheme())) {
            type = AGApplication.instance.getContentResolver().getType(uri);
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return type;
    }

    /**
     * Builds and stores a media message named by filePrefix: the id is the prefix and the content
     * is the file name, so abc plus .mp4 gives abc.mp4. AUDIO keeps the given duration in seconds;
     * VIDEO stores the file size in KiB there instead, so a 2097152-byte file gives 2048. The
     * insert throws on failure, and callers catch that.
     */
    public final ChatMessage createChatMessage(String filePrefix, String kind, String extension, int duration) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.id = filePrefix;
        chatMessage.roomId = roomId3;
        chatMessage.senderId = this.chatUser.roomId;
        chatMessage.content = filePrefix + extension;
        chatMessage.type = kind;
        chatMessage.createdAt = System.currentTimeMillis();
        chatMessage.updatedAt = chatMessage.createdAt;
        if (kind.equals("AUDIO")) {
            chatMessage.duration = duration;
        } else if (kind.equals("VIDEO")) {
            chatMessage.duration = (int) (new File(ChatUtils.chatDir + File.separator + filePrefix + extension).length() / 1024.0f );
        }
        chatMessage.hotelId = chatRoom.hotelId;
        chatMessage.removed = "false";
        chatMessage.sent = "false";

        chatDb.insertMessageOrThrow(chatMessage);

        return chatMessage;
    }

    /**
     * Finds the view that holds the spinner, shows the spinner, and runs a ChatMediaDownloadTask
     * on a new HandlerThread. A bubble view whose parent is bubble2 uses the grandparent, and a
     * bubble2 view uses its parent; the first test excludes bubble2 because that name also
     * contains bubble. With no container, requireNonNull throws, the outer catch logs it, and
     * nothing is downloaded.
     */
    public static void downloadMedia(CustomHolderMessagesActivity chatActivity, View view, String fileNameWithExt, String originalFileUrl, String mimeType, String url2, String userId) {
        Objects.requireNonNull(chatActivity);
        RelativeLayout parentView = null;
        try {
            try {
                if (view.toString().contains("bubble") && !view.toString().contains("bubble2")) {
                    if (view.getParent().toString().contains("bubble2")) {
                        parentView = (RelativeLayout) view.getParent().getParent();
                    }
                } else {
                    if (view.toString().contains("bubble2")) {
                        parentView = (RelativeLayout) view.getParent();
                    }
                }
            } catch (Exception e) {}
            ProgressBar spinner = Objects.requireNonNull(parentView).findViewById(com.stfalcon.chatkit.R.id.spinner);
            if (spinner != null) {
                spinner.setVisibility(View.VISIBLE);
            }

            String rndStr = AppData.getInstance().getRandomString();
            HandlerThread handlerThread = new HandlerThread(rndStr + "_downloadFile");
            handlerThread.start();
            // Each download gets its own HandlerThread, whose looper runs the task. The activity
            // is passed both as itself and as the context.
            ChatMediaDownloadTask runnable = new ChatMediaDownloadTask(chatActivity, fileNameWithExt, originalFileUrl, mimeType, url2, chatActivity, spinner, userId, view, handlerThread);
            new Handler( handlerThread.getLooper() ).post( runnable );
        } catch (Error | Exception e) {
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
        }
    }

    /**
     * Starts a fresh poller; nothing starts without chatUser. The new name is stored in AppData
     * before the thread starts, so an older poller sees a mismatch on its next run and quits.
     */
    public final void startMessagePolling() {
        if (this.chatUser == null) {
            return;
        }

        isStopped = false;

        String threadName = AppData.getInstance().getRandomString();
        AppData.getInstance().setLastChatName(threadName);

        HandlerThread handlerThread = new HandlerThread(threadName + "_getMessagesFromServer");
        handlerThread.start();
        Handler pollHandler = new Handler(handlerThread.getLooper());
        pollHandler.post(new MessagesPoller(pollHandler, handlerThread));
    }

    /**
     * chat_gps carries the text to show: either a whole GPS: message from a bubble or an empty
     * string from menu item 13.
     */
    public final void openMap(String gps) {
        Intent intent = new Intent(this, MapActivity.class);
        Bundle b = new Bundle();
        b.putString("chat_gps", gps);
        intent.putExtras(b);
        startActivity(intent);
    }
    /**
     * Checks the partner's state in two-person rooms and the working hours in type 4 rooms,
     * returning false only in the first case. Each refusal shows its own toast.
     */
    public final boolean isMessageAllowed() {
        int activeAndInvitedCount = chatDb.getAllMembersNbr(this.chatRoom.id);
        boolean allowed = true;
        // Only a type 2 room with exactly 2 members is checked. chatDb reports the pair's state as
        // one string, and every known failing state maps to a toast. A status not listed here, or
        // PERSON_STATUS_INVITED with ignoreStatusInvited set, leaves the message allowed.
        if (activeAndInvitedCount == 2 && this.chatRoom.type == 2) {
            List<ChatRoomUser2> chatUsers = chatDb.getAllChatUsersInChatRoom(this.chatRoom.id);
            if (chatUsers.size() == 2) {
                for (ChatRoomUser2 user : chatUsers) {
                    if (!user.getUserId().equals(this.chatUser.roomId)) {
                        String status = chatDb.getStateOfTwoPeopleChatRoom(this.chatRoom, this.chatUser.roomId, user.getUserId());
                        Objects.requireNonNull(status);
                        String errMsg = null;
                        switch (status) {
                            case "notOk":
                                errMsg = getResources().getString(R.string.something_went_wrong);
                                break;
                            case "ME_STATUS_INACTIVE":
                                errMsg = getResources().getString(R.string.chat_you_inactive);
                                break;
                            case "ME_STATUS_DEACTIVATED_BY_ADMIN":
                                errMsg = getResources().getString(R.string.chat_you_deactivated_by_admin);
                                break;
                            case "PERSON_STATUS_INACTIVE":
                                errMsg = getResources().getString(R.string.chat_user_inactive);
                                break;
                            case "PERSON_STATUS_DEACTIVATED_BY_ADMIN":
                                errMsg = getResources().getString(R.string.chat_user_was_deactivated);
                                break;
                            case "PERSON_STATUS_REJECTED":
                                errMsg = getResources().getString(R.string.chat_user_rejected_your_invitation);
                                break;
                            case "PERSON_STATUS_INVITED":
                                if (!ignoreStatusInvited) {
                                    errMsg = getResources().getString(R.string.chat_user_still_invited);
                                }
                                break;
                        }

                        if (errMsg != null) {
                            AGActionBarActivity.showToast(errMsg);
                            allowed = false;
                        }
                    }
                }
            }
            return allowed;
        } else if (this.chatRoom.type == 4) {
            if (chatUser.lastMessageText == null) {
                try {
                    Map<String, WorkingMode> workingMap = AppData.getInstance().getMapOfWorkingHoursOfHotel();
                    if (workingMap != null) {
                        WorkingMode curWorkingMode = workingMap.get(this.chatRoom.hotelId);
                        if (curWorkingMode != null) {
                            if (curWorkingMode.getDaysSchedule() != null &&
                                    !curWorkingMode.isAlways() && curWorkingMode.getOutOfWorkInfoStr() != null) {
                                boolean canShowInfoFlag = false;
                                ZonedDateTime now = ZonedDateTime.now( ZoneOffset.UTC );
                                // Schedule keys run from Sunday 1 to Saturday 7. getDayOfWeek
                                // gives Monday 1 to Sunday 7; adding 1 gives Monday 2 and Sunday
                                // 8, and 8 wraps to 1.
                                int ourDay = now.getDayOfWeek().getValue() + 1;
                                if (ourDay == 8) {
                                    ourDay = 1;
                                }
                                if (curWorkingMode.getDaysSchedule().get(ourDay) != null) {
                                    // The UTC time of day becomes milliseconds since midnight at
                                    // minute precision: 14:30 gives (14 * 3600 + 30 * 60) * 1000 =
                                    // 52200000. This is compared with the day's from and to
                                    // values, and any time outside them shows the out-of-work
                                    // text.
                                    int hourOfDay = now.getHour();
                                    int minuteOfHour = now.getMinute();
                                    long currentServerTime = ((long) hourOfDay * 3600) + ((long) minuteOfHour * 60);
                                    long date = currentServerTime * 1000;

                                    WorkingPeriod p = curWorkingMode.getDaysSchedule().get(ourDay);
                                    if (p != null) {
                                        if (date < p.getFrom() ||
                                                date > p.getTo()
                                        ) {
                                            canShowInfoFlag = true;
                                        }
                                    }
                                }

                                if (canShowInfoFlag) {
                                    String infoStr = curWorkingMode.getOutOfWorkInfoStr();
                                    infoTextView.setText(infoStr);
                                    infoLayout.setVisibility(View.VISIBLE);
                                    ImageView lock = findViewById(R.id.lock_IV);
                                    if (lock != null) {
                                        lock.setVisibility(View.GONE);
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // On failure the info panel is hidden, and the method goes on to return
                    // allowed.
                    Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                    infoLayout.setVisibility(View.GONE);
                }
            }
        }

        return allowed;
    }

    /**
     * Shows the room's lock state and starts polling when the user may read. Status -1 changes
     * nothing, and status 0 in an active room polls and hides the info panel. Otherwise the screen
     * counts as stopped: status 2 still polls, and any other status shows the removed or
     * deactivated text with the lock icon.
     */
    public final void updateRoomStatus(boolean runPoller) {
        boolean isRoomActive = chatDb.isRoomActive(chatRoom.id);
        int chatUserStatus = chatDb.getRoomUserStatus(chatRoom.id, chatUser.roomId);

        if (chatUserStatus == -1) {
            return;
        }

        if (isRoomActive && chatUserStatus == 0) {
            if (runPoller) {
                startMessagePolling();
            }
            if (infoLayout.getVisibility() == View.VISIBLE) {
                infoLayout.setVisibility(View.GONE);
                infoLayout.invalidate();
            }
        } else {
            isStopped = true;
            isChatVisible = false;
            if (chatUserStatus != 2) {
                try {
                    String mess1 = getResources().getString(R.string.chat_you_removed_from_room);
                    String mess2 = getResources().getString(R.string.chat_is_deactivated_2);

                    // The text works as follows: an inactive room with status 0 gives the
                    // deactivated text, an active room with any other status gives the removed
                    // text, and both together give the removed text followed by the deactivated
                    // one.
                    String total = "";
                    if (!isRoomActive) {
                        total = mess2;
                    }
                    if (chatUserStatus != 0) {
                        total = mess1;
                    }
                    if (chatUserStatus != 0 && !isRoomActive) {
                        total = total + " " + mess2;
                    }
                    infoTextView.setText(total);
                    infoLayout.setVisibility(View.VISIBLE);
                    ImageView lock = findViewById(R.id.lock_IV);
                    if (lock != null) {
                        lock.setVisibility(View.VISIBLE);
                    }
                    return;
                } catch (Exception e) {
                    Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
                }
            } else {
                // startMessagePolling clears isStopped again, so an invited user keeps receiving
                // messages while isChatVisible stays false.
                if (runPoller) {
                    startMessagePolling();
                }
            }

            // Reached for status 2, or when building the text failed.
            infoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the edit panel and its shadow. The View parameter fits an android:onClick handler,
     * and onBackPressed passes null.
     */
    public void cancel(View view) {
        RelativeLayout shadowLayout2 = findViewById(R.id.shadowRL2);
        if (shadowLayout2 != null) {
            shadowLayout2.setVisibility(View.GONE);
            shadowLayout2.invalidate();
        }
        editPanel.setVisibility(View.GONE);
    }

    /**
     * Frees the player and the recorder and shuts the send executor down; shutdown lets uploads
     * that are already queued finish.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (soundRecorder != null) {
            soundRecorder.release(true);
            soundRecorder = null;
        }
        if (executorService != null) {
            executorService.shutdown();
        }
    }

    /**
     * Turns a capture name into a VIDEO message for name.mp4 in ChatUtils.chatDir. It adds the row
     * through ArgSwitchRunnable on the UI thread while the newest page is shown, and it queues the
     * upload when the network is up.
     */
    public final void recordVideoSent(final String justGeneratedRandomString) {
        try {
            ChatMessage chatMessage = createChatMessage(justGeneratedRandomString, "VIDEO", ".mp4", 0);
            if (pageCounter.get() == 0) {
                runOnUiThread(new ArgSwitchRunnable(this, chatMessage, 3));
            }
            if (NetworkUtils.isNetworkAvailable()) {
                List<ChatMessage> messagesToSend = new ArrayList<ChatMessage>();
                messagesToSend.add(chatMessage);
                sendMessages(messagesToSend);
            }
        } catch (Exception e) {
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", e);
            AGActionBarActivity.showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    /** A request of the room whose failure shows the error toast (UiActionTask 6, TaskRunnable 7). */
    public static final class RequestCallback {
        public final CustomHolderMessagesActivity outer;

        public RequestCallback(CustomHolderMessagesActivity outer) {
            this.outer = outer;
        }
    }
}
