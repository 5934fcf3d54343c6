/*
 * Leaves the current chat room on confirmation. If the user owns the room and reason is not 2, the
 * room's status is set to 1. The user's room status is always set to 1 with the current time. The
 * screen then returns to the room list and, with network, starts the cleanup thread.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.content.DialogInterface;
import android.content.Intent;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import logging.Logger;
import utils.NetworkUtils;

public final class LeaveRoomClickListener implements DialogInterface.OnClickListener {

	public final CustomHolderMessagesActivity activity;
	public final int reason;

	public LeaveRoomClickListener(CustomHolderMessagesActivity activity, int reason) {
		this.activity = activity;
		this.reason = reason;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			if (activity.chatRoom.ownerId.equals(activity.chatUser.roomId)) {
				// user is owner
				if (reason != 2) {
					activity.chatDb.setChatRoomStatus(activity.chatRoom.id, 1L, "false");
				}
			}
			// The database updates come before navigation, so if either throws, the user stays in
			// the room and sees a toast.
			activity.chatDb.setRoomUserStatus(activity.chatRoom.id, activity.chatUser.roomId, System.currentTimeMillis(), 1L, "false");
			Intent intent = new Intent(activity.chatActivity, ChatStartActivity.class);
			activity.startActivity(intent);
			activity.finish();
			if (NetworkUtils.isNetworkAvailable()) {
				ChatCommonParentActivity.startCleanupThread();
			}
		} catch (Exception ex) {
			Logger.error("CustomHolderMessagesActivity", "Exception!!!", ex);
			AGActionBarActivity.showToast(activity.getResources().getString(R.string.something_went_wrong));
		}
	}
}
