/*
 * Holds a popup whose content is a list of FilterEntry rows drawn as checkboxes, plus a select-all
 * button and an OK card. The constructor reads screen metrics, inflates the layout, looks up those
 * views and sets the layout as the popup's content. Items, adapter and listener are left for
 * callers to fill. FilterItemClickListener reaches into items, selectAllButton and the adapter of
 * such a popup when a row is tapped, so the checkbox drawables used here match the ones it sets on
 * the select-all button.
 */
package app.hotels.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cyrotia.audioguide.spb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FullScreenFilterPopup {
    public ArrayList<FilterEntry> items;
    public Context context;
    public WindowManager windowManager;
    public LayoutInflater inflater;
    public View contentView;
    public ListView listView;
    public FullScreenFilterAdapter adapter;
    public RelativeLayout selectAllLayout;
    public ImageView selectAllButton;
    public CardView okCard;
    public float density;
    public int offset = 0;

    public int state = 0;

    public PopupWindow popupWindow;
    /**
     * Declares no methods; FilterItemClickListener casts it to RouteItemCallback to reach the
     * route item and the activity.
     */
    public FullScreenFilterListener listener;
    public int screenWidth;
    public int screenHeight;

    public interface FullScreenFilterListener {
    }

    public final class FullScreenFilterAdapter extends ArrayAdapter<FilterEntry> {

        public HashMap selectionMap = new HashMap();

        public FullScreenFilterAdapter(Context context, List<FilterEntry> items) {
            super(context, 0, items);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            FullScreenViewHolder holder = null;
            FilterEntry item = getItem(position);

            // Rows are inflated once and reused through the holder stored in the view's tag, so
            // every shown field is set again below for each position.
            if (convertView == null) {
                convertView = inflater
                        .inflate(R.layout.map_hotels_filters_full_screen_sub_item, null);
                holder = new FullScreenViewHolder();

                RelativeLayout itemLayout = (RelativeLayout) convertView.findViewById(R.id.item);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox);

                convertView.setTag(holder);
            } else {
                holder = (FullScreenViewHolder) convertView.getTag();
            }

            // Both states set a drawable, so a recycled checkbox never keeps the previous row's
            // state.
            if (item.selected == true) {
                holder.checkBox.setBackgroundResource(R.drawable.ic_background_square_2);
            } else {
                holder.checkBox.setBackgroundResource(R.drawable.ic_background_square);
            }

            holder.title.setText(item.title);

            Drawable id = item.getIcon(holder.icon, this.selectionMap);
            // Unlike the anchored menu there is no fallback image; a null result leaves the icon
            // empty.
            holder.icon.setImageDrawable(id);

            return convertView;
        }
    }

    public static final class FullScreenViewHolder {
        public ImageView icon;
        public TextView title;
        public ImageView checkBox;
    }

    /**
     * Metrics are read before inflating, so density and screen size are ready for callers. No
     * adapter is set, so the list stays empty until one is attached.
     */
    public FullScreenFilterPopup(Context context, int offset) {

        this.offset = offset;
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();

        this.windowManager.getDefaultDisplay().getMetrics(metrics);
        this.density = metrics.density;
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;

        items = new ArrayList<FilterEntry>();

        popupWindow = new PopupWindow(context);
        this.contentView = inflater.inflate(
                R.layout.map_hotels_filters_full_screen_sub, null);

        listView = (ListView) contentView.findViewById(R.id.items);
        this.selectAllButton = (ImageView) contentView.findViewById(R.id.menu_select_all_button);
        selectAllLayout = (RelativeLayout) contentView.findViewById(R.id.menu_select_all_button_RL);
        this.okCard = (CardView) contentView.findViewById(R.id.menu_ok_button);

        this.popupWindow.setContentView(this.contentView);

    }
}
