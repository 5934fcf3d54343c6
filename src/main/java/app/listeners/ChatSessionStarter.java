/*
 * Permission callback that opens ChatSessionActivity once permissions are granted, passing the
 * user id and the chat-user id. The room id and the audio-only flag are added only when they are
 * non-null, so the started activity finds them absent rather than null.
 */
package app.listeners;

import android.content.Intent;

import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;

public final class ChatSessionStarter extends PermissionRequestListener {
    public final AGActionBarActivity activity;
    public final String userId;
    public final String chatUserId;
    public final String roomId;
    public final Boolean isOnlyAudio;
    public ChatSessionStarter(AGActionBarActivity activity, String userId, String chatUserId, String roomId, Boolean isOnlyAudio) {
        this.activity = activity;
        this.userId = userId;
        this.chatUserId = chatUserId;
        this.roomId = roomId;
        this.isOnlyAudio = isOnlyAudio;
    }

    @Override
    public void onPermissionsGranted() {
        // The superclass's granted handling runs before the new activity is started.
        super.onPermissionsGranted();
        Intent intent = new Intent(activity, ChatSessionActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("chatUserId", chatUserId);
        // With no roomId, the extra is simply not put, and readers of the intent get their default
        // for that key.
        if (roomId != null) {
            intent.putExtra("roomId", roomId);
        }
        if (isOnlyAudio != null) {
            intent.putExtra("isOnlyAudio", isOnlyAudio);
        }
        activity.startActivity(intent);
    }
}
