/*
 * Keeps a menu's items and shows them in a RecyclerView inside a PopupWindow built once in the
 * constructor. Items go in through addItem, which also notifies the inner MenuAdapter; show sizes
 * the window and drops it from an anchor. MenuAdapter reads the menu's items, context, anchor and
 * listener directly, so the listener can be set or replaced after the menu is built.
 */
package app.hotels.filter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.spb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen's drop-down menu in its own popup window: rows of an icon and a text, each handed to
 * the listener when tapped. A toolbar menu drops below its anchor at the screen's end, another
 * one opens beside the anchor.
 */
public final class ChatPopupMenu {

    public interface ChatPopupMenuItemListener {
        boolean onMenuItemClick(ChatPopupMenuItem item, View anchorView);
    }

    public final Context context;
    public final int sizeClass;
    /**
     * show uses this to choose between aligning the popup to the anchor's end and the default
     * drop-down placement.
     */
    public boolean isToolbarMenu;
    public final View anchor;
    public final View contentView;
    public final RecyclerView recyclerView;
    public final List<ChatPopupMenuItem> items = new ArrayList<>();
    public final MenuAdapter adapter = new MenuAdapter();
    public PopupWindow popupWindow;
    public ChatPopupMenuItemListener listener;

    public ChatPopupMenu(Context context, int sizeClass, boolean isToolbarMenu, int layout, View anchor) {
        this.context = context;
        this.sizeClass = sizeClass;
        this.isToolbarMenu = isToolbarMenu;
        this.anchor = anchor;
        contentView = LayoutInflater.from(context).inflate(layout, null);
        recyclerView = contentView.findViewById(R.id.popupMenuRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // The window is focusable and touchable outside, so a tap outside it dismisses it.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
    }

    public void addItem(int id, String title, int icon, int iconWidth, int iconHeight, int backgroundColor) {
        items.add(new ChatPopupMenuItem(id, title, icon, iconWidth, iconHeight, backgroundColor));
        // New rows are always appended, so the inserted position is the last index.
        adapter.notifyItemInserted(items.size() - 1);
    }

    /** Sets the icon of the rows with this id; the caller refreshes the adapter. */
    public void setItemIcon(int id, int icon) {
        for (ChatPopupMenuItem item : items) {
            // Every row with the id changes, since nothing keeps ids unique.
            if (item.id == id) item.icon = icon;
        }
    }

    /** Wider rows on tablets and in landscape. */
    public void show(View anchorView, int sizeClass, int orientation) {
        // Width in pixels is density times 200, plus 50 per sizeClass step, plus 50 in landscape.
        // For example, density 2 with sizeClass 1 in landscape gives 2*(200+50+50)=600. The
        // sizeClass passed here is used, not the field.
        int width = (int) (context.getResources().getDisplayMetrics().density
                * (200 + 50 * sizeClass + (orientation == Configuration.ORIENTATION_LANDSCAPE ? 50 : 0)));
        popupWindow.setWidth(width);
        if (isToolbarMenu) {
            // A null anchorView falls back to the anchor given at construction.
            popupWindow.showAsDropDown(anchorView != null ? anchorView : anchor, 0, 0, Gravity.END);
        } else {
            popupWindow.showAsDropDown(anchorView != null ? anchorView : anchor);
        }
    }

    public void showWithBackground(View anchorView, int sizeClass, int orientation, int colorRes) {
        // The colour goes on both the content view and the window background, so no other colour
        // shows around the rows.
        contentView.setBackgroundColor(context.getResources().getColor(colorRes, null));
        popupWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(colorRes, null)));
        show(anchorView, sizeClass, orientation);
    }

    public final class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.Row> {

        public final class Row extends RecyclerView.ViewHolder {
            public final ImageView icon;
            public final TextView title;

            Row(View view) {
                super(view);
                icon = view.findViewById(R.id.popupMenuItemIcon);
                title = view.findViewById(R.id.popupMenuItemTitle);
            }
        }

        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Row(LayoutInflater.from(context).inflate(R.layout.chat_popup_menu_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Row row, int position) {
            ChatPopupMenuItem item = items.get(position);
            row.icon.setImageResource(item.icon);
            // The icon is resized on every bind to the item's iconWidth and iconHeight as given.
            row.icon.setLayoutParams(new LinearLayout.LayoutParams(item.iconWidth, item.iconHeight));
            row.title.setText(item.title);
            // backgroundColor is used as a resource id, and 0 leaves the row's background as it
            // is.
            if (item.backgroundColor != 0) row.itemView.setBackgroundResource(item.backgroundColor);
            row.itemView.setOnClickListener(v -> {
                // The construction anchor is passed, not the view the popup was shown from. The
                // listener's return value is not used, and this code does not dismiss the popup.
                if (listener != null) listener.onMenuItemClick(item, anchor);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
