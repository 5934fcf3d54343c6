/*
 * Starts an audio attachment download when a dialog button is pressed. The history form passes
 * room id, media type and attachment keys to MessagesHistoryActivity.startDownload. The room chat
 * form passes url and message id to CustomHolderMessagesActivity.downloadMedia.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.content.DialogInterface;
import android.view.View;

import java.util.Map;

import app.prefs.AppPreferences;

public final class SendAudioClickListener implements DialogInterface.OnClickListener {
	public final MessagesHistoryActivity activity;
	public final ChatMessage2 messageHolder;
	public final View view;
	public final String roomId;
	public final String mediaType;

	public SendAudioClickListener(MessagesHistoryActivity activity, ChatMessage2 messageHolder, View view, String roomId, String mediaType) {
		this.activity = activity;
		this.messageHolder = messageHolder;
		this.view = view;
		this.roomId = roomId;
		this.mediaType = mediaType;
	}

	/** The room chat's form: the message's media into the local file url, with the room's key pair. */
	public CustomHolderMessagesActivity chatActivity;
	public String url;
	public String messageId;

	public SendAudioClickListener(CustomHolderMessagesActivity chatActivity, View view, String url, String messageId) {
		// The history fields are final, so this form sets them to null but keeps view. onClick
		// tells the two forms apart by whether chatActivity is non-null.
		this(null, null, view, null, null);
		this.chatActivity = chatActivity;
		this.url = url;
		this.messageId = messageId;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		if (chatActivity != null) {
			CustomHolderMessagesActivity.downloadMedia(chatActivity, view, url, messageId, chatActivity.chatRoom.publicKey,
					AppPreferences.instance.getStringMap("cipherKeys").get(chatActivity.roomId3), "AUDIO");
			return;
		}
		// The history form takes the nonce from the attachment's publicKey field and looks up the
		// key in cipherKeys by attachment id.
		String nonce = messageHolder.attachment.publicKey;
		Map<String, String> mapCipherKeys = AppPreferences.instance.getStringMap("cipherKeys");
		String keyPub = mapCipherKeys.get(messageHolder.attachment.id);
		MessagesHistoryActivity.startDownload(activity, view, roomId, mediaType, nonce, keyPub, "AUDIO");
	}
}
