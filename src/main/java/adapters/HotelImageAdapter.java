/*
 * Shows one card per named list and picks its image from the hotel or city media-URL maps of the
 * shared AppData container, chosen by isHotel. The list's first entry is looked up first, then its
 * file shortcut. The map value is prefixed to the key to form the name passed to
 * AppData.getImageByName, and the title is set only when an image is found. If neither key is
 * present and a network is available, a third lookup uses a PDF name derived from the first entry
 * in the language-specific map. Taps go to the listener with the row index as a string.
 */
package adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;
import com.cyrotia.mtg.model.misc.NamedList;
import utils.NetworkUtils;
import logging.Logger;

import java.util.List;

public final class HotelImageAdapter extends RecyclerView.Adapter {
    public final OnChatItemClickListener listener;
    public final List<NamedList> lists;
    public final boolean isHotel;

    public final class HotelImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imageView;
        public TextView titleText;
        public ImageView zoomIcon;
        /**
         * Row index from the latest bind; onClick sends it as a string.
         */
        public int position;

        public HotelImageViewHolder(View convertView) {
            super(convertView);
            CardView cardView = (CardView) convertView.findViewById(R.id.hotelInfoAttachmentsCard);
            imageView = (ImageView) convertView.findViewById(R.id.hotelInfoAttachmentsItemImage);
            titleText = (TextView) convertView.findViewById(R.id.hotelInfoAttachmentsItemTitleText);
            zoomIcon = (ImageView) convertView.findViewById(R.id.zoomIcon);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.openNotification(v, "" + position);
        }
    }

    /**
     * The list is held, not copied, so its size drives getItemCount and later changes to it need
     * the usual RecyclerView notifications.
     */
    public HotelImageAdapter(OnChatItemClickListener listener, List<NamedList> textNotificationView, boolean isHotel) {
        this.lists = textNotificationView;
        this.isHotel = isHotel;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.hotel_info_attachments_list_item, parent, false);
        return new HotelImageViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HotelImageViewHolder imageHolder = (HotelImageViewHolder) holder;
        // A null entry at this position is allowed and produces an empty card.
        NamedList list = lists.get(position);

        imageHolder.position = position;
        if (imageHolder.imageView != null)
            imageHolder.imageView.setImageDrawable(null);
        if (imageHolder.titleText != null)
            imageHolder.titleText.setText("");
        // The image and title are cleared first. Rows with a null or empty list, or no image
        // view, are then left empty. A missing container also returns after the clear.
        if (list != null && list.getList() != null && !list.getList().isEmpty() && imageHolder.imageView!=null) {
            // AppData is read on every bind, so a container replaced later is picked up on the
            // next bind.
            AppData ap = AppData.getInstance();
            AppDataContainer container = ap.getContainer();
            if (container == null)
                return;

            if (isHotel) {
                // Hotel lookup order is first entry, then file shortcut. For example, a first
                // entry "lobby.jpg" that maps to base B gives the image name B + "lobby.jpg".
                if (container.hotelMediaUrls != null && container.hotelMediaUrls.containsKey(list.getList().get(0))) {
                    Drawable image = AppData.getInstance().getImageByName(container.hotelMediaUrls.get(list.getList().get(0)) + list.getList().get(0), imageHolder.imageView);
                    imageHolder.titleText.setText(list.getName());
                    imageHolder.imageView.setImageDrawable(image);
                } else if (container.hotelMediaUrls != null && container.hotelMediaUrls.containsKey(list.getFileShortcut())) {
                    Drawable image = AppData.getInstance().getImageByName(container.hotelMediaUrls.get(list.getFileShortcut()) + list.getFileShortcut(), imageHolder.imageView);
                    imageHolder.titleText.setText(list.getName());
                    imageHolder.imageView.setImageDrawable(image);
                } else {
                    // Without a network connection the row stays cleared.
                    if (NetworkUtils.isNetworkAvailable()) {
                        try {
                            // Builds the key from the text before the first "-", removes a
                            // trailing ".jpg" and adds ".pdf". For example, "menu.jpg-2" gives
                            // "menu.jpg", then "menu", then "menu.pdf". The image name still uses
                            // the full first entry.
                            String string2 = list.getList().get(0).split("-")[0];
                            String string3 = string2.contains(".jpg") ? string2.substring(0, string2.length() - 4) : string2;
                            string3 = string3 + ".pdf";
                            if (container.hotelLangMediaUrls != null && container.hotelLangMediaUrls.containsKey(string3)) {
                                Drawable image = AppData.getInstance().getImageByName(container.hotelLangMediaUrls.get(string3) + list.getList().get(0), imageHolder.imageView);
                                imageHolder.titleText.setText(list.getName());
                                imageHolder.imageView.setImageDrawable(image);
                            }
                        } catch (Exception e) {
                            Logger.error("HotelInfoImagesRecyclerListAdapter", "Exception!!!", e);
                        }
                    }
                }
            } else {
                // City rows repeat the same lookups against the city maps.
                if (container.cityMediaUrls != null && container.cityMediaUrls.containsKey(list.getList().get(0))) {
                    Drawable image = AppData.getInstance().getImageByName(container.cityMediaUrls.get(list.getList().get(0)) + list.getList().get(0), imageHolder.imageView);
                    imageHolder.titleText.setText(list.getName());
                    imageHolder.imageView.setImageDrawable(image);
                } else if (container.cityMediaUrls != null && container.cityMediaUrls.containsKey(list.getFileShortcut())) {
                    Drawable image = AppData.getInstance().getImageByName(container.cityMediaUrls.get(list.getFileShortcut()) + list.getFileShortcut(), imageHolder.imageView);
                    imageHolder.titleText.setText(list.getName());
                    imageHolder.imageView.setImageDrawable(image);
                } else {
                    if (NetworkUtils.isNetworkAvailable()) {
                        try {
                            String string2 = list.getList().get(0).split("-")[0];
                            String string3 = string2.contains(".jpg") ? string2.substring(0, string2.length() - 4) : string2;
                            string3 = string3 + ".pdf";
                            if (container.cityLangMediaUrls != null && container.cityLangMediaUrls.containsKey(string3)) {
                                Drawable image = AppData.getInstance().getImageByName(container.cityLangMediaUrls.get(string3) + list.getList().get(0), imageHolder.imageView);
                                imageHolder.titleText.setText(list.getName());
                                imageHolder.imageView.setImageDrawable(image);
                            }
                        } catch (Exception e) {
                            Logger.error("HotelInfoImagesRecyclerListAdapter", "Exception!!!", e);
                        }
                    }
                }


                // This styling runs only for city rows, after the lookups, whether or not an image
                // was found: the title turns black and the zoom icon gets its drawable with no
                // background.
                imageHolder.titleText.setTextColor(Color.BLACK);
                imageHolder.zoomIcon.setBackground(null);
                imageHolder.zoomIcon.setImageResource(R.drawable.zoom_96);
                // The icon side is 50 dp, or 70 dp when deviceSizeClass is 2. At density 2.0 that
                // is 100 or 140 px, with left and top margins of 32 px.
                int size = (int) (50 * AGActionBarActivity.displayMetrics.density);
                if (AGActionBarActivity.deviceSizeClass == 2)
                    size = (int) (70 * AGActionBarActivity.displayMetrics.density);
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(size, size);
                flp.leftMargin = flp.topMargin = (int) (16 * AGActionBarActivity.displayMetrics.density);
                imageHolder.zoomIcon.setLayoutParams(flp);
            }
        }
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }
}
