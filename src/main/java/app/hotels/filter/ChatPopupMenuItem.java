/*
 * Holds one popup menu row's data. MenuAdapter reads it on each bind, so a changed icon shows once
 * the row is rebound.
 */
package app.hotels.filter;

/** One row of a ChatPopupMenu: its id for the listener, text, icon and size, background colour. */
public final class ChatPopupMenuItem {
    public final int id;
    public final String title;
    public int icon;
    public final int iconWidth;
    public final int iconHeight;
    /**
     * This is read as a background resource id, with 0 meaning none.
     */
    public int backgroundColor;

    public ChatPopupMenuItem(int id, String title, int icon, int iconWidth, int iconHeight, int backgroundColor) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.backgroundColor = backgroundColor;
    }
}
