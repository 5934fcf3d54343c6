/*
 * doInBackground does no work, so running the task only defers notifyDataSetChanged to
 * onPostExecute on the UI thread. The menu comes from the constructor, not from the execute
 * arguments.
 */
package app.tasks;

import android.os.AsyncTask;

import app.hotels.filter.ChatPopupMenu;

/** Redraws a popup menu's rows once the pending changes of its items are in. */
public final class ChatPopupRefreshTask extends AsyncTask<ChatPopupMenu, Void, Void> {
    public final ChatPopupMenu menu;

    public ChatPopupRefreshTask(ChatPopupMenu menu) {
        this.menu = menu;
    }

    @Override
    protected Void doInBackground(ChatPopupMenu... menus) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        menu.adapter.notifyDataSetChanged();
    }
}
