/*
 * Builds and positions an anchored popup list of FilterItem rows. The constructor reads screen
 * metrics, creates the PopupWindow and inflates the layout, then bindViews wires the header views
 * into that window. Callers fill items after construction and before showAtAnchor. showAtAnchor
 * sizes the window from the measured title and row texts, builds a FilterAdapter over items and
 * shows the popup near the anchor rectangle. The adapter reads the shared inflater and
 * itemTextSize from the enclosing menu.
 */
package app.hotels.filter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.spb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FilterPopupMenu {
    public ArrayList<FilterItem> items;
    public Context context;
    public WindowManager windowManager;
    public LayoutInflater inflater;
    public View contentView;
    public ListView listView;
    public FilterAdapter adapter;
    public TextView titleView;
    public ImageView selectAllButton;
    public ImageView okButton;
    public ImageView clearButton;
    public float density;
    /**
     * Width in pixels; the starting 300 is replaced by the measured width on each showAtAnchor.
     */
    public int width = 300;

    public float titleTextSize = 16;
    public float itemTextSize = 15;
    public String title;
    /**
     * 0 selects the blue translucent background in showAtAnchor; any other value selects the light
     * gray one.
     */
    public int mode = 0;
    public PopupWindow popupWindow;
    public FilterSelectListener listener;
    public int screenWidth;
    public int screenHeight;

    /**
     * Expects popupWindow, title and titleTextSize to be set already, since the inflated view
     * becomes the window's content and the title is applied here; the constructor creates the
     * window before calling this.
     */
    public final void bindViews(View view) {
        this.contentView = view;

        this.listView = (ListView) contentView.findViewById(R.id.items);
        this.titleView = (TextView) contentView.findViewById(R.id.menu_title);
        this.selectAllButton = (ImageView) contentView.findViewById(R.id.menu_select_all_button);
        this.okButton = (ImageView) contentView.findViewById(R.id.menu_ok_button);
        this.clearButton = (ImageView) contentView.findViewById(R.id.clearSubFilterButton);

        this.titleView.setText(this.title);
        this.titleView.setTextSize(this.titleTextSize);

        this.popupWindow.setContentView(this.contentView);
    }


    public interface FilterSelectListener {
        void onFilterSelected(FilterItem item);
    }

    public final class FilterAdapter extends ArrayAdapter<FilterItem> {

        public HashMap selectionMap = new HashMap();

        public FilterAdapter(Context context, List<FilterItem> items) {
            super(context, 0, items);
        }


        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            FilterViewHolder holder = null;
            FilterItem item = getItem(position);

            if (convertView == null) {

                convertView = inflater
                        .inflate(R.layout.map_hotels_filters_sub_popup_menu_item, null);
                holder = new FilterViewHolder();

                holder.item = (RelativeLayout) convertView.findViewById(R.id.item);
                holder.auxiliaryLayout = (RelativeLayout) convertView.findViewById(R.id.auxillRL);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.checkMark = (ImageView) convertView.findViewById(R.id.filter_check);

                convertView.setTag(holder);
            } else {
                holder = (FilterViewHolder) convertView.getTag();
            }

            // Rows with no positive background resource fall back to the same blue translucent
            // color used for the popup in mode 0.
            if (item.backgroundResId > 0) {
                holder.item.setBackgroundResource(item.backgroundResId);
            } else {
                holder.item.setBackgroundResource(R.color.color_blue_popup_menu_transparent_2);
            }
            // Recycled rows may still show an earlier row's check mark, so it is hidden first and
            // shown again only for selected items.
            holder.checkMark.setVisibility(View.GONE);

            if (item.selected == true) {
                holder.checkMark.setVisibility(View.VISIBLE);
            }

            holder.title.setText(item.title);

            holder.title.setTextSize(itemTextSize);

            // A null icon from the item falls back to a fixed drawable, so no row keeps a stale
            // image from a recycled view.
            Drawable id = item.getIcon(holder.icon, selectionMap);
            if (id != null)
                holder.icon.setImageDrawable(id);
            else
                holder.icon.setImageResource(R.drawable.info_512_orange);

            // Both the icon's container and the icon are forced to a square of item.iconSize
            // pixels; the icon's layout params must be MarginLayoutParams for the cast below.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(item.iconSize, item.iconSize);
            holder.auxiliaryLayout.setLayoutParams(lp);

            final MarginLayoutParams iconLp = ((MarginLayoutParams) holder.icon
                    .getLayoutParams());
            iconLp.height = item.iconSize;
            iconLp.width = item.iconSize;
            holder.icon.setLayoutParams(iconLp);

            return convertView;
        }
    }

    public static final class FilterViewHolder {
        public RelativeLayout item;
        public RelativeLayout auxiliaryLayout;
        public ImageView icon;
        public TextView title;
        public ImageView checkMark;
    }

    public FilterPopupMenu(Context context, String sTitle, int parentMenuShowFlag) {
        // Any positive flag enlarges the title to 18 and the rows to 17, up from the defaults of
        // 16 and 15.
        if (parentMenuShowFlag > 0) {
            this.titleTextSize = 18;
            this.itemTextSize = 17;
        }
        this.mode = 0;
        this.title = sTitle;
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();

        // Density converts the dp constants in showAtAnchor to pixels, and the screen size bounds
        // the popup's width and vertical position.
        this.windowManager.getDefaultDisplay().getMetrics(metrics);
        this.density = metrics.density;
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        items = new ArrayList<>();

        popupWindow = new PopupWindow(context);
        bindViews(inflater.inflate(
                R.layout.map_hotels_filters_sub_popup_menu, null));
    }

    public final void showAtAnchor(View anchor, Rect rec) {

        // Returning on an empty list also protects the items.get(0) reads further down.
        if (items.size() == 0 || anchor == null) {
            return;
        }
        int[] windowPos = new int[2];
        int xPos = 0;
        int yPos = 0;

        anchor.getLocationOnScreen(windowPos);

        int widthcount = items.size();
        yPos = rec.bottom;
        xPos = (rec.right + rec.left) / 2 - this.width / 2;
        Paint paintTitle = new Paint();
        paintTitle.setTextSize(this.titleTextSize * this.density);
        float titleLen = paintTitle.measureText(this.titleView.getText().toString());

        // Title width plus 160 dp of fixed room in all; with density 2 and a 200 px title this
        // gives 520.
        int requiredMinWidth = (int) (titleLen + 50 * this.density + 50 * this.density + 20 * this.density + 40 * this.density);

        Paint paint = new Paint();
        paint.setTextSize(this.itemTextSize * this.density);
        int iconSize = 0;
        int maxlenaux = 0;
        int linelen = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).iconSize > iconSize) iconSize = items.get(i).iconSize;
            linelen = (int) paint.measureText(items.get(i).title);
            if (linelen > maxlenaux) maxlenaux = linelen;
        }

        // Widest row text plus the largest icon plus 60 dp; for a 150 px text and a 64 px icon at
        // density 2 this is 334.
        int nominimal = (int) (maxlenaux + iconSize + 60 * this.density);

        // A title needing more than three times the row width is cut to 70 percent, so with rows
        // of 334 a title width of 1100 becomes 770.
        if (requiredMinWidth > nominimal * 3) requiredMinWidth *= 0.7f;

        // The larger of the two wins, then it is capped at 85 percent of the screen, which is 918
        // px on a 1080 px screen.
        requiredMinWidth = Math.max(nominimal, requiredMinWidth);
        if (requiredMinWidth > this.screenWidth * 0.85f) requiredMinWidth = (int)(this.screenWidth * 0.85f);

        this.width = requiredMinWidth;
        // Centers the popup horizontally on the anchor rectangle now that the final width is
        // known.
        xPos = (rec.right + rec.left) / 2 - this.width / 2;
        this.popupWindow.setWidth(this.width);
        this.popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setAnimationStyle(android.R.style.Animation_Translucent);
        if (this.mode == 0) {
            this.popupWindow.setBackgroundDrawable(this.context
                    .getResources().getDrawable(R.color.color_blue_popup_menu_transparent_2));
        } else {
            this.popupWindow.setBackgroundDrawable(this.context
                    .getResources().getDrawable(R.color.color_light_gray_3_transparent));
        }
        // A new adapter is made on every show, so the list reflects the current items.
        this.adapter = new FilterAdapter(this.context, this.items);

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new FilterPopupItemClickListener(this));

        int altdelta = 0;

        // Estimated list height: one row per item plus three rows of header and buttons
        if ((widthcount * items.get(0).iconSize + 3 * items.get(0).iconSize) >= this.screenHeight) {
            // A list estimated at least as tall as the screen is pinned to the top.
            yPos = 0;
        } else {
            if ((widthcount * items.get(0).iconSize + 3 * items.get(0).iconSize) + yPos > this.screenHeight) {
                // Otherwise the popup is shifted up by its overflow: five rows of 100 px estimate
                // 800, so a popup starting at bottom 1500 on a 1920 px screen moves up 380 to
                // 1120.
                altdelta = ((widthcount * items.get(0).iconSize + 3 * items.get(0).iconSize) + yPos) - this.screenHeight;
                yPos = yPos - altdelta;
            }
        }

        this.popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }
}
