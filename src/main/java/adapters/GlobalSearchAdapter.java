/*
 * Shows search results in a RecyclerView, where each entry is either a GlobalSearchHeader or a
 * labelled image item, all inflated from one layout. onBindViewHolder first resets the shared
 * views to a hidden baseline. It then styles the card as a header, according to its header type,
 * or as an item with picture, title and optional info badge. Item sizes come from the optional
 * ColumnConfig. Clicks go to the HotelItemListener when one was given, with a type string taken
 * from the item's class, and otherwise to the hosting context as an OnChatItemClickListener.
 */
package adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.GlobalSearchHeader;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import com.cyrotia.audioguide.ui.activities.hotels.HotelItemListener;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import com.cyrotia.mtg.model.mobile.Poi;

import java.util.List;

public final class GlobalSearchAdapter extends RecyclerView.Adapter {

    public final Context context;
    public final List<? extends ILabelledImage> items;
    /**
     * Always the global search item layout; every view type uses it.
     */
    public final Integer layoutId;
    /**
     * Optional column sizing; when null, item pictures and titles keep the sizes from the layout.
     */
    public final AGActionBarActivity.ColumnConfig imageSize;
    /**
     * May be null, in which case onClick falls back to the view's context.
     */
    public final HotelItemListener selectionCallback;

    public GlobalSearchAdapter(Context context, List<? extends ILabelledImage> items, AGActionBarActivity.ColumnConfig imageSize, HotelItemListener selectionCallback) {
        this.context = context;
        this.items = items;
        this.layoutId = R.layout.global_search_item;
        this.imageSize = imageSize;
        this.selectionCallback = selectionCallback;
    }

    /**
     * Holds the views of the single layout; item is replaced on each bind so the click handler
     * sees the entry at the current position.
     */
    public final class GlobalSearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final CardView outerCard;
        public ILabelledImage item;
        public final TextView infoText;
        public ImageView arrowIcon;
        public CardView showOnMapCard;

        public TextView titleView;
        public ImageView pictureView;
        public final TextView informationView;

        public GlobalSearchViewHolder(View view) {
            super(view);
            this.outerCard = view.findViewById(R.id.card_view_outer);
            this.infoText = view.findViewById(R.id.infoItem);
            this.arrowIcon = view.findViewById(R.id.arrowIcon);
            this.showOnMapCard = view.findViewById(R.id.buttonShowOnMapCV);
            this.titleView = view.findViewById(R.id.title);
            this.pictureView = view.findViewById(R.id.picture);
            this.informationView = view.findViewById(R.id.information);
        }

        @Override
        public void onClick(View view) {
            if (selectionCallback != null) {
                String type;
                // Poi maps to "poi", Node to "node" and a header to "header"; any other item gets
                // an empty string, and the id and the item itself are passed along with it.
                if (item instanceof Poi) type = "poi";
                else if (item instanceof Node) type = "node";
                else if (item instanceof GlobalSearchHeader) type = "header";
                else type = "";
                selectionCallback.onItemSelected(view, item.getId(), type, item);
            } else {
                // Without a callback the view's context must implement OnChatItemClickListener, or
                // the cast throws.
                OnChatItemClickListener listener = (OnChatItemClickListener) view.getContext();
                listener.onItemClick(view, item.getId());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new GlobalSearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GlobalSearchViewHolder viewHolder = (GlobalSearchViewHolder) holder;
        Context c = context;
        viewHolder.item = items.get(position);

        // The corner radius is restored on every bind because headers set it to zero and holders
        // are reused.
        viewHolder.outerCard.setRadius(c.getResources().getDimension(R.dimen.corner_radius));

        // Arrow, map button and picture start hidden on every bind and are shown again only by the
        // branch that needs them, so nothing carries over from a row bound earlier.
        viewHolder.arrowIcon.setVisibility(View.GONE);
        viewHolder.showOnMapCard.setVisibility(View.GONE);

        viewHolder.pictureView.setVisibility(View.GONE);

        // The holder itself handles clicks on the outer card.
        viewHolder.outerCard.setOnClickListener(viewHolder);

        if (viewHolder.item instanceof GlobalSearchHeader) {

            //header
            viewHolder.infoText.setVisibility(View.VISIBLE);

            // Headers of every type lose elevation and rounded corners.
            viewHolder.outerCard.setCardElevation(0.0f);
            viewHolder.outerCard.setRadius(0.0f);

            GlobalSearchHeader header = (GlobalSearchHeader) viewHolder.item;
            // Types 0 and 3 are drawn as a bold 19sp section title on a transparent card.
            if (header.getHeaderType() == 0
                    || header.getHeaderType() == 3) {

                viewHolder.outerCard.setCardBackgroundColor(c.getResources().getColor(R.color.color_transparent));
                viewHolder.outerCard.setCardElevation(0);

                header.getHeaderType();
                viewHolder.infoText.setTypeface(null, Typeface.BOLD);
                viewHolder.infoText.setTextSize(19f);
                // The show-on-map button appears only for a section with at least one child item.
                if (!header.getChildItems().isEmpty()) {
                    viewHolder.showOnMapCard.setVisibility(View.VISIBLE);
                }

            } else if (header.getHeaderType() == 1) {

                // For type 1 an arrow points up when the header is expanded and down when
                // collapsed, tinted red on a gray card; other header types get no extra styling.
                viewHolder.arrowIcon.setVisibility(View.VISIBLE);

                viewHolder.arrowIcon.setImageDrawable(c.getResources().getDrawable(header.isExpanded()
                        ? R.drawable.ic_keyboard_arrow_up_black_48dp
                        : R.drawable.ic_keyboard_arrow_down_black_48dp));

                viewHolder.arrowIcon.setColorFilter(ContextCompat.getColor(c, R.color.color_toolbar_red), PorterDuff.Mode.SRC_IN);

                viewHolder.outerCard.setCardBackgroundColor(c.getResources().getColor(com.stfalcon.chatkit.R.color.color_gray_border));
            }

            // Headers show only the info text, filled with the header name.
            viewHolder.titleView.setVisibility(View.GONE);
            viewHolder.informationView.setVisibility(View.GONE);

            viewHolder.infoText.setText(viewHolder.item.getName());

        } else {

            //item
            viewHolder.infoText.setVisibility(View.GONE);

            viewHolder.titleView.setVisibility(View.VISIBLE);

            // Item cards go back to white, since a reused holder may still carry a header's
            // background.
            viewHolder.outerCard.setCardBackgroundColor(c.getResources().getColor(R.color.color_white));

            Drawable image = AppData.getInstance().
                    getImageByName(viewHolder.item.getImg(), viewHolder.pictureView);
            // The picture is shown only when the view exists and AppData returns a drawable for
            // the image name; otherwise it stays hidden from the reset above.
            if (viewHolder.pictureView != null && image != null) {
                viewHolder.pictureView.setImageDrawable(image);
                viewHolder.pictureView.setVisibility(View.VISIBLE);
            }
            viewHolder.titleView.setText(viewHolder.item.getName());

            String info = AppData.getInstance().getImageInfoByName(viewHolder.item.getImg());
            // The info badge is shown with a click listener only when AppData has info text for
            // the image; otherwise the listener is cleared so a reused holder cannot open another
            // item's info.
            if (info != null) {
                viewHolder.informationView.setVisibility(View.VISIBLE);
                viewHolder.informationView.setOnClickListener(new ImageInfoClickListener(c, info));
            } else {
                viewHolder.informationView.setVisibility(View.GONE);
                viewHolder.informationView.setOnClickListener(null);
            }

            AGActionBarActivity.ColumnConfig imageSize = this.imageSize;
            if (imageSize != null) {
                // Picture width is the column's itemWidth and its height is 0.7 of that, with the
                // title 0.3 of the picture height; an itemWidth of 300 gives a 300 × 210 picture
                // and a 300 × 63 title.
                int width = (int) imageSize.itemWidth;
                int height = (int) (imageSize.itemWidth * 0.7f);
                viewHolder.titleView.getLayoutParams().width = width;
                viewHolder.titleView.getLayoutParams().height = (int) (height * 0.3f);
                viewHolder.pictureView.getLayoutParams().width = width;
                viewHolder.pictureView.getLayoutParams().height = height;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
