/*
 * Fills offer rows in a list with an image, title, address, category and discount percentage for
 * each special offer. Views are reused through a holder kept in each row's tag, so lookups by id
 * happen only when a row is first inflated.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.SpecialOffer;
import com.cyrotia.audioguide.spb.R;

import java.util.List;

/**
 * The list goes to the super constructor, which counts the rows; getItem reads from offers.
 */
public final class SpecialOfferAdapter extends ArrayAdapter {
    public List<SpecialOffer> offers;
    public Activity activity;

    public SpecialOfferAdapter(Activity activity, List<SpecialOffer> list) {
        super(activity, R.layout.hotel_info_offers_list_item, R.id.hotelInfoOfferNameText, list);
        this.activity = activity;
        this.offers = list;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SpecialOfferViewHolder specialOfferViewHolder;
        View inflate;
        // A fresh row is inflated and its views looked up once; the holder is stored as the tag so
        // later calls reuse it.
        if (view == null) {
            inflate = this.activity.getLayoutInflater().inflate(R.layout.hotel_info_offers_list_item, viewGroup, false);
            specialOfferViewHolder = new SpecialOfferViewHolder();
            specialOfferViewHolder.nameText = (TextView) inflate.findViewById(R.id.hotelInfoOfferNameText);
            specialOfferViewHolder.imageView = (ImageView) inflate.findViewById(R.id.hotelInfoOfferItemImage);
            specialOfferViewHolder.addressText = (TextView) inflate.findViewById(R.id.HotelInfoOfferAddressText);
            specialOfferViewHolder.categoryText = (TextView) inflate.findViewById(R.id.HotelInfoOfferCatgoryText);
            specialOfferViewHolder.discountText = (TextView) inflate.findViewById(R.id.hotelInfoOfferDiscountPercentText);
            TextView distanceText = (TextView) inflate.findViewById(R.id.hotelInfoOfferDistanceText);
            inflate.setTag(specialOfferViewHolder);
        } else {
            // A recycled row must have been created by this method, since its tag is read back as
            // the holder.
            specialOfferViewHolder = (SpecialOfferViewHolder) view.getTag();
            inflate = view;
        }
        SpecialOffer item = (SpecialOffer) getItem(i);
        // The image is set only when checkSpecialOfferImage accepts the offer; otherwise it is
        // cleared and hidden.
        if (AppData.getInstance().checkSpecialOfferImage(item)) {
            specialOfferViewHolder.imageView.setImageDrawable(AppData.getInstance().getImageByName(item.getImage()));
            specialOfferViewHolder.imageView.setVisibility(View.VISIBLE);
        } else {
            specialOfferViewHolder.imageView.setImageDrawable(null);
            specialOfferViewHolder.imageView.setVisibility(View.GONE);
        }
        specialOfferViewHolder.nameText.setText(item.getTitle());
        specialOfferViewHolder.addressText.setText(item.getAddress());
        specialOfferViewHolder.categoryText.setText(item.getCategory());
        // A discount of 15 shows as "-15" followed by the percent string resource.
        specialOfferViewHolder.discountText.setText("-" + item.getDiscout() + this.activity.getString(R.string.special_offers_coupon_percent));
        return inflate;
    }

    @Override
    public Object getItem(int i) {
        // Reads the same list passed to the super constructor, so positions match its count.
        return this.offers.get(i);
    }

    /**
     * Holds a row's views, created once per inflated row and reused through the view's tag.
     */
    public static final class SpecialOfferViewHolder {
        public ImageView imageView;
        public TextView nameText;
        public TextView addressText;
        public TextView categoryText;
        public TextView discountText;
    }
}
