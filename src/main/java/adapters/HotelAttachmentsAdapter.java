/*
 * Feeds a RecyclerView with one card per URL in the list. Each bind loads the URL's image into the
 * card through RemoteUrlAccessProvider, with a fallback drawable. A tap on a card either shows a
 * not-found toast or asks the hosting activity to open the attachment at that row's index. The
 * adapter and its holders share the activity and the list, and the item count is the list size.
 */
package adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.providers.RemoteUrlAccessProvider;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelNotificationViewActivity;
import logging.Logger;

import java.util.List;

public final class HotelAttachmentsAdapter extends RecyclerView.Adapter {

    public final HotelInfoHotelNotificationViewActivity activity;
    public final List<String> urls;

    public final class AttachmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imageView;

        public ImageView zoomIcon;

        /**
         * Adapter row index, rewritten on every bind so that a reused holder reports its current
         * row when tapped.
         */
        public int position;

        public AttachmentViewHolder(View convertView) {
            super(convertView);
            CardView cardView = (CardView) convertView.findViewById(R.id.hotelInfoAttachmentsCard);
            imageView = (ImageView) convertView.findViewById(R.id.hotelInfoAttachmentsItemImage);
            TextView titleText = (TextView) convertView.findViewById(R.id.hotelInfoAttachmentsItemTitleText);
            zoomIcon = (ImageView) convertView.findViewById(R.id.zoomIcon);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only an image-view tag that is an Integer equal to 404 selects the toast; a null tag
            // falls through to opening. A tag of another type throws ClassCastException at the
            // cast.
            if (this.imageView.getTag() != null && ((Integer) this.imageView.getTag()).intValue() == 404) {
                Resources r = activity.getResources();
                String message = r.getString(R.string.object_not_found);
                AGActionBarActivity.showToast(message);
            }
            else {
                // The position is passed as a decimal string, so row 3 becomes "3".
                activity.openNotification(v, "" + position);
            }
        }
    }

    public HotelAttachmentsAdapter(HotelInfoHotelNotificationViewActivity notificationViewActivity, List<String> imagesURLs) {
        this.activity = notificationViewActivity;
        this.urls = imagesURLs;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.hotel_info_attachments_list_item, parent, false);
        return new AttachmentViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AttachmentViewHolder avs = (AttachmentViewHolder) holder;
        String url = this.urls.get(position);
        avs.position = position;
        // A null URL, or a layout without the image view, leaves the row unbound.
        if (url != null  && avs.imageView != null) {
            try {
                RemoteUrlAccessProvider.loadDrawable(url, avs.imageView,
                        activity.getResources().getDrawable(R.drawable.w_partly_cloudy_3, null));
            }
            catch (Exception e) {
                // A failed load is logged and the zoom icon is hidden; nothing shown here makes it
                // visible again on a later bind of the same holder.
                Logger.error("HotelInfoAttachmentsRecyclerListAdapter2", "Exception!!!", e);
                avs.zoomIcon.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public int getItemCount() {
        return urls.size();
    }
}
