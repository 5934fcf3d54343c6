/*
 * Shows a room's messages from the local ChatDB one page at a time. Each load replaces the whole
 * list and keeps the creation times of the first and last shown rows as the bounds for the next
 * query. A static page counter, shared by every room screen and read by the voice-recording task,
 * records how far the user has paged from the newest page. The activity also asks for the camera
 * and microphone before starting a call, and turns a picked document's Uri into a local file path.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.database.Cursor;

import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.common.data.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.listeners.ChatSessionStarter;
import logging.Logger;

/**
 * The room chat's base: the room's messages in pages of 100 (newest first; the rows "prev" and
 * "next" lead to the newer and the older page), the start of a call, and the path of a picked file.
 */
public class ChatMessagesBaseActivity extends ChatCommonParentActivity implements MessagesListAdapter.OnLoadMoreListener {
    /**
     * A query result longer than this means an older page exists; the extra row is then dropped.
     */
    public static final int PAGE_SIZE = 100;
    /** Pages away from the newest: new messages join the list only while it is 0. */
    public static final AtomicInteger pageCounter = new AtomicInteger(0);

    /**
     * The room that every loadMessages query reads; it must be set before the first load.
     */
    public String roomId3;
    /**
     * Set in onCreate, so loadMessages can query only after that.
     */
    public ChatDB chatDb;
    public MessageHolders messageHolders;
    public MessagesListAdapter<Message> messagesAdapter;
    public ChatImageLoader chatController;
    /** Creation times of the newest and the oldest message shown. */
    public long topTimestamp;
    public long bottomTimestamp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatDb = ChatDB.getInstance();
        chatController = new ChatImageLoader(this);
    }

    /** 0 the newest page, 1 the newer page (up), 2 the older page (down); the senders' names as stored. */
    public void loadMessages(int trigger) {
        // There is nothing to fill until the adapter exists.
        if (messagesAdapter == null) return;
        ArrayList<Message> messages;
        boolean showNewer = false;
        boolean showOlder = false;
        // An arrow needs a page already shown: a timestamp of 0 means no page has been loaded, so
        // the arrow is ignored.
        if (trigger == 1 && topTimestamp > 0) {
            // For example, counter 2 becomes 1, still above 0, so prev stays; counter 1 becomes 0,
            // the newest page, and prev disappears.
            showNewer = pageCounter.decrementAndGet() > 0;
            messages = chatDb.getMessagesByRoomId(roomId3, PAGE_SIZE, topTimestamp, 0);
            // Moving up always leaves an older page below, so next is shown.
            showOlder = true;
        } else if (trigger == 2 && bottomTimestamp > 0) {
            // Moving down puts the user at least one page away from the newest, so prev is always
            // shown.
            pageCounter.incrementAndGet();
            showNewer = true;
            messages = chatDb.getMessagesByRoomId(roomId3, PAGE_SIZE, 0, bottomTimestamp);
        } else if (trigger == 0) {
            // A full reload returns to the newest page.
            pageCounter.set(0);
            messages = chatDb.getMessagesByRoomId(roomId3, PAGE_SIZE, 0, 0);
        } else {
            return;
        }
        // one row more than a page: an older page follows
        if (trigger != 1 && messages.size() > PAGE_SIZE) {
            // For example, 101 rows: the 101st is dropped, 100 are shown and next is added.
            // Trigger 1 is left out because its next arrow is already set.
            messages.remove(messages.size() - 1);
            showOlder = true;
        }
        // An empty newer or older page leaves the current list as it was; an empty newest page
        // still clears the list below.
        if (messages.isEmpty() && trigger != 0) return;
        if (!messages.isEmpty()) {
            // The bounds are read before the arrow rows are added, so prev and next never become
            // the bounds of a later query.
            topTimestamp = messages.get(0).getCreatedAt().getTime();
            bottomTimestamp = messages.get(messages.size() - 1).getCreatedAt().getTime();
        }
        // The arrow rows carry a blank user and are told apart from messages by their ids "prev"
        // and "next".
        User none = new User("", "", "", true);
        if (showNewer) messages.add(0, new Message("prev", none, null));
        if (showOlder) messages.add(new Message("next", none, null));
        // The holders' name map goes to ChatDB before the rows are added, so the rows bind with
        // the stored names.
        chatDb.fillOutUsersCustomNames(MessageHolders.getUserNamesMap());
        // The list is replaced, not appended to, so each load shows exactly one page plus its
        // arrows.
        messagesAdapter.clear();
        messagesAdapter.addToEnd(messages, false);
    }

    /** The list pages by its arrow rows, not by scrolling. */
    @Override
    public void onLoadMore(int page, int totalItemsCount) {
    }

    /** Starts a call with the other user once the camera and the microphone may be used (the call screen needs both). */
    public void showOnUiThread(String me, String other, String roomId, Boolean audioOnly) {
        // Both permissions are asked for in one request; ChatSessionStarter receives the result
        // together with both users, the room and the audio-only flag.
        runOnUiThread(() -> requestPermissionsWithListener(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                new ChatSessionStarter(this, me, other, roomId, audioOnly)));
    }

    /**
     * The path of a picked file: a file URI's own path, else a copy of the content in the cache
     * folder under its display name.
     */
    public static String resolveFilePath(Context context, Uri uri) {
        // A file Uri already names a path on the device, so nothing is copied.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // Fallback name, used when the provider gives no usable display name.
        String name = "picked_" + System.currentTimeMillis();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                // getName keeps only the last path segment, so "../a/photo.jpg" becomes
                // "photo.jpg" and the copy stays in the cache folder. "", "." and ".." are
                // refused.
                String display = new File(cursor.getString(0)).getName();
                if (!display.isEmpty() && !display.equals(".") && !display.equals("..")) name = display;
            }
        } catch (Exception e) {
            // A failed name lookup is only logged, and the fallback name is kept.
            Logger.error("ChatMessagesBaseActivity", "Exception!!!", e);
        }
        File file = new File(context.getCacheDir(), name);
        // FileOutputStream truncates an existing file, so a second pick with the same display name
        // replaces the earlier copy.
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            // A failed copy is only logged, and the path is still returned.
            Logger.error("ChatMessagesBaseActivity", "Exception!!!", e);
        }
        return file.getPath();
    }
}
