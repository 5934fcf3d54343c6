package app.hotels.filter;

import android.widget.PopupWindow;

/** The toolbar's drop-down menu of a screen, shown in its own popup window. */
public final class ChatPopupMenu {
    public PopupWindow popupWindow;
}
