package com.stfalcon.chatkit.messages;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the ChatKit library (not served): the messages of a MessagesList, newest first,
 * each shown by the holder that MessageHolders gives for its kind. Clicks on registered views
 * reach their listener; reaching the oldest message asks the load-more listener for more.
 */
public class MessagesListAdapter<M extends IMessage> extends RecyclerView.Adapter<MessageHolders.BaseMessageViewHolder<M>> {

    public interface OnMessageViewClickListener<M extends IMessage> {
        void onMessageViewClick(View view, M message);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    /**
     * Holds messages only; ChatKit also inserts date header rows, which this stub never adds.
     */
    private final List<M> items = new ArrayList<>();
    private final List<Integer> clickViewIds = new ArrayList<>();
    private final List<OnMessageViewClickListener<M>> clickListeners = new ArrayList<>();
    private OnLoadMoreListener loadMoreListener;
    private MessageHolders.ContentChecker<IMessage> checker;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType(items.get(position), senderId, checker);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public MessageHolders.BaseMessageViewHolder<M> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return (MessageHolders.BaseMessageViewHolder<M>) holders.create(parent, viewType, imageLoader);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolders.BaseMessageViewHolder<M> holder, int position) {
        M message = items.get(position);
        holder.onBind(message);
        for (int i = 0; i < clickViewIds.size(); i++) {
            View view = holder.itemView.findViewById(clickViewIds.get(i));
            OnMessageViewClickListener<M> listener = clickListeners.get(i);
            if (view != null) {
                view.setOnClickListener(v -> listener.onMessageViewClick(v, message));
            }
        }
        // ChatKit asks for more from a scroll listener with a counted page; here the request comes
        // each time the last row is bound, always with page 0.
        if (position == items.size() - 1 && loadMoreListener != null) {
            loadMoreListener.onLoadMore(0, items.size());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addToStart(M message, boolean scroll) {
        // The scroll argument is ignored; ChatKit scrolls to the new message when it is true.
        items.add(0, message);
        notifyItemInserted(0);
    }

    /** Adds older messages after the ones shown (reverse: the list is oldest first). */
    public void addToEnd(List<M> messages, boolean reverse) {
        int start = items.size();
        for (int i = 0; i < messages.size(); i++) {
            // With reverse the list is read back to front and left unchanged, whereas ChatKit
            // reverses the caller's list in place.
            items.add(messages.get(reverse ? messages.size() - 1 - i : i));
        }
        notifyItemRangeInserted(start, messages.size());
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void delete(M message) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(message.getId())) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    public void delete(List<M> messages) {
        for (M message : messages) {
            delete(message);
        }
    }

    /** Binds every row again, for example after the users' names changed. */
    public void refreshAll() {
        notifyDataSetChanged();
    }

    /** A listener that is also a ContentChecker tells the voice and video messages apart. */
    @SuppressWarnings("unchecked")
    public void registerViewClickListener(int viewId, OnMessageViewClickListener<M> listener) {
        if (listener instanceof MessageHolders.ContentChecker) {
            checker = (MessageHolders.ContentChecker<IMessage>) listener;
        }
        clickViewIds.add(viewId);
        clickListeners.add(listener);
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }
}
