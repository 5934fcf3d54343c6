/*
 * Opens a chat user's profile when an item in the users list is clicked, passing the user id in
 * the intent, and records this page as the last page when the activity is destroyed.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.prefs.AppPreferences;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;

/**
 * List of Chat Users Activity
 */
public class ChatUsersListActivity extends AGActionBarActivity implements OnChatItemClickListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        AppPreferences.instance.setLastPageId("class:.chat.ChatUsersListActivity");
    }

    @Override
    public final void onStart() {
        super.onStart();
    }


    @Override
    public final void onChatItemClick(View view, String chatUserId) {
        // A click with no view or no id is ignored without any message.
        if (view == null || chatUserId == null) {
            return;
        }
        Intent intent = new Intent(this, ChatUserProfileActivity.class);
        intent.putExtra("chatUserId", chatUserId);
        startActivity(intent);
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }
}
