/*
 * Creates a private chat room when the dialog button is pressed. It generates a key pair, stores
 * the room in the local chat database, saves one key in the cipherKeys preference map under the
 * new room id, and opens the room screen. Failures show a toast and remove any partly created
 * room.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.content.DialogInterface;
import android.content.Intent;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import logging.Logger;
import app.prefs.AppPreferences;

public final class CreateRoomClickListener implements DialogInterface.OnClickListener {
	public final ChatStartActivity activity;

	public CreateRoomClickListener(ChatStartActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Map<String, String> cipherKeys = AppPreferences.instance.getStringMap("cipherKeys");
		ChatRoom cr = null;
		try {
			// A null result, or one without exactly two entries, counts as a failed generation.
			// Entry 0 goes on the room; entry 1 goes to the database insert and the map.
			String[] keys = ChatUtils.generateKeyPair();
			if (keys != null && keys.length == 2) {
				long ts = System.currentTimeMillis();
				String roomId = UUID.randomUUID().toString();
				HashSet<String> members = new HashSet<>();
				members.add(ChatStartActivity.currentUser.roomId);

				cr = new ChatRoom();
				cr.id = roomId;
				cr.name = "";
				cr.general = "false";
				cr.type = 2;
				cr.dateCreated = ts;
				cr.ownerId = ChatStartActivity.currentUser.roomId;
				cr.hotelId = activity.roomId;
				cr.sent = "false";
				cr.status = 0;
				cr.publicKey = keys[0];

				long rowId = activity.chatDB.insertChatRoomByMyOwn(cr, members, keys[1]);
				// A row id of 0 is treated as a failed insert, so the room is removed again.
				if (rowId == 0) {
					AGActionBarActivity.showToast(activity.getResources().getString(R.string.something_went_wrong));
					// delete ChatRoom
					activity.chatDB.deleteRoom(cr.id);
				} else {
					// The key map is saved only after a successful insert, so a failed room leaves
					// no key behind.
					cipherKeys.put(roomId, keys[1]);
					AppPreferences.instance.setMap(cipherKeys, "cipherKeys");
					Intent intent = new Intent(activity.self, CustomHolderMessagesActivity.class);
					intent.putExtra("roomId", roomId);
					activity.startActivity(intent);
				}
			} else {
				AGActionBarActivity.showToast(activity.getString(R.string.error_try_again));
			}
		} catch (Exception ex) {
			AGActionBarActivity.showToast(activity.getResources().getString(R.string.something_went_wrong));
			Logger.error("ChatStartActivity", "Exception!!!", ex);
			// cr is still null if the failure came before it was built, and then there is nothing
			// to remove.
			if (cr != null) {
				// delete ChatRoom
				activity.chatDB.deleteRoom(cr.id);
			}
		}
	}
}
