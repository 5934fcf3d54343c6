/*
 * Shows a list of partner history entries in three row layouts, chosen by each entry's view type:
 * type 1 is a header text, type 2 an alternate card, and any other value the default card. Binding
 * fills in the title, location and thumbnail, and turns the delete, remove, reminder and
 * admin-marker views on or off from the entry's state and from AppPreferences. The thumbnail is
 * requested from a file in a local cache folder through Glide, and a listener is given the holder,
 * the remote URL and the file name. Clicks on tagged views pass the tag to the hosting
 * HotelInfoPartnersHistoryActivity, throttled by one lastClickTime that the whole adapter shares.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import android.graphics.drawable.Drawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import utils.NetworkUtils;
import app.prefs.AppPreferences;
import com.cyrotia.audioguide.data.hotels.PartnerHistoryData;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatRoomRecord;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPartnersHistoryActivity;
import utils.BitmapDecoder;
import logging.Logger;

import java.io.File;
import java.util.List;

public final class PartnerHistoryAdapter extends RecyclerView.Adapter<PartnerHistoryAdapter.PartnerViewHolder> {
    public final Activity activity;
    public final List<PartnerHistoryData> partners;
    public final Integer layoutId;
    public final AGActionBarActivity.ColumnConfig sizeProvider;
    /**
     * Picks the card height ratio in the holder constructor: 2 gives 0.7 of the item width, any
     * other value gives 0.6.
     */
    public final int mode;
    /**
     * Taken once from NetworkUtils.isNetworkAvailable() in the constructor and not updated
     * afterwards.
     */
    public final boolean hasOfflineData;
    /**
     * Folder where thumbnails are looked up by file name; the constructor makes sure it exists.
     */
    public final String cacheDir;
    /**
     * Stored on the adapter rather than on each holder, so the two-second throttle covers taps on
     * every row together.
     */
    public long lastClickTime;
    /**
     * Null when the chat database file is absent; otherwise it is compared against partner ids to
     * show the admin marker.
     */
    public ChatRoomRecord chatUser;

    public final class PartnerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView cell2Card;
        CardView adminMarkerCard;
        LinearLayout deleteOfflineLayout;
        LinearLayout removeFromHistoryLayout;
        ImageView pictureView;
        TextView headerText;
        CardView cellCard;
        TextView titleText;
        TextView reminderText;
        TextView locationText;
        final PartnerHistoryAdapter adapter = PartnerHistoryAdapter.this;

        @Override
        public void onClick(View view) {
            // Only views whose tag was set to a partner id during binding are handled; views with
            // no tag set are ignored.
            if (view == null || view.getTag() == null) return;
            long clickTime = System.currentTimeMillis();
            // ignore repeated clicks within two seconds
            if (clickTime - lastClickTime < 2000) return;
            lastClickTime = clickTime;
            Context context = view.getContext();
            // If the view's context is any other kind of activity, the click is dropped without
            // any other effect.
            final HotelInfoPartnersHistoryActivity activity = (context instanceof HotelInfoPartnersHistoryActivity ?
                    (HotelInfoPartnersHistoryActivity) view.getContext() : null);
            if (activity != null) {
                // The view is passed together with its tag, so the activity can tell whether the
                // card, the delete view or the remove view was tapped.
                activity.onPartnerAction(view, (String) view.getTag());
            }
        }

        /**
         * The view type decides which child views exist, and fields outside the chosen branch stay
         * null; binding relies on those null checks. mode comes from the outer adapter.
         */
        PartnerViewHolder(View v, int vt, AGActionBarActivity.ColumnConfig sizeProvider) {
            super(v);
            if (vt == 1) {
                headerText = (TextView) v.findViewById(R.id.pleaseSelectText);
            } else if (vt == 2) {
                cell2Card = v.findViewById(R.id.cell2);
                cell2Card.setOnClickListener(this);
                deleteOfflineLayout = v.findViewById(R.id.deleteOfflineStuffLL);
                deleteOfflineLayout.setOnClickListener(this);
                locationText = v.findViewById(R.id.countryAndCityTitles);
                titleText = v.findViewById(R.id.partnerTitle);
                reminderText = v.findViewById(R.id.subscribeForNewsReminder);
                pictureView = v.findViewById(R.id.picture);
                cell2Card.setOnClickListener(this);
                cell2Card.setClickable(true);
                // In this branch cellCard is still null, so only cell2Card is resized; for
                // example, an itemWidth of 400 gives a height of 280 in mode 2 and 240 otherwise.
                if (mode == 2) {
                    if (cellCard != null) {
                        cellCard.getLayoutParams().height = (int) (sizeProvider.itemWidth * 0.7f);
                    }
                    if (cell2Card != null) {
                        cell2Card.getLayoutParams().height = (int) (sizeProvider.itemWidth * 0.7f);
                    }
                } else {
                    if (cellCard != null) {
                        cellCard.getLayoutParams().height = (int) (sizeProvider.itemWidth * 0.6f);
                    }
                    if (cell2Card != null) {
                        cell2Card.getLayoutParams().height = (int) (sizeProvider.itemWidth * 0.6f);
                    }
                }
                // Resources come from the adapter's activity, not from the inflated view's
                // context.
                cell2Card.setForeground(activity.getResources().getDrawable(R.drawable.ripple_effect_4));
                adminMarkerCard = v.findViewById(R.id.iAmAdminMarker_CV);
            } else {
                // Default layout: only this branch has the remove-from-history view, and here
                // cell2Card stays null.
                cellCard = v.findViewById(R.id.cell);
                cellCard.setOnClickListener(this);
                deleteOfflineLayout = v.findViewById(R.id.deleteOfflineStuffLL);
                deleteOfflineLayout.setOnClickListener(this);
                removeFromHistoryLayout =
                        v.findViewById(R.id.removePartnerFromHistoryLL);
                removeFromHistoryLayout.setOnClickListener(this);
                locationText = v.findViewById(R.id.countryAndCityTitles);
                titleText = v.findViewById(R.id.partnerTitle);
                reminderText = v.findViewById(R.id.subscribeForNewsReminder);
                pictureView = v.findViewById(R.id.picture);
                if (mode == 2) {
                    if (cellCard != null) {
                        cellCard.getLayoutParams().height = (int) (sizeProvider.itemWidth * 0.7f);
                    }
                    if (cell2Card != null) {
                        cell2Card.getLayoutParams().height = (int) (sizeProvider.itemWidth * 0.7f);
                    }
                } else {
                    if (cellCard != null) {
                        cellCard.getLayoutParams().height = (int) (sizeProvider.itemWidth * 0.6f);
                    }
                    if (cell2Card != null) {
                        cell2Card.getLayoutParams().height = (int) (sizeProvider.itemWidth * 0.6f);
                    }
                }
                cellCard.setForeground(activity.getResources().getDrawable(R.drawable.ripple_effect_4));
                adminMarkerCard = v.findViewById(R.id.iAmAdminMarker_CV);
            }
        }
    }

    /**
     * The list is raw, and its items are used as PartnerHistoryData throughout the adapter.
     */
    public PartnerHistoryAdapter(Activity a, List l, AGActionBarActivity.ColumnConfig sizeProvider,
                                 int mode) {
        activity = a;
        partners = l;
        layoutId = R.layout.item_history_partner;
        this.sizeProvider = sizeProvider;
        this.mode = mode;
        cacheDir = NetworkUtils.getStoragePath() + File.separator + "RESTImageCache";
        BitmapDecoder.ensureDirectory(cacheDir);
        hasOfflineData = NetworkUtils.isNetworkAvailable();
        // The chat database is only opened when its sqlite file already exists under the storage
        // path.
        File f = new File(NetworkUtils.getStoragePath() + File.separator + "chatdb.sqlite");
        ChatDB chatDB = (f.exists() ? ChatDB.getInstance() : null);
        chatUser = (chatDB != null ? chatDB.getChatUserById(null) : null);
    }

    @Override
    public int getItemViewType(int position) {
        // This per-item type is what onCreateViewHolder receives as vt, so it must be 1, 2 or the
        // default-layout type for the matching views to exist.
        return partners.get(position).getGuiViewType();
    }
    @Override
    public PartnerViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
        View myChatView = (vt == 1 ? LayoutInflater.from(parent.getContext()).inflate
                (R.layout.item_city_load_partner_header, parent, false) : (vt == 2 ? LayoutInflater.from(parent.getContext()).inflate
                (R.layout.item_history_partner_fdp, parent, false) : LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false)));
        return new PartnerViewHolder(myChatView, vt, sizeProvider);
    }

    @Override
    public final void onBindViewHolder(PartnerViewHolder holder, final int pos) {
        // Any exception during binding is logged and swallowed, and the row can be left partly
        // filled.
        try {
            PartnerViewHolder viewHolder = holder;
            PartnerHistoryData currentPartners = partners.get(pos);
            // A null entry returns early, so a recycled holder keeps whatever it showed before.
            if (currentPartners == null) return;
            if (currentPartners.getGuiViewType() == 1) {
                holder.headerText.setText(activity.getResources()
                        .getString(R.string.coop_partners_history_header));
            }
            else {
            // Clears any picture left over from the holder's previous use before the new load
            // starts.
            viewHolder.pictureView.setImageResource(0);
            viewHolder.pictureView.setImageDrawable(null);
            viewHolder.pictureView.setImageURI(null);
            String pictureUrl = "https://cdn.example/pub" + File.separator +
                    currentPartners.getHotelImage();
            // The cache file name is the text after the last '/', so an image value of "x.jpg" is
            // looked up as cacheDir/x.jpg.
            String pictureName = pictureUrl.substring(pictureUrl.lastIndexOf("/") + 1);
            Uri imageUri = Uri.fromFile(new File(cacheDir + File.separator + pictureName));
            // submit() starts the load without an ImageView as its target, so showing the result
            // is left to the listener.
            RequestBuilder<Drawable> builder = Glide.with(activity).load(imageUri);
            builder.listener(new BeaconImageLoadListener(viewHolder, pictureUrl, pictureName));
            builder.submit();
            if (viewHolder.cellCard != null) {
                viewHolder.cellCard.setTag(currentPartners.getId());
            }
            if (viewHolder.cell2Card != null) {
                viewHolder.cell2Card.setTag(currentPartners.getId());
            }
            String country = currentPartners.getCountryName();
            String city = currentPartners.getCityName();
            // With both names present the text is "country, city", and with only the city it is
            // the city; in any other case the text is left as it was.
            if (country != null && city != null) {
                String locationString = country + ", " + city;
                viewHolder.locationText.setText(locationString);
            } else if (city != null) {
                viewHolder.locationText.setText(city);
            }
            // A null title throws here, and the catch below logs it.
            viewHolder.titleText.setText(currentPartners.getTitle().trim());
            // Both action views are hidden first, so a recycled row never keeps them; at most one
            // of the two is shown again below.
            viewHolder.deleteOfflineLayout.setVisibility(View.GONE);
            if (viewHolder.removeFromHistoryLayout != null) {
                viewHolder.removeFromHistoryLayout.setVisibility(View.GONE);
            }
            // A loaded partner offers offline deletion. Otherwise removal is offered only if the
            // partner is neither the first downloaded partner nor the current hotel id.
            if (currentPartners.isLoaded()) {
                viewHolder.deleteOfflineLayout.setVisibility(View.VISIBLE);
                viewHolder.deleteOfflineLayout.setTag(currentPartners.getId());
            } else {
                if (!(currentPartners.getId().equals(AppPreferences.instance.getFirstDownloadPartner()))) {
                    String currentPartnerId = AppPreferences.instance.getHotelId();
                    if (viewHolder.removeFromHistoryLayout != null &&
                            (currentPartnerId == null || !currentPartnerId.equals(currentPartners.getId()))) {
                        viewHolder.removeFromHistoryLayout.setVisibility(View.VISIBLE);
                        viewHolder.removeFromHistoryLayout.setTag(currentPartners.getId());
                    }
                }
            }
            viewHolder.reminderText.setVisibility(View.GONE);
            // The reminder appears only for partner ids found in the push-owner collection.
            if (AppPreferences.instance.getEnPushOwners().contains(currentPartners.getId())) {
                viewHolder.reminderText.setVisibility(View.VISIBLE);
            }
            if (viewHolder.adminMarkerCard != null) {
                viewHolder.adminMarkerCard.setVisibility(View.GONE);
                ChatRoomRecord chatUser = this.chatUser;
                if (chatUser != null) {
                    String i = chatUser.lastMessageText;
                    // The marker shows when the chat user's lastMessageText equals this partner's
                    // id.
                    if (i != null && i.equals(currentPartners.getId())) {
                        viewHolder.adminMarkerCard.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        } catch (Exception exc) {
            Logger.error("BeaconActivity", "Exception!!!", exc);
        }
    }

    @Override
    public int getItemCount() {
        return partners.size();
    }
}
