package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Replacement for the ChatKit library (not served): the list of a chat, newest message at the
 * bottom.
 */
public class MessagesList extends RecyclerView {

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true));
    }

    public void setAdapter(MessagesListAdapter<?> adapter) {
        // ChatKit also adds a scroll listener here for loading more; this stub does not.
        super.setAdapter(adapter);
    }
}
