/*
 * Base activity for chat screens that, on start, walks the invitations the current user has
 * received and shows one confirmation dialog at a time. showPendingInvites works on the head of
 * the list: it skips rooms that are not type 2 or whose stored room key fails libsodium sealed-box
 * checks, and otherwise builds an invitation message and shows an Accept/Decline dialog. Each skip
 * and each answered dialog removes the head of the same list and recurses, so the caller's list is
 * consumed in place and the next dialog only appears after the previous one is answered. A static
 * helper starts a uniquely named background HandlerThread.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import app.prefs.AppPreferences;
import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.interfaces.Box;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import logging.Logger;
import dialogs.DialogFactory;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatCommonParentActivity extends AGActionBarActivity {
    public static final int NO_FLAG = 0;
    /**
     * Holds this instance once onCreate has run; the Accept handler uses it as the owner of the
     * follow-up join dialog.
     */
    public ChatCommonParentActivity selfActivity;
    public String roomId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.selfActivity = this;
    }

    @Override
    public void onStart() {
        super.onStart();
        ChatDB instance = ChatDB.getInstance();
        // Invites are only checked when a room id has been set; with it null, starting the
        // activity shows no dialog.
        if (this.roomId != null) {
            showPendingInvites(instance.getRoomUsersMeInvited(), instance);
        }
    }

    /**
     * Expects a mutable list, since entries are removed from it as they are skipped or answered; a
     * null or empty list shows nothing. Recursion depth grows with the number of entries skipped
     * in a row.
     */
    public final void showPendingInvites(List<ChatRoomUser2> list, ChatDB chatDB) {
        try {
            // Creates the shared sodium instance on first use; if that fails, the error is logged
            // and no invitation is shown.
            if (AGApplication.lazySodium == null) {
                AGApplication.lazySodium = new LazySodiumAndroid(new SodiumAndroid());
            }
        } catch (Exception e) {
            Logger.error("ChatUserProfileActivity", "Exception!!!", e);
            return;
        }
        if (list != null && !list.isEmpty()) {
            ChatRoomUser2 chatRoomUser2 = list.get(0);
            ChatRoom chatRoomById = chatDB.getChatRoomById(chatRoomUser2.getRoomId());
            // Only type 2 rooms are verified and shown; any other type is dropped and the next
            // entry is tried, or nothing happens if it was the last one.
            if (chatRoomById.type != 2) {
                if (list.size() <= 1) {
                    return;
                }
                list.remove(0);
                showPendingInvites(list, chatDB);
                return;
            }
            // The room key saved in preferences under cipherKeys, keyed by room id; with no key
            // for this room the invite is skipped.
            Map<String, String> cipherKeys = AppPreferences.instance.getStringMap("cipherKeys");
            String roomId = chatRoomUser2.getRoomId();
            String cipherKey = cipherKeys.get(roomId);
            // Falling out of the end of this labelled block means a check failed and the invite is
            // skipped; only the break after a successful probe leads on to the dialog.
            verified: {
                if (cipherKey == null) {
                    if (list.size() <= 1) {
                        return;
                    }
                } else {
                    try {
                        Box.Native nativeBox = AGApplication.lazySodium;
                        String roomPrivateKey = chatRoomUser2.getRoomPrivateKey();
                        // Key strings shorter than 10 characters are treated as absent and skip
                        // the invite.
                        if (roomPrivateKey != null && roomPrivateKey.length() >= 10) {
                            String userPublicKey = chatDB.getChatUserById(null).ownerId;
                            String myPrivateKey = AppPreferences.instance.getChatMyPrivateKey();
                            // Flag 2 is Base64.NO_WRAP; malformed Base64 throws and is handled by
                            // the catch below.
                            byte[] publicKeyBytes = Base64.decode(userPublicKey, 2);
                            byte[] privateKeyBytes = Base64.decode(myPrivateKey, 2);
                            byte[] sealedRoomKey = Base64.decode(roomPrivateKey, 2);
                            // A sealed box is the plaintext plus Box.SEALBYTES of overhead, so
                            // this is the size of the opened room key; a decoded value shorter
                            // than that overhead gives a negative size, which throws and is caught
                            // below.
                            byte[] roomKeyBytes = new byte[sealedRoomKey.length - Box.SEALBYTES];
                            // Opens the room key sealed for this user with the user's key pair; if
                            // it cannot be opened the invite is skipped.
                            if (!nativeBox.cryptoBoxSealOpen(roomKeyBytes, sealedRoomKey, sealedRoomKey.length,
                                    publicKeyBytes, privateKeyBytes)) {
                                if (list.size() <= 1) {
                                    return;
                                }
                            } else if (!cipherKey.equals(Base64.encodeToString(roomKeyBytes, 2))) {
                                if (list.size() <= 1) {
                                    return;
                                }
                            } else {
                                String roomPublicKey = chatRoomById.publicKey;
                                String probe = UUID.randomUUID().toString();
                                byte[] roomPublicKeyBytes = Base64.decode(roomPublicKey, 2);
                                byte[] roomSecretKeyBytes = Base64.decode(cipherKey, 2);
                                byte[] probeBytes = probe.getBytes(StandardCharsets.UTF_8);
                                // For a UUID string, 36 UTF-8 bytes, the sealed probe is 36 +
                                // Box.SEALBYTES bytes, and opening it yields 36 bytes again.
                                int sealedLength = probeBytes.length + Box.SEALBYTES;
                                byte[] sealedProbe = new byte[sealedLength];
                                // The stored room key must open what is sealed with the room's public key
                                if (nativeBox.cryptoBoxSeal(sealedProbe, probeBytes, probeBytes.length, roomPublicKeyBytes)
                                        && nativeBox.cryptoBoxSealOpen(new byte[sealedLength - Box.SEALBYTES], sealedProbe,
                                        sealedLength, roomPublicKeyBytes, roomSecretKeyBytes)) {
                                    // Both keys agree with the room, so leave the block and show
                                    // the dialog.
                                    break verified;
                                }
                                if (list.size() <= 1) {
                                    return;
                                }
                            }
                        } else if (list.size() <= 1) {
                            return;
                        }
                        // Reached after a failed check when more entries remain: drop this one and
                        // try the next.
                        list.remove(0);
                        showPendingInvites(list, chatDB);
                        return;
                    } catch (Exception | Error e) {
                        Logger.error("ChatCommonParentActivity", "Exception!!!", e);
                        if (list.size() <= 1) {
                            return;
                        }
                    }
                }
                list.remove(0);
                showPendingInvites(list, chatDB);
                return;
            }
            // Default text, kept when neither a chat name nor a display name is found.
            String message = getString(R.string.chat_you_invited_3);
            ChatRoom chatRoom = chatDB.getChatRoomById(chatRoomUser2.getRoomId());
            ChatRoomRecord chatUserById = chatDB.getChatUserById(chatRoom.ownerId);
            String chatName = chatDB.calculateChatName(chatRoomUser2.getRoomId());
            // An empty chat name becomes null so the message choice below only needs to test for
            // null.
            if (chatName == null || chatName.isEmpty()) {
                chatName = null;
            }
            // The display name falls back in order: lastMessage, then roomName, then cipherKey and
            // ownerName joined (e.g. "A" and "B" give "A, B"), then either one alone, and finally
            // roomName, which may still be null or empty.
            String displayName = chatUserById.lastMessage;
            String roomName = chatUserById.roomName;
            String ownerName = chatUserById.ownerName;
            String userCipherKey = chatUserById.cipherKey;
            if (displayName == null || displayName.isEmpty()) {
                if (roomName == null || roomName.isEmpty()) {
                    if (ownerName != null && !ownerName.isEmpty() && userCipherKey != null && !userCipherKey.isEmpty()) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(userCipherKey);
                        stringBuilder.append(", ");
                        stringBuilder.append(ownerName);
                        displayName = stringBuilder.toString();
                    } else if (ownerName != null && !ownerName.isEmpty()) {
                        displayName = ownerName;
                    } else if (userCipherKey != null && !userCipherKey.isEmpty()) {
                        displayName = userCipherKey;
                    } else {
                        displayName = roomName;
                    }
                } else {
                    displayName = roomName;
                }
            }
            // Picks the text by what is present: chat name only uses chat_you_invited_1, display
            // name only uses chat_you_invited_4, and both use chat_you_invited_2 with the display
            // name first.
            if (chatName != null && (displayName == null || displayName.isEmpty())) {
                message = getString(R.string.chat_you_invited_1, chatName);
            } else if (displayName != null && !displayName.isEmpty() && chatName == null) {
                message = getString(R.string.chat_you_invited_4, displayName);
            } else if (chatName != null) {
                message = getString(R.string.chat_you_invited_2, displayName, chatName);
            }
            Dialog dialog = DialogFactory.DialogBuilders.INSTANCE.createDialog(this, "Invitation to chat", message,
                    "Accept", "Decline", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // Accept records status 0 with the current time, then shows the next
                    // invitation; after the last one it asks whether to join the accepted room
                    // through JoinChatClickListener.
                    chatDB.setRoomUserStatus(chatRoom.id, chatRoomUser2.getUserId(), System.currentTimeMillis(), 0L,
                            "false");
                    if (list.size() > 1) {
                        list.remove(0);
                        ChatCommonParentActivity.this.showPendingInvites(list, chatDB);
                    } else {
                        ChatCommonParentActivity activity = ChatCommonParentActivity.this;
                        String joinedRoomId = chatRoom.id;
                        DialogFactory.DialogBuilders.INSTANCE.createYesNoDialog(activity.selfActivity,
                                R.string.chat_you_joined_title, R.string.chat_you_joined_text,
                                R.string.answer_yes, R.string.answer_no,
                                new JoinChatClickListener(activity, joinedRoomId)).show();
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // Decline records status 3; after the last entry nothing further is shown.
                    chatDB.setRoomUserStatus(chatRoom.id, chatRoomUser2.getUserId(), System.currentTimeMillis(), 3L,
                            "false");
                    if (list.size() > 1) {
                        list.remove(0);
                        ChatCommonParentActivity.this.showPendingInvites(list, chatDB);
                    }
                }
            }, R.layout.alert_dialog_3);
            // Touches outside do not dismiss the dialog, since the rest of the list is only
            // reached through the two button handlers.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Starts a HandlerThread whose name begins with a random UUID so each call's thread is
     * distinct, and posts a ThreadStopper built from that thread and 0 as its first task. Failures
     * are logged rather than thrown.
     */
    public static void startCleanupThread() {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(UUID.randomUUID());
            stringBuilder.append("_ChatCommonParentActivity");
            HandlerThread handlerThread = new HandlerThread(stringBuilder.toString());
            handlerThread.start();
            new Handler(handlerThread.getLooper()).post(new ThreadStopper(handlerThread, 0));
        } catch (Exception e) {
            Logger.error("ChatUserProfileActivity", "Exception!!!", e);
        }
    }
}
