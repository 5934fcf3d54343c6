/*
 * Shows a paged, read-only history of the chat messages sent by one user, chosen by the "userId"
 * extra, in a single-column RecyclerView. loadMessages queries ChatDB in pages of 100, records the
 * first and last timestamps of the page, adds synthetic "prev"/"next" marker rows and swaps in a
 * fresh MessagesAdapter. Taps reach MessageViewHolder.onClick, which either pages through
 * loadMessages or, for media, opens a video screen, plays or stops audio through the shared
 * MediaPlayer, shows an image in a full-screen overlay, or offers a download dialog when the local
 * file is absent. onCreate must run first, since it sets the static chatDb, the playback state and
 * the views that everything else reads; onStart then loads the first page.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.LazySodiumAndroid;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.stfalcon.chatkit.sample.common.data.model.User;
import com.stfalcon.chatkit.sample.utils.FormatUtils;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.adapters.hotels.TouchImageView;

import dialogs.DialogFactory;
import logging.Logger;
import utils.NetworkUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MessagesHistoryActivity extends ChatCommonParentActivity {

    private static final String TAG = "MessagesHistoryActivity";  //class name for Logger
    private static final String SHOWN_IMAGE_URL = "shownImageUrl"; //bundle key to save shown image url
    /**
     * Zero-based index of the page on display, shared by every instance because it is static;
     * reset to 0 on each first-page load, raised by "next", lowered by "prev", and used only to
     * decide whether a "prev" marker is shown.
     */
    public static final AtomicInteger pageCounter = new AtomicInteger(0);

    /**
     * Set in onCreate before any adapter exists; adapters and the static download callback read it
     * directly, so building a MessagesAdapter earlier would fail on a null database.
     */
    public static ChatDB chatDb;

    public String targetUserId; //guid of user from which messages history should be shown
    public MessagesHistoryActivity.MessagesAdapter adapter; //adapter for messages representation in recyclerView
    public RecyclerView recyclerView; //recyclerView object
    public ChatRoomRecord currentUser; //current chat user
    /**
     * Kept on the activity, so the 2-second guard for media taps still holds after loadMessages
     * replaces the adapter.
     */
    public long lastClickTime; //used for prevent double click
    /**
     * Set from the first real message of the current page and passed as the third query argument
     * when going back; 0 means no page has loaded yet, which disables "prev".
     */
    public volatile long topTimestamp; //used as "start from" in prev portion of data
    /**
     * Set from the last real message of the current page and passed as the fourth query argument
     * when going forward; 0 disables "next".
     */
    public volatile long bottomTimestamp; //used as "start from" in next portion of data
    /**
     * Read once in onCreate, so every page loaded during one visit is queried against the same
     * value.
     */
    public long latestDateInMessages; //latest message date of the sender, upper bound for the queries

    public MessagesHistoryActivity context; //current activity context
    public MediaPlayer mediaPlayer; //object that playing chat audio

    /**
     * A PlaybackState whose url is null means nothing is playing; onCreate seeds it that way, and
     * the click and download code call get().url without a null check, so it must be set before
     * any tap. Each change replaces the whole object.
     */
    public final AtomicReference<PlaybackState> playbackState = new AtomicReference<>(); //url of the currently playing audio
    public ImageView playButtonView; //play button of the clicked audio message
    /**
     * Full-screen image overlay; while it is visible, back closes it instead of the activity.
     */
    public TouchImageView zoomInfoImage; //show full size image view
    public String shownImageUrl = null; //show full size image view currently shown url

    /**
     * Immutable holder for the path of the audio being played; a new instance is made for each
     * start or stop.
     */
    public static final class PlaybackState {
        public final String url;

        public PlaybackState(String url) {
            this.url = url;
        }
    }

    /**
     * Binds one page of ChatMessage2 rows plus the optional "prev"/"next" markers, all with one
     * layout; a new adapter is built for every page, so its fields describe only that page.
     */
    public final class MessagesAdapter extends RecyclerView.Adapter {

        public final List<ChatMessage2> messages;
        public final Integer layoutRes;
        /**
         * Maps message id to message for the click handler, which only has the card's tag; with
         * duplicate ids the later message wins, and the marker rows are stored under "prev" and
         * "next" too.
         */
        public HashMap<String, ChatMessage2> messagesById;
        /**
         * Guards paging taps for this adapter only; it starts at 0, so the first tap on a fresh
         * adapter is never blocked by it.
         */
        public long lastClickTime;
        public final Activity activity;
        public final DisplayMetrics displayMetrics;
        public final int sizeClass;
        /**
         * Numeric pattern of two-digit day and month, four-digit year and 24-hour time; the fixed
         * locale keeps the output independent of device settings.
         */
        public SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN);
        /**
         * Read once per adapter; with more than one hotel each row's chat label also names the
         * hotel.
         */
        public int hotelsNbr;

        /**
         * The list is kept by reference, so loadMessages clearing the old adapter's list empties
         * exactly the list that adapter was built on; sizeClass picks the card spacing used in
         * onBindViewHolder.
         */
        public MessagesAdapter(Activity context, List messages, int sizeClass) {
            this.activity = context;
            this.messages = messages;
            this.layoutRes = R.layout.item_chat_message_history;
            this.displayMetrics = context.getResources().getDisplayMetrics();
            int dispWidth = displayMetrics.widthPixels;
            this.sizeClass = sizeClass;
            this.hotelsNbr = MessagesHistoryActivity.chatDb.getHotelsNbr();
            if (messagesById == null)
                messagesById = new HashMap<>();
            messagesById.clear();
            // Indexing every row, markers included, lets onClick turn a card's tag back into its
            // message with one lookup.
            Iterator<ChatMessage2> iterator = messages.iterator();
            while (iterator.hasNext()) {
                ChatMessage2 message = iterator.next();
                messagesById.put(message.getId(), message);
            }
        }

        /**
         * Holds the views of one message card and is itself the card's click listener, so onClick
         * receives the CardView whose tag is the row id.
         */
        public final class MessageViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            public TextView chatNameView;
            public CardView cardView;
            public TextView textView, dateView, audioDurationView, videoDurationView, typeView;
            public LinearLayout wrapperLayout, audioLayout, videoLayout, arrowUpLayout, arrowDownLayout;
            public ImageView photoIcon;
            public View lineView;
            public LinearLayout cellLayout;
            private final ColorStateList defaultCardColor;
            private final float defaultCardElevation;

            public MessageViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cell);
                // The card's own color and elevation are captured once so that a holder recycled
                // from a transparent marker row can be restored when it later shows a real
                // message.
                defaultCardColor = cardView.getCardBackgroundColor();
                defaultCardElevation = cardView.getCardElevation();
                cellLayout = itemView.findViewById(R.id.cell_LL);
                this.dateView = itemView.findViewById(R.id.date_TV);
                this.audioDurationView = itemView.findViewById(R.id.a_duration_TV);
                this.videoDurationView = itemView.findViewById(R.id.v_duration_TV);
                this.typeView = itemView.findViewById(R.id.type_TV);
                this.chatNameView = itemView.findViewById(R.id.chat_name_TV);
                this.lineView = itemView.findViewById(R.id.line);
                this.textView = itemView.findViewById(R.id.text_TV);
                this.wrapperLayout = itemView.findViewById(R.id.wrapper_LL);
                this.audioLayout = itemView.findViewById(R.id.audio_LL);
                this.videoLayout = itemView.findViewById(R.id.video_LL);
                this.photoIcon = itemView.findViewById(R.id.photo_camera_IV);
                this.arrowUpLayout = itemView.findViewById(R.id.arrowUpLL);
                this.arrowDownLayout = itemView.findViewById(R.id.arrowDownLL);
            }

            /**
             * Resolves the tapped card by its tag: "next" and "prev" page through loadMessages
             * with triggers 2 and 1, any other tag is a message id. Video, voice and image urls
             * are each checked in turn, so one tap can act on more than one of them unless a voice
             * branch returns early.
             */
            @Override
            public final void onClick(View view)
            {
                if (view == null || view.getTag() == null) {
                    return;
                }
                //защита от двойного нажатия
                long now = System.currentTimeMillis();
                // Taps within 2000 ms of the last accepted tap on this adapter are dropped, e.g. a
                // tap at 1000 ms followed by one at 2500 ms is ignored; the time is recorded even
                // for media taps, which then face the activity's own guard below.
                if (now - lastClickTime < 2000) {
                    return;
                }
                lastClickTime = now;
                int trigger = -1;
                if (view.getTag().equals("next")) {
                    trigger = 2;
                } else if (view.getTag().equals("prev")) {
                    trigger = 1;
                }
                if (trigger != -1) {
                    loadMessages(trigger);
                } else {
                    final MessagesHistoryActivity context = getOuterActivity();
                    final ChatMessage2 message = messagesById.get(view.getTag().toString());
                    long clickTime = System.currentTimeMillis();
                    // Second 2-second guard kept on the activity, so it still applies after a page
                    // change creates a new adapter; a stored 0 means no earlier tap, so the first
                    // media tap passes.
                    if (clickTime - context.lastClickTime < 2000 && context.lastClickTime != 0) {
                        return;
                    }
                    context.lastClickTime = clickTime;
                    final String id = message.getId();
                    if (message.getVideoUrl() != null) {
                        try {
                            String url = message.getVideoUrl();
                            // A video url is a local file path; when the file exists the video
                            // opens at once in SlideShowChatActivity.
                            boolean exists = new File(url).exists();
                            if (exists) {
                                Intent intent = new Intent(context, SlideShowChatActivity.class);
                                intent.putExtra("videoUrl", url);
                                context.startActivity(intent);
                            } else {
                                //если есть инета то показываем диалог с вопросом скачки
                                if (NetworkUtils.isNetworkAvailable()) {
                                    // A file with "_" appended to the target path is taken as a
                                    // download still in progress, so only a loading toast appears
                                    // and no second download is offered.
                                    if (new File(url + "_").exists()) {
                                        showToast(context.getString(R.string.hotel_info_loading_information));
                                    } else {
                                        ChatRoom attachment = message.attachment;
                                        // The download dialog is offered only for messages with an
                                        // attachment; without one the tap does nothing.
                                        if (attachment != null) {
                                            Dialog downloadDialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(
                                                    context,
                                                    context.getString(R.string.chat_video_title),
                                                    context.getString(R.string.chat_video_download),
                                                    context.getString(android.R.string.yes),
                                                    context.getString(android.R.string.cancel),
                                                    new SendVideoClickListener(context, message, view, url, id),
                                                    new DismissClickListener(),
                                                    R.layout.alert_dialog);
                                            // Tapping outside cannot close the dialog, so the user
                                            // has to pick one of its buttons.
                                            downloadDialog.setCanceledOnTouchOutside(false);
                                            downloadDialog.show();
                                        }
                                    }
                                } else {
                                    showToast(context.getString(R.string.hotel_info_network_unavaliable));
                                }
                            }
                        } catch (Exception e) {
                            // A failure here only shows a generic toast and logs; the voice and
                            // image checks below still run.
                            showToast(context.getResources().getString(R.string.something_went_wrong));
                            Logger.error(TAG, "Exception!!!", e);
                        }
                    }
                    if (message.getVoiceUrl() != null) {
                        try {
                            String url = message.getVoiceUrl();

                            // Only one voice message plays at a time: while a different url is
                            // playing, the tap is refused with a toast and nothing else, including
                            // the image check, runs.
                            if (context.playbackState.get().url != null && !url.equals(context.playbackState.get().url)) {
                                showToast(context.getString(R.string.chat_stop_previous_voice));
                                return;
                            }

                            boolean exists = new File(url).exists();
                            if (exists) {
                                // The card is searched for its play button, whose icon toggles
                                // between play and stop; no playback starts while playButtonView
                                // is null.
                                context.findPlayButton((ViewGroup) view);
                                if (context.playButtonView != null) {
                                    // The sender id decides the icon color: white for the current
                                    // user's own messages, black for everyone else's.
                                    String userId = chatDb.getSenderIdByMessageId(message.getId());
                                    // Tapping the message that is playing stops it and resets its
                                    // icon; the early return skips the image check.
                                    if (context.playbackState.get().url != null && url.equals(context.playbackState.get().url)) {
                                        context.updatePlayButton(context.playButtonView, userId);
                                        context.mediaPlayer.stop();
                                        return;
                                    } else {
                                        context.startPlayback(url, context.playButtonView, userId);
                                    }
                                }
                            } else {
                                //если есть инета то показываем диалог с вопросом скачки
                                if (NetworkUtils.isNetworkAvailable()) {
                                    if (new File(url + "_").exists()) {
                                        showToast(context.getString(R.string.hotel_info_loading_information));
                                    } else {
                                        if (message.attachment != null) {
                                            Dialog downloadDialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(
                                                    context,
                                                    context.getString(R.string.chat_audio_title),
                                                    context.getString(R.string.chat_audio_download),
                                                    context.getString(android.R.string.yes),
                                                    context.getString(android.R.string.cancel),
                                                    new SendAudioClickListener(context, message, view, url, id),
                                                    new NoOpClickListener(),
                                                    R.layout.alert_dialog);
                                            downloadDialog.setCanceledOnTouchOutside(false);
                                            downloadDialog.show();
                                        }
                                    }
                                } else {
                                    showToast(context.getString(R.string.hotel_info_network_unavaliable));
                                }
                            }
                        } catch (Exception e) {
                            showToast(context.getResources().getString(R.string.something_went_wrong));
                            Logger.error(TAG, "Exception!!!", e);
                        }
                    }
                    if (message.getImageUrl() != null) {
                        try {
                            String url = message.getImageUrl();
                            // The image is loaded by Glide into the shared overlay, and its url is
                            // remembered so onSaveInstanceState can reopen it after recreation; on
                            // failure the overlay is hidden and the url forgotten.
                            Glide.with(context).load(url).into(context.zoomInfoImage);
                            context.zoomInfoImage.setVisibility(View.VISIBLE);
                            context.shownImageUrl = url;
                        } catch (Exception e) {
                            showToast(context.getResources().getString(R.string.something_went_wrong));
                            Logger.error(TAG, "Exception!!!", e);
                            context.zoomInfoImage.setVisibility(View.GONE);
                            context.shownImageUrl = null;
                        }
                    }
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the same layout; markers and messages differ only in which views
            // onBindViewHolder shows.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutRes, parent, false);
            return new MessagesHistoryActivity.MessagesAdapter.MessageViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each binding first resets visibility, color, elevation and margins, since holders
            // are recycled between marker rows and message rows of every kind. The card tag is the
            // row id, which onClick uses to tell markers from messages. Exceptions are logged,
            // leaving the row as far as it got bound.
            Objects.requireNonNull((MessageViewHolder)holder);
            try {
                final ChatMessage2 item = messages.get(position);
                MessageViewHolder messageViewHolder = (MessageViewHolder)holder;
                messageViewHolder.cardView.setClickable(true);
                messageViewHolder.cardView.setFocusable(true);
                messageViewHolder.cardView.setTag(item.getId());
                messageViewHolder.arrowUpLayout.setVisibility(View.GONE);
                messageViewHolder.arrowDownLayout.setVisibility(View.GONE);
                // Marker rows hide the message body and show only a down or up arrow on a
                // transparent, flat card.
                if (item.getId().equals("next")) {
                    messageViewHolder.cellLayout.setVisibility(View.GONE);
                    messageViewHolder.arrowDownLayout.setVisibility(View.VISIBLE);
                    messageViewHolder.cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.color_transparent));
                    messageViewHolder.cardView.setCardElevation(0);
                } else {
                    if (item.getId().equals("prev")) {
                        messageViewHolder.cellLayout.setVisibility(View.GONE);
                        messageViewHolder.arrowUpLayout.setVisibility(View.VISIBLE);
                        messageViewHolder.cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.color_transparent));
                        messageViewHolder.cardView.setCardElevation(0);
                    } else {
                        messageViewHolder.cellLayout.setVisibility(View.VISIBLE);
                        messageViewHolder.cardView.setCardBackgroundColor(messageViewHolder.defaultCardColor);
                        messageViewHolder.cardView.setCardElevation(messageViewHolder.defaultCardElevation);
                        //регулируем паддинг
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)messageViewHolder.cardView.getLayoutParams();
                        // sizeClass 0, 1 and 2 give 8, 28 and 34 dp, scaled by the display density
                        // and truncated to int; at density 2.0, class 1 gives 56 px. Any other
                        // class gives 0.
                        int padding = 0;
                        if (sizeClass == 0) {
                            padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics);
                        } else if (sizeClass == 1) {
                            padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, displayMetrics);
                        } else if (sizeClass == 2) {
                            padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34, displayMetrics);
                        }
                        params.bottomMargin = padding;
                        // Every card gets the gap below it and only the first row also above it,
                        // so neighbouring cards are separated by one gap, not two.
                        if (position == 0) {
                            params.topMargin = padding;
                        } else {
                            params.topMargin = 0;
                        }
                        messageViewHolder.cardView.requestLayout();
                        Date date = item.getCreatedAt();
                        messageViewHolder.dateView.setText(dateFormat.format(date));
                        // All optional parts are hidden before the one matching this message is
                        // shown, so nothing from an earlier binding of the holder stays visible.
                        messageViewHolder.textView.setVisibility(View.GONE);
                        messageViewHolder.typeView.setVisibility(View.GONE);
                        messageViewHolder.wrapperLayout.setVisibility(View.GONE);
                        messageViewHolder.audioLayout.setVisibility(View.GONE);
                        messageViewHolder.videoLayout.setVisibility(View.GONE);
                        messageViewHolder.photoIcon.setVisibility(View.GONE);
                        messageViewHolder.lineView.setVisibility(View.GONE);
                        // Voice takes priority over video, then image; a message with none of them
                        // is shown as text.
                        if (item.getVoice() != null) {
                            messageViewHolder.wrapperLayout.setVisibility(View.VISIBLE);
                            messageViewHolder.audioLayout.setVisibility(View.VISIBLE);
                            messageViewHolder.audioDurationView.setText(FormatUtils.getDurationString(item.getVoice().getDuration()));
                            messageViewHolder.cardView.setOnClickListener(messageViewHolder);
                        } else if (item.getVideo() != null) {
                            messageViewHolder.wrapperLayout.setVisibility(View.VISIBLE);
                            messageViewHolder.videoLayout.setVisibility(View.VISIBLE);
                            messageViewHolder.videoDurationView.setText(FormatUtils.getSizeStringInMb(item.getVideo().getDuration()));
                            messageViewHolder.cardView.setOnClickListener(messageViewHolder);
                        } else if (item.getImageUrl() != null) {
                            messageViewHolder.wrapperLayout.setVisibility(View.VISIBLE);
                            messageViewHolder.photoIcon.setVisibility(View.VISIBLE);
                            messageViewHolder.cardView.setOnClickListener(messageViewHolder);
                        } else {
                            messageViewHolder.typeView.setVisibility(View.VISIBLE);
                            messageViewHolder.typeView.setText("TEXT");
                            messageViewHolder.lineView.setVisibility(View.VISIBLE);
                            messageViewHolder.textView.setVisibility(View.VISIBLE);
                            messageViewHolder.textView.setText(item.getText());
                            // Text rows get no listener here, and clearing clickable keeps a
                            // listener left from an earlier binding of the recycled holder from
                            // firing on touch.
                            messageViewHolder.cardView.setClickable(false);
                            messageViewHolder.cardView.setFocusable(false);
                        }
                        ChatRoom attachment = item.attachment;
                        // The label is the chat string and a colon, then, with several hotels, the
                        // hotel name and a dash, then the chat name.
                        String chatLabel = activity.getResources().getString(R.string.chat) + ": ";
                        if (hotelsNbr > 1) {
                            chatLabel += MessagesHistoryActivity.chatDb.getChatHotelById(attachment.hotelId).name + " - ";
                        }
                        chatLabel += attachment.name;
                        messageViewHolder.chatNameView.setText(chatLabel);
                        // Returning here keeps message rows away from the listener line below.
                        return;
                    }
                }
                // Reached only by marker rows, which need a listener so their arrows can page.
                messageViewHolder.cardView.setOnClickListener(messageViewHolder);
            } catch (Exception e) {
                Logger.error(TAG, "Exception!!!", e);
            }
        }

        @Override
        public final int getItemCount() {
            return messages.size();
        }

        @Override
        public final int getItemViewType(int position) {
            Objects.requireNonNull(messages.get(position));
            return 0;
        }

        /**
         * Gives holders a typed reference to the activity that owns this adapter.
         */
        final MessagesHistoryActivity getOuterActivity() {
            return MessagesHistoryActivity.this;
        }
    }

    /**
     * Completes a download for the given card: it hides the spinner, then for "VIDEO" opens the
     * file in SlideShowChatActivity, and for "AUDIO" finds the card's play button and toggles
     * playback just as a tap on an already downloaded voice message would. Any other type only
     * hides the spinner.
     */
    public static void onFileDownloaded(final MessagesHistoryActivity context, final ProgressBar spinner, final String type, final Activity activity, final String url, final View view, final String messageId) {
        Objects.requireNonNull(context);
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
        if (type.equals("VIDEO")) {
            Intent intent = new Intent(activity, SlideShowChatActivity.class);
            intent.putExtra("videoUrl", url);
            context.startActivity(intent);
        } else if (type.equals("AUDIO")) {
            try {
                context.findPlayButton((ViewGroup) view);
                if (context.playButtonView != null) {
                    String userId = chatDb.getSenderIdByMessageId(messageId);
                    if (context.playbackState.get().url != null && url.equals(context.playbackState.get().url)) {
                        context.updatePlayButton(context.playButtonView, userId);
                        context.mediaPlayer.stop();
                    } else {
                        context.startPlayback(url, context.playButtonView, userId);
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "Exception!!!", e);
                showToast(context.getString(R.string.something_went_wrong));
            }
        }
    }

    /**
     * Trigger 0 loads the first page, 1 the page before topTimestamp, 2 the page after
     * bottomTimestamp. A page shows up to 100 messages; when a query yields 101 rows the extra one
     * only shows that more exist, so it is dropped and a "next" marker added. For example, 101
     * rows become 100 rows plus "next", while 60 rows show as 60 with no marker.
     */
    public final void loadMessages(int trigger) {
        //0 first page; 1 previous page; 2 next page
        ArrayList<ChatMessage2> messages = new ArrayList<>();
        boolean showNext = false;
        boolean showPrev = false;
        if (trigger == 0) {
            pageCounter.set(0);
            messages = chatDb.getMessagesBySenderId(targetUserId, 100, 0, 0, latestDateInMessages);
            if (messages.size() == 101) {
                //удаляем последнее сообщение из списка
                messages.remove(messages.size() - 1);
                showNext = true;
            }
        } else
            if (trigger == 1) {
                // Going back is possible only after a page has set topTimestamp. The counter is
                // lowered first: from 2 to 1 the "prev" marker stays, from 1 to 0 it goes. "next"
                // is always shown, since the page just left lies after this one.
                if (topTimestamp > 0) {
                    int counter = pageCounter.decrementAndGet();
                    if (counter > 0) {
                        showPrev = true;
                    }
                    messages = chatDb.getMessagesBySenderId(targetUserId, 100, topTimestamp, 0, latestDateInMessages);
                    // The rows are reversed before the timestamps below are read, so topTimestamp
                    // comes from the row the query returned last.
                    Collections.reverse(messages);
                    showNext = true;
                }
            } else
                if (trigger == 2) {
                    // Going forward always keeps a "prev" marker, and "next" follows the same
                    // 101-row rule as the first page.
                    if (bottomTimestamp > 0) {
                        pageCounter.incrementAndGet();
                        showPrev = true;
                        messages = chatDb.getMessagesBySenderId(targetUserId, 100, 0, bottomTimestamp, latestDateInMessages);
                        if (messages.size() != 101) {
                            showNext = false;
                        } else {
                            //удаляем последнее сообщение из списка
                            messages.remove(messages.size() - 1);
                            showNext = true;
                        }
                    }
                }
        // An empty result changes nothing: the timestamps, markers and adapter of the page on
        // display are kept.
        if (messages != null) {
            if (!messages.isEmpty()) {
                // Timestamps are read before the markers are inserted, so they always come from
                // real messages and never from the synthetic rows.
                bottomTimestamp = messages.get(messages.size() - 1).getCreatedAt().getTime();
                topTimestamp = messages.get(0).getCreatedAt().getTime();
                if (showPrev) {
                    User u = new User("","","",true);
                    ChatMessage2 message = new ChatMessage2("prev", u);
                    messages.add(0, message);
                }
                if (showNext) {
                    User u = new User("","","",true);
                    ChatMessage2 message = new ChatMessage2("next", u);
                    messages.add(message);
                }
                // The previous adapter's list is emptied before the new adapter and a fresh
                // one-column GridLayoutManager replace it.
                if (adapter != null) {
                    if (adapter.messages != null)
                        adapter.messages.clear();
                }
                adapter = new MessagesHistoryActivity.MessagesAdapter(this, messages, deviceSizeClass);
                LinearLayoutManager mLayoutManager = new GridLayoutManager(this,1);
                mLayoutManager.setSmoothScrollbarEnabled(false);
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setLayoutManager(mLayoutManager);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages_history_layout);

        // Creates the shared lazySodium when it is not set yet.
        if (AGApplication.lazySodium == null) {
            AGApplication.lazySodium = new LazySodiumAndroid(new SodiumAndroid());
        }

        chatDb = ChatDB.getInstance();

        //get user id from previous activity
        Bundle __extras = getIntent().getExtras();
        String targetUserId = null;
        if (__extras != null) {
            targetUserId = __extras.getString("userId", null);
        }
        if (targetUserId == null) {
            finish();
            return;
        } else {
            this.targetUserId = targetUserId;
        }
        ChatRoomRecord chatUser = MessagesHistoryActivity.chatDb.getChatUserById(targetUserId);
        if (chatUser == null) {
            finish();
            return;
        }
        // Queried with null to obtain the current user's record; if it exists and its roomId
        // equals the target, the history screen is closed.
        this.currentUser = MessagesHistoryActivity.chatDb.getChatUserById(null);
        if (this.currentUser != null) {
            if (this.currentUser.roomId.equals(targetUserId)) {
                finish();
                return;
            }
        }
        this.context = this;
        showChatIndicator = false;
        active = false;
        latestDateInMessages = MessagesHistoryActivity.chatDb.getLatestDateInMessagesBySenderId(targetUserId);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        zoomInfoImage = (TouchImageView)findViewById(R.id.zoomInfoImage);
        // Seeds the idle playback state that the click and download code read without null checks.
        playbackState.set(new PlaybackState(null));
        mediaPlayer = new MediaPlayer();
        //уcтанавливаем заголовок
        String title = chatUser.lastMessage;
        String chatName = chatUser.roomName;
        String senderFirstName = chatUser.ownerName;
        String senderSecondName = chatUser.cipherKey;
        // The title is the first non-empty of: last message (blank counts as empty), room name,
        // cipherKey and ownerName joined as "cipherKey, ownerName", ownerName alone, cipherKey
        // alone. For example, empty lastMessage and roomName with ownerName "A" and cipherKey "B"
        // give "B, A". The result goes into the history-title string, or the not-defined name is
        // used when still blank.
        if (title != null && !title.trim().isEmpty()) {
        } else if (chatName != null && !chatName.isEmpty()) {
            title = chatName;
        } else if (senderFirstName != null && !senderFirstName.isEmpty() && senderSecondName != null && !senderSecondName.isEmpty()) {
            title = senderSecondName + ", " + senderFirstName;
        } else if (senderFirstName != null && !senderFirstName.isEmpty()){
            title =  senderFirstName;
        } else if(senderSecondName != null && !senderSecondName.isEmpty()){
            title = senderSecondName;
        } else {
            title = chatName;
        }
        if (title != null && !title.trim().isEmpty()) {
            title = getString(R.string.chat_messages_history_for_user_2, title);
        } else {
            title = getString(R.string.chat_messages_history_for_user_2, getString(R.string.chat_user_name_not_defined));
        }
        updateToolbar(title);
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reopens the full-screen image shown before recreation; the key exists only when
        // onSaveInstanceState saw the overlay visible. A load failure hides the overlay again.
        super.onRestoreInstanceState(savedInstanceState);
        String tempKToUnBind = savedInstanceState.getString(SHOWN_IMAGE_URL);
        if (tempKToUnBind != null) {
            try {
                String imageUrl = tempKToUnBind;
                Glide.with(this).load(imageUrl).into(zoomInfoImage);
                zoomInfoImage.setVisibility(View.VISIBLE);
                shownImageUrl = imageUrl;
            } catch (Exception e) {
                showToast(getResources().getString(R.string.something_went_wrong));
                Logger.error(TAG, "Exception!!!", e);
                zoomInfoImage.setVisibility(View.GONE);
                shownImageUrl = null;
            }
        }
    }

    /**
     * Shows the card's spinner and runs a DownloadTask on a new HandlerThread named with a random
     * string plus "_downloadFile", keeping the download off the calling thread. The thread itself
     * is handed to the task along with the spinner, view and the nonce, key and entity values.
     * Errors as well as exceptions are caught and only logged.
     */
    public static void startDownload(final MessagesHistoryActivity context, final View view, final String url, final String id, final String nonce, final String key, final String entity) {
        Objects.requireNonNull(context);
        try {
            final ProgressBar spinner = Objects.requireNonNull(view).findViewById(com.stfalcon.chatkit.R.id.spinner);
            if (spinner != null) {
                spinner.setVisibility(View.VISIBLE);
            }
            String generated = AppData.getInstance().getRandomString();
            HandlerThread fileTread = new HandlerThread(generated + "_downloadFile");
            fileTread.start();
            Handler fileHandler = new Handler(fileTread.getLooper());
            Runnable fileTask = new DownloadTask(context, url, id, nonce, key, context, spinner, entity, view, fileTread);
            fileHandler.post(fileTask);
        } catch (Exception | Error e) {
            Logger.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Depth-first search of a card for an ImageView whose toString contains "a_play_button", which
     * depends on View.toString including the view's id name. A match is stored in playButtonView
     * and returns from that level of the search.
     */
    public final void findPlayButton(View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                if (child instanceof ImageView) {
                    String childString = child.toString();
                    if (childString.contains("a_play_button")) {
                        playButtonView = (ImageView) child;
                        return;
                    }
                }
                if (child instanceof ViewGroup) {
                    findPlayButton(child);
                }
            }
        }
    }

    /**
     * Resets the shared player before each new source, prepares synchronously on the calling
     * thread and starts; the state records the url only after start succeeds, and on failure
     * updatePlayButton sets it back to idle. The stop icon is white for the current user's own
     * messages and black otherwise, and completion switches it back to play.
     */
    public final void startPlayback(String url, ImageView v, String userId) {
        try {
            Uri u = Uri.parse(url);
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(context, u);
            mediaPlayer.prepare();
            mediaPlayer.start();
            playbackState.set(new PlaybackState(url));
            if (userId.equals(currentUser.roomId)) {
                v.setImageResource(com.stfalcon.chatkit.R.drawable.chat_stop_white);
            } else {
                v.setImageResource(com.stfalcon.chatkit.R.drawable.chat_stop_black);
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    updatePlayButton(v, userId);
                }
            });
        } catch (Exception e) {
            showToast(getResources().getString(R.string.something_went_wrong));
            Logger.error(TAG, "Exception!!!", e);
            updatePlayButton(v, userId);
            mediaPlayer.stop();
        }
    }

    /**
     * Clears the playback state and shows the play icon in the sender's color; a null view or user
     * id leaves both state and icon untouched.
     */
    public final void updatePlayButton(ImageView v, String userId) {
        if (v == null) {
            return;
        }
        if (userId == null) {
            return;
        }
        playbackState.set(new PlaybackState(null));
        if (userId.equals(currentUser.roomId)) {
            v.setImageResource(com.stfalcon.chatkit.R.drawable.chat_play_white);
        } else {
            v.setImageResource(com.stfalcon.chatkit.R.drawable.chat_play_black);
        }
    }

    @Override
    public final void onBackPressed() {
        // Back first closes an open full-screen image and forgets its url; only a second back
        // leaves the screen.
        if(zoomInfoImage.getVisibility() == View.VISIBLE) {
            zoomInfoImage.setVisibility(View.GONE);
            zoomInfoImage.invalidate();
            shownImageUrl = null;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The player is released once and the field nulled, so a second onDestroy does not release
        // it again.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a visible overlay is saved, so a closed image is not reopened after rotation.
        if (shownImageUrl != null && zoomInfoImage.getVisibility() == View.VISIBLE) {
            outState.putString(SHOWN_IMAGE_URL, shownImageUrl);
        }
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // Runs on every start, including a return from the video screen, and always reloads the
        // first page, which resets pageCounter.
        loadMessages(0);
    }

    @Override
    public final void onStop()
    {
        // Adds nothing to the base class; audio playback is not stopped when the screen goes to
        // the background.
        super.onStop();
    }

}
