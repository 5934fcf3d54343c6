/*
 * Shows ILabelledImage items as image-and-title cells using a single layout, chosen at
 * construction. Binding tries an image looked up by the item's image name, sets the title and
 * makes the holder the cell's click listener. An item with id "plusRoute" is drawn as a blue add
 * button with no delete button; other items get a white card, the create-route icon and a visible
 * delete button. A tap goes to the callback given to the constructor, or else to the view's
 * context as an OnChatItemClickListener. The delete button gets a HeaderClickListener only when
 * the callback is also a StringResultCallback.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import com.cyrotia.audioguide.ui.activities.hotels.StringResultCallback;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

import java.util.List;

public final class PoiGridAdapter2 extends RecyclerView.Adapter {
    public Context context;
    /**
     * Left null by the first constructor, so taps then go to the view's context, which must
     * implement OnChatItemClickListener.
     */
    public OnChatItemClickListener callback = null;
    public Integer layoutId = null;
    public List<? extends ILabelledImage> items;

    /**
     * Uses the wide labelled-image layout and no callback.
     */
    public PoiGridAdapter2(Context context, List list) {
        this.context = context;
        this.items = list;
        this.layoutId = Integer.valueOf(R.layout.labeled_image_wide_item);
    }

    /**
     * Takes any layout id; the layout should have cellPoi, title, picture and delete views for
     * full binding.
     */
    public PoiGridAdapter2(Context context, List<? extends ILabelledImage> list, int layoutId, OnChatItemClickListener onChatItemClickListener) {
        this.context = context;
        this.items = list;
        this.layoutId = Integer.valueOf(layoutId);
        this.callback = onChatItemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        PoiViewHolder poiViewHolder = (PoiViewHolder) holder;
        Context context2 = context;
        poiViewHolder.item = (ILabelledImage) poiViewHolder.adapter.items.get(i);
        // The drawable is applied only if both it and the picture view exist; otherwise the view
        // keeps its previous image.
        Drawable imageByName = AppData.getInstance().getImageByName(poiViewHolder.item.getImg(), poiViewHolder.pictureView);
        ImageView imageView = poiViewHolder.pictureView;
        if (imageView != null && imageByName != null) {
            imageView.setImageDrawable(imageByName);
            poiViewHolder.pictureView.setVisibility(View.VISIBLE);
        }
        TextView textView = poiViewHolder.titleText;
        if (textView != null) {
            textView.setText(poiViewHolder.item.getName());
        }
        View view = poiViewHolder.cell;
        if (view != null) {
            // The holder itself handles the tap, reading its current item at click time.
            view.setOnClickListener(poiViewHolder);
        }
        ImageView imageView2 = poiViewHolder.deleteButton;
        // Delete handling is attached only when the callback also implements StringResultCallback;
        // the listener gets the whole holder.
        if (imageView2 != null && poiViewHolder.item != null && (poiViewHolder.adapter.callback instanceof StringResultCallback)) {
            imageView2.setOnClickListener(new HeaderClickListener(poiViewHolder));
        }
        // The "plusRoute" item is drawn as an "add route" button
        if (poiViewHolder.deleteButton != null && poiViewHolder.pictureView != null && poiViewHolder.cell != null && poiViewHolder.titleText != null && poiViewHolder.item != null && "plusRoute".equals(poiViewHolder.item.getId())) {
            View view2 = poiViewHolder.cell;
            if (view2 instanceof CardView) {
                ((CardView) view2).setCardBackgroundColor(context2.getResources().getColor(R.color.color_blue));
            }
            poiViewHolder.titleText.setTextColor(context2.getResources().getColor(R.color.color_white_true));
            poiViewHolder.pictureView.setImageResource(R.drawable.ic_add_white_24dp);
            poiViewHolder.deleteButton.setVisibility(View.GONE);
            return;
        }
        // Ordinary items, and "plusRoute" items whose layout lacks any of the four views, are
        // reset to the normal look here; recycled views need this to undo the blue styling.
        View view3 = poiViewHolder.cell;
        if (view3 != null && (view3 instanceof CardView)) {
            ((CardView) view3).setCardBackgroundColor(context2.getResources().getColor(R.color.color_white_true));
        }
        // Unlike the checks above, these two lines assume the layout has title and picture views.
        poiViewHolder.titleText.setTextColor(context2.getResources().getColor(R.color.color_black));
        poiViewHolder.pictureView.setImageResource(R.drawable.ic_fav_create_route_wrapper);
        ImageView imageView3 = poiViewHolder.deleteButton;
        if (imageView3 != null) {
            imageView3.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Both constructors set layoutId, so the poi_grid_item fallback is used only if it is
        // later set to null.
        return this.layoutId != null ? new PoiViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(this.layoutId.intValue(), viewGroup, false)) : new PoiViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.poi_grid_item, viewGroup, false));
    }

    public final class PoiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ILabelledImage item;
        public View cell;
        public ImageView pictureView;
        public ImageView deleteButton;
        public TextView titleText;
        public PoiGridAdapter2 adapter;

        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            // The constructor's callback takes priority over the context.
            if (callback != null) {
                callback.onItemClick(view, item.getId());
            } else {
                ((OnChatItemClickListener) view.getContext()).onItemClick(view, item.getId());
            }
        }

        public PoiViewHolder(View view) {
            super(view);
            this.cell = view.findViewById(R.id.cellPoi);
            this.titleText = view.findViewById(R.id.title);
            this.pictureView = view.findViewById(R.id.picture);
            this.deleteButton = view.findViewById(R.id.delete);
            this.adapter = PoiGridAdapter2.this;
        }
    }
}
