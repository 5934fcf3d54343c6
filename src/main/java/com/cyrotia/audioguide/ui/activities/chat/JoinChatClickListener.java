/*
 * A dialog click handler that opens the messages screen for the stored room id, passed as the
 * roomId extra. It never checks which button was pressed, so it must be attached only to the
 * button that should open the room.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.content.DialogInterface;
import android.content.Intent;

/** "Yes" on the joined-a-chat question: opens the room that the user has just joined. */
public final class JoinChatClickListener implements DialogInterface.OnClickListener {
    public final ChatCommonParentActivity activity;
    public final String roomId;

    public JoinChatClickListener(ChatCommonParentActivity activity, String roomId) {
        this.activity = activity;
        this.roomId = roomId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, CustomHolderMessagesActivity.class);
        intent.putExtra("roomId", roomId);
        activity.startActivity(intent);
    }
}
