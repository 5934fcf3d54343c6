/*
 * Binds a list of weather days to three card layouts in a RecyclerView and switches each card
 * between them when it is tapped. The view type stored on each WeatherDay picks the layout in
 * onCreateViewHolder, and the click handlers in WeatherViewHolder rewrite that value and call
 * notifyItemChanged, so RecyclerView rebinds the row with the new layout. onBindViewHolder fills
 * text, icons and background drawables whose names are built from the day's condition string. The
 * first two days can also show hourly rows, shaded by sunrise and sunset times that are parsed
 * once and cached in adapter fields. The Activity is kept in a static field that every holder and
 * bind reads.
 */
package adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoWeatherActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import utils.BitmapDecoder;
import imageloader.ImageLoader;
import imageloader.ImageRequest;
import utils.NetworkUtils;

/**
 * View types: 1 is the compact day card, 50..69 the expanded card and 100..119 the
 * detailed card with hourly rows.
 */
public final class WeatherGridAdapter extends RecyclerView.Adapter<WeatherGridAdapter.WeatherViewHolder> {

    /**
     * Static, so each new adapter overwrites it for all instances; holders use it to start
     * activities, show toasts and resolve resources and drawable names.
     */
    public static Activity activity;

    /**
     * Parsed lazily from the first day's sunHours when position 0 is bound as a detailed card; it
     * stays null if parsing fails, and while it is null no hour of that day is shaded.
     */
    public Date todaySunrise;

    public Date todaySunset;

    /**
     * Filled by whichever of positions 0 and 1 is bound first as a detailed card, both from the
     * second day's sunHours, and shared by both blocks afterwards.
     */
    public Date tomorrowSunrise;

    public Date tomorrowSunset;

    /**
     * Each entry's viewType is changed in place by the click handlers, so this list holds both the
     * data and the current display state of every card.
     */
    public List<HotelInfoWeatherActivity.WeatherDay> items;

    /**
     * Read in each holder's constructor, so it applies only to holders created after it is set.
     */
    public int topMargin;

    /**
     * One holder class serves all three layouts, so any view missing from the inflated layout
     * comes back null from findViewById; code that touches optional views such as urlIcon and
     * detailsLayout checks for null first.
     */
    public final class WeatherViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CardView weatherItem;

        /**
         * The compact, expanded and detailed layouts use layoutA, layoutB and layoutC for their
         * condition backgrounds.
         */
        public LinearLayout layoutA;

        public LinearLayout layoutB;

        public LinearLayout layoutC;

        public TextView weekDayName;

        public TextView dayNumber;

        public ImageView dayIcon;

        public TextView maxDayTemp;
        public TextView minDayTemp;
        public ImageView windDirection;
        public TextView wind;
        public TextView precipitation;
        public TextView commonDesc;
        public TextView sunHours;
        public TextView humidity;
        public TextView pressure;
        public ImageView urlIcon;
        public ImageView sunImage;
        public ImageView crescentImage;
        public ImageView sunImage2;
        public ImageView dropImage;
        public TextView detailsText;
        public LinearLayout detailsLayout;

        /**
         * Registers the holder as the click listener for the whole card, looks up every view once
         * and keeps it in a field, and adds a separate listener on the details strip when the
         * layout has one.
         */
        public WeatherViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            this.weatherItem = (CardView) view.findViewById(R.id.weather_item);
            // The width matches the parent and the height wraps the content, as -1 and -2 stand
            // for MATCH_PARENT and WRAP_CONTENT; only the top margin comes from the adapter.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
            layoutParams.setMargins(0, WeatherGridAdapter.this.topMargin, 0, 0);
            this.weatherItem.setLayoutParams(layoutParams);
            this.layoutA = (LinearLayout) view.findViewById(R.id.ll_a);
            this.layoutB = (LinearLayout) view.findViewById(R.id.ll_b);
            this.layoutC = (LinearLayout) view.findViewById(R.id.ll_c);
            this.weekDayName = (TextView) view.findViewById(R.id.weekDayName);
            this.dayNumber = (TextView) view.findViewById(R.id.dayNumber);
            this.dayIcon = (ImageView) view.findViewById(R.id.dayIcon);
            this.maxDayTemp = (TextView) view.findViewById(R.id.maxDayTemp);
            this.minDayTemp = (TextView) view.findViewById(R.id.minDayTemp);
            this.windDirection = (ImageView) view.findViewById(R.id.windDirection);
            this.wind = (TextView) view.findViewById(R.id.wind);
            this.precipitation = (TextView) view.findViewById(R.id.precipitation);
            this.commonDesc = (TextView) view.findViewById(R.id.commonDesc);
            this.sunHours = (TextView) view.findViewById(R.id.sunHours);
            this.humidity = (TextView) view.findViewById(R.id.humidity);
            this.pressure = (TextView) view.findViewById(R.id.pressure);
            this.urlIcon = (ImageView) view.findViewById(R.id.url);
            this.sunImage = (ImageView) view.findViewById(R.id.w_sun_img);
            this.crescentImage = (ImageView) view.findViewById(R.id.w_crescent_img);
            this.sunImage2 = (ImageView) view.findViewById(R.id.w_sun_img_2);
            this.dropImage = (ImageView) view.findViewById(R.id.w_drop_img);
            this.detailsText = (TextView) view.findViewById(R.id.details_tx_2);
            this.detailsLayout = (LinearLayout) view.findViewById(R.id.details_ll_2);
            LinearLayout linearLayout = this.detailsLayout;
            // Only layouts that contain details_ll_2 get this listener, so a compact card has
            // nothing here to toggle.
            if (linearLayout != null) {
                // Toggles between the expanded and the detailed card
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        int adapterPosition = WeatherViewHolder.this.getAdapterPosition();
                        // Compact cards (type 1) and type 4000 are left as they are; every other
                        // type is switched between the expanded and detailed ranges.
                        if (WeatherGridAdapter.this.items.get(adapterPosition).viewType != 1 && WeatherGridAdapter.this.items.get(adapterPosition).viewType != 4000) {
                            int viewType = WeatherGridAdapter.this.items.get(adapterPosition).viewType;
                            int newViewType = 0;
                            // Example: a detailed card of type 103 becomes 53 (expanded), and
                            // tapping the strip on 53 gives 103 again; a type outside both ranges
                            // becomes 0.
                            if (viewType >= 100 && viewType < 120) {
                                newViewType = viewType - 50;
                            } else if (viewType >= 50 && viewType < 70) {
                                newViewType = viewType + 50;
                            }
                            // The new type is written to the shared item before notifyItemChanged,
                            // so the rebind that follows reads it in getItemViewType and can
                            // inflate another layout.
                            WeatherGridAdapter.this.items.get(adapterPosition).viewType = newViewType;
                            WeatherGridAdapter.this.notifyItemChanged(adapterPosition);
                        }
                    }
                });
            }
        }

        @Override
        public final void onClick(View view) {
            // Taps on a card that has a link open the link; on any other card they step the type
            // through the layout cycle below.
            int adapterPosition = getAdapterPosition();
            // The link case needs both a urlIcon view in the inflated layout and a non-empty url
            // on the item.
            if (this.urlIcon != null && WeatherGridAdapter.this.items.get(adapterPosition).url != null && !WeatherGridAdapter.this.items.get(adapterPosition).url.isEmpty()) {
                if (NetworkUtils.isNetworkAvailable()) {
                    Intent intent;
                    // AppData.useEmbededBrowser decides per URL whether the in-app WebActivity
                    // gets the link under the "key_url" extra or the system handles a VIEW intent.
                    if (AppData.useEmbededBrowser(WeatherGridAdapter.this.items.get(adapterPosition).url)) {
                        intent = new Intent(WeatherGridAdapter.activity, WebActivity.class);
                        intent.putExtra("key_url", WeatherGridAdapter.this.items.get(adapterPosition).url);
                    } else {
                        // The VIEW intent takes the Uri made by BitmapDecoder.toUri from the
                        // item's url, so the link opens in whatever app handles it.
                        intent = new Intent("android.intent.action.VIEW", BitmapDecoder.toUri(WeatherGridAdapter.this.items.get(adapterPosition).url));
                    }
                    WeatherGridAdapter.activity.startActivity(intent);
                    WeatherGridAdapter.activity.overridePendingTransition(R.anim.move_in, R.anim.move_out);
                } else {
                    // Without a network nothing is started; a toast with the network_unavailable
                    // string is shown instead.
                    AGActionBarActivity.showToast(WeatherGridAdapter.activity.getResources().getString(R.string.network_unavailable));
                }
                // Returning here keeps a link card's view type unchanged, so it never toggles
                // layouts.
                return;
            }
            // The card tap cycles detailed to expanded to compact to expanded: types 100..119 drop
            // by 50, 50..69 go to 1, and 1 becomes the position plus 50.
            int viewType = WeatherGridAdapter.this.items.get(adapterPosition).viewType;
            int newViewType = 0;
            if (viewType >= 100 && viewType < 120) {
                newViewType = viewType - 50;
            } else if (viewType >= 50 && viewType < 70) {
                newViewType = 1;
            } else if (viewType == 1) {
                // Example: tapping the compact card at position 4 gives type 54, so each expanded
                // card carries its own position inside 50..69; this holds for positions 0 to 19.
                newViewType = adapterPosition + 50;
            }
            WeatherGridAdapter.this.items.get(adapterPosition).viewType = newViewType;
            WeatherGridAdapter.this.notifyItemChanged(adapterPosition);
        }
    }

    /**
     * Stores the list by reference, so changes the caller makes to the list and the in-place
     * viewType edits of the click handlers are seen by both sides.
     */
    public WeatherGridAdapter(Activity activity, List<HotelInfoWeatherActivity.WeatherDay> list, int topMargin) {
        this.items = list;
        WeatherGridAdapter.activity = activity;
        this.topMargin = topMargin;
    }

    /**
     * The row count is the list size as it is when RecyclerView asks.
     */
    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Returns the per-item viewType as it stands, so every tap-driven change is picked up when the
     * row is rebound.
     */
    @Override
    public final int getItemViewType(int position) {
        return this.items.get(position).viewType;
    }

    /**
     * Resets the optional views, then takes one of three paths: link card, card without a
     * condition, or full weather card. A full card gets day data, a background for its layout,
     * hourly rows for positions 0 and 1, and for detailed cards an image background with dark-blue
     * tinting.
     */
    @Override
    public final void onBindViewHolder(WeatherViewHolder weatherViewHolder, int position) {
        HotelInfoWeatherActivity.WeatherDay item = this.items.get(position);
        // Holders are reused, and the later branches only ever make the link icon and details
        // strip visible, so both are hidden here first.
        ImageView imageView = weatherViewHolder.urlIcon;
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
        View detailsView = weatherViewHolder.detailsLayout;
        if (detailsView != null) {
            detailsView.setVisibility(View.GONE);
        }
        // A link card gets only the visible icon and a white background; it skips day text,
        // temperatures and hourly rows.
        if (weatherViewHolder.urlIcon != null && this.items.get(position).url != null && !this.items.get(position).url.isEmpty()) {
            weatherViewHolder.urlIcon.setVisibility(View.VISIBLE);
            weatherViewHolder.weatherItem.setBackgroundColor(activity.getResources().getColor(R.color.color_white_true));
        } else if (item.condition == null) {
            // With no condition there is nothing to build drawable names from, so only the
            // temperatures are hidden and the other fields keep whatever the holder last showed.
            weatherViewHolder.maxDayTemp.setVisibility(View.GONE);
            weatherViewHolder.minDayTemp.setVisibility(View.GONE);
        } else {
            // From here condition is non-null, and every drawable name below is built from it or
            // from the item's icon.
            weatherViewHolder.weekDayName.setText(item.weekDayName);
            weatherViewHolder.dayNumber.setText(item.dayNumber);
            // Conditions containing "sunny", "partly_cloudy" or "snow" switch icons and text to
            // the dark-blue variants; the same three-way test repeats throughout this method.
            if (item.condition.contains("sunny") || item.condition.contains("partly_cloudy") || item.condition.contains("snow")) {
                // Example: icon "cloud" with condition "sunny" looks up drawable "cloud_darkblue";
                // getIdentifier returns 0 if no such drawable exists.
                int identifier = activity.getResources().getIdentifier(item.icon + "_darkblue", "drawable", activity.getPackageName());
                weatherViewHolder.dayIcon.setImageResource(identifier);
                weatherViewHolder.weekDayName.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                weatherViewHolder.dayNumber.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                weatherViewHolder.sunImage.setImageResource(R.drawable.w_sun_darkblue);
                weatherViewHolder.crescentImage.setImageResource(R.drawable.w_crescent_darkblue);
            } else {
                // The other conditions use the icon name as it is, with no suffix.
                int identifier2 = activity.getResources().getIdentifier(item.icon, "drawable", activity.getPackageName());
                weatherViewHolder.dayIcon.setImageResource(identifier2);
            }
            weatherViewHolder.maxDayTemp.setText(item.maxTemp);
            weatherViewHolder.minDayTemp.setText(item.minTemp);
            weatherViewHolder.maxDayTemp.setVisibility(View.VISIBLE);
            weatherViewHolder.minDayTemp.setVisibility(View.VISIBLE);
            int viewType = item.viewType;
            // The background drawable is picked by the layout family, with suffix _1 for compact,
            // _2 for expanded and _3 for detailed cards.
            if (viewType == 1) {
                // Example: condition "rain" gives "w_rain_1"; setBackgroundResource(0) for a
                // missing name clears the background.
                String background = "w_" + item.condition + "_1";
                int identifier3 = activity.getResources().getIdentifier(background, "drawable", activity.getPackageName());
                weatherViewHolder.layoutA.setBackgroundResource(identifier3);
            } else if (viewType >= 50 && viewType < 70) {
                // Expanded cards also fill the wind, precipitation, description, sun hours,
                // humidity and pressure fields that exist only in layouts b and c.
                String background2 = "w_" + item.condition + "_2";
                int identifier4 = activity.getResources().getIdentifier(background2, "drawable", activity.getPackageName());
                weatherViewHolder.layoutB.setBackgroundResource(identifier4);
                weatherViewHolder.wind.setText(item.wind);
                weatherViewHolder.precipitation.setText(item.precipitation);
                weatherViewHolder.commonDesc.setText(item.description);
                weatherViewHolder.sunHours.setText(item.sunHours);
                weatherViewHolder.humidity.setText(item.humidity);
                weatherViewHolder.pressure.setText(item.pressure);
                // The test runs on the built name "w_<condition>_2", which contains the key words
                // exactly when the condition does.
                if (background2.contains("sunny") || background2.contains("partly_cloudy") || background2.contains("snow")) {
                    weatherViewHolder.commonDesc.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    weatherViewHolder.commonDesc.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    weatherViewHolder.sunHours.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    weatherViewHolder.humidity.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    weatherViewHolder.pressure.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    weatherViewHolder.wind.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    weatherViewHolder.precipitation.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    ((TextView) weatherViewHolder.itemView.findViewById(R.id.humidityWord)).setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    ((TextView) weatherViewHolder.itemView.findViewById(R.id.pressureWord)).setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    weatherViewHolder.sunImage2.setImageResource(R.drawable.w_sun_darkblue);
                    weatherViewHolder.dropImage.setImageResource(R.drawable.w_drop_darkblue);
                    weatherViewHolder.windDirection.setImageResource(R.drawable.w_wind_rotate_darkblue);
                    weatherViewHolder.detailsText.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                }
                // windAngle turns the wind arrow image, where setRotation takes degrees clockwise.
                weatherViewHolder.windDirection.setRotation(item.windAngle);
            } else if (viewType >= 100 && viewType < 120) {
                // Detailed cards fill the same fields as expanded ones, but their tinting is done
                // after the hourly rows.
                weatherViewHolder.windDirection.setRotation(item.windAngle);
                weatherViewHolder.wind.setText(item.wind);
                weatherViewHolder.precipitation.setText(item.precipitation);
                weatherViewHolder.commonDesc.setText(item.description);
                weatherViewHolder.sunHours.setText(item.sunHours);
                weatherViewHolder.humidity.setText(item.humidity);
                weatherViewHolder.pressure.setText(item.pressure);
            }
            // The first day shows its own hours followed by the hours of the next day
            if (position == 0 && item.hours != null && !item.hours.isEmpty()) {
                // The details strip is shown whenever the first day has hourly data, in both
                // expanded and detailed layouts.
                View detailsView2 = weatherViewHolder.detailsLayout;
                if (detailsView2 != null) {
                    detailsView2.setVisibility(View.VISIBLE);
                }
                // The arrow's drawable depends only on the current layout: it shows "close" on
                // detailed cards and "open" on expanded ones.
                ImageView arrowImage = (ImageView) weatherViewHolder.itemView.findViewById(R.id.arrow_down_2);
                int viewType2 = item.viewType;
                // The hourly rows are filled only on detailed cards, since only layout c is
                // expected to contain the hour_N views.
                if (viewType2 >= 100 && viewType2 < 120) {
                    // Parsing happens only while either cached value is null, so after a success
                    // the first parsed times are kept for the adapter's whole life.
                    if (this.todaySunrise == null || this.todaySunset == null) {
                        try {
                            // Expects "H:MM-H:MM". Example: "06:15 - 21:40" splits on "-" into
                            // "06:15 " and " 21:40", then on ":" after trim into hour 6, minute 15
                            // and hour 21, minute 40; any bad format is caught and leaves the
                            // fields null.
                            String[] split = item.sunHours.split("-");
                            String[] split2 = split[0].trim().split(":");
                            String[] split3 = split[1].trim().split(":");
                            Calendar instance = Calendar.getInstance();
                            // Fields 11 to 14 are Calendar's hour of day, minute, second and
                            // millisecond, so the result is today's date at the parsed time, and
                            // the comparisons below work on time of day only.
                            instance.set(11, Integer.parseInt(split2[0]));
                            instance.set(12, Integer.parseInt(split2[1]));
                            instance.set(13, 0);
                            instance.set(14, 0);
                            this.todaySunrise = instance.getTime();
                            Calendar instance2 = Calendar.getInstance();
                            instance2.set(11, Integer.parseInt(split3[0]));
                            instance2.set(12, Integer.parseInt(split3[1]));
                            instance2.set(13, 0);
                            instance2.set(14, 0);
                            this.todaySunset = instance2.getTime();
                        } catch (Exception unused) {
                        }
                    }
                    // The arrow is null when the layout has no arrow_down_2.
                    if (arrowImage != null) {
                        arrowImage.setImageResource(!item.condition.contains("sunny") && !item.condition.contains("partly_cloudy") && !item.condition.contains("snow") ? R.drawable.w_details_close : R.drawable.w_details_close_darkblue);
                    }
                    // The package name is looked up once and reused for every dynamic id and
                    // drawable lookup in the loops.
                    String packageName = activity.getPackageName();
                    int hourIndex = 0;
                    // Each hour fills row hourIndex, and each of its values fills one column in
                    // order, so the value list's order fixes what each column shows.
                    for (HotelInfoWeatherActivity.WeatherHour hour : item.hours) {
                        int fieldIndex = 0;
                        Date date = null;
                        for (String value : hour.values) {
                            // Example: hour row 2, value 3 resolves the id named "hour_2_3"; a
                            // name missing from the layout gives id 0, and findViewById then finds
                            // no view.
                            int identifier5 = activity.getResources().getIdentifier("hour_" + hourIndex + "_" + fieldIndex, "id", packageName);
                            // Value 0 is the hour number; it is shown and also turned into a Date
                            // today at that hour, which the daylight check on value 2 needs, so it
                            // must come first.
                            if (fieldIndex == 0) {
                                Calendar instance3 = Calendar.getInstance();
                                instance3.set(11, Integer.parseInt(value));
                                instance3.set(12, 0);
                                instance3.set(13, 0);
                                instance3.set(14, 0);
                                date = instance3.getTime();
                                ((TextView) weatherViewHolder.itemView.findViewById(identifier5)).setText(value);
                            } else if (fieldIndex == 1) {
                                // Value 1 names a drawable, swapped for its "_darkblue" variant
                                // under the same condition test as the day icon.
                                int identifier6 = activity.getResources().getIdentifier(value, "drawable", packageName);
                                if (item.condition.contains("sunny") || item.condition.contains("partly_cloudy") || item.condition.contains("snow")) {
                                    identifier6 = activity.getResources().getIdentifier(value + "_darkblue", "drawable", packageName);
                                }
                                ((ImageView) weatherViewHolder.itemView.findViewById(identifier5)).setImageResource(identifier6);
                            } else if (fieldIndex == 2) {
                                ((TextView) weatherViewHolder.itemView.findViewById(identifier5)).setText(value);
                                // Hours outside daylight get a dark background
                                if (date != null && this.todaySunrise != null && this.todaySunset != null && (date.before(this.todaySunrise) || date.after(this.todaySunset))) {
                                    // Example: with sunset cached at 21:40, an hour "22" becomes
                                    // 22:00, falls after sunset and gets the w_background_2
                                    // background with white text, -1 being opaque white.
                                    weatherViewHolder.itemView.findViewById(identifier5).setBackgroundResource(R.drawable.w_background_2);
                                    ((TextView) weatherViewHolder.itemView.findViewById(identifier5)).setTextColor(-1);
                                }
                            } else if (fieldIndex == 3) {
                                // Value 3 is an angle in degrees for the row's wind arrow;
                                // Float.parseFloat throws on non-numeric text, and this parse is
                                // outside any try block.
                                if (item.condition.contains("sunny") || item.condition.contains("partly_cloudy") || item.condition.contains("snow")) {
                                    ((ImageView) weatherViewHolder.itemView.findViewById(identifier5)).setImageResource(R.drawable.w_wind_rotate_darkblue);
                                }
                                weatherViewHolder.itemView.findViewById(identifier5).setRotation(Float.parseFloat(value));
                            } else if (fieldIndex == 5) {
                                // Value 5 only tints the drop image on dark-blue days; its text is
                                // never shown.
                                if (item.condition.contains("sunny") || item.condition.contains("partly_cloudy") || item.condition.contains("snow")) {
                                    ((ImageView) weatherViewHolder.itemView.findViewById(identifier5)).setImageResource(R.drawable.w_drop_darkblue);
                                }
                            } else {
                                ((TextView) weatherViewHolder.itemView.findViewById(identifier5)).setText(value);
                            }
                            // Values 4, 6 and any after 6 fall to the final else and are shown as
                            // text.
                            fieldIndex++;
                        }
                        // The whole row named "hour_N" is made visible after its cells are filled.
                        int rowIdentifier = activity.getResources().getIdentifier("hour_" + hourIndex, "id", packageName);
                        weatherViewHolder.itemView.findViewById(rowIdentifier).setVisibility(View.VISIBLE);
                        hourIndex++;
                    }
                    // The second day's sun times are cached here too, so the position 1 block
                    // later reuses them rather than parsing again.
                    if (this.tomorrowSunrise == null || this.tomorrowSunset == null) {
                        try {
                            // This and the loop below read item 1 directly, so binding position 0
                            // as a detailed card needs at least two days in the list.
                            String[] split4 = this.items.get(1).sunHours.split("-");
                            String[] split5 = split4[0].trim().split(":");
                            String[] split6 = split4[1].trim().split(":");
                            Calendar instance4 = Calendar.getInstance();
                            instance4.set(11, Integer.parseInt(split5[0]));
                            instance4.set(12, Integer.parseInt(split5[1]));
                            instance4.set(13, 0);
                            instance4.set(14, 0);
                            this.tomorrowSunrise = instance4.getTime();
                            Calendar instance5 = Calendar.getInstance();
                            instance5.set(11, Integer.parseInt(split6[0]));
                            instance5.set(12, Integer.parseInt(split6[1]));
                            instance5.set(13, 0);
                            instance5.set(14, 0);
                            this.tomorrowSunset = instance5.getTime();
                        } catch (Exception unused2) {
                        }
                    }
                    // The next day's hours fill the rows left after today's, up to eight in all.
                    // Example: today has 5 hours, so rows 5, 6 and 7 take tomorrow's first three
                    // hours and the rest are skipped.
                    for (HotelInfoWeatherActivity.WeatherHour nextDayHour : this.items.get(1).hours) {
                        // hourIndex stops growing at 8, so the loop walks the remaining hours but
                        // fills nothing more.
                        if (hourIndex < 8) {
                            int fieldIndex2 = 0;
                            Date date3 = null;
                            for (String value2 : nextDayHour.values) {
                                // Same column mapping as above, except that dark-blue tinting
                                // still follows the bound first day's condition, not the second
                                // day's.
                                int identifier7 = activity.getResources().getIdentifier("hour_" + hourIndex + "_" + fieldIndex2, "id", packageName);
                                if (fieldIndex2 != 0) {
                                    if (fieldIndex2 == 1) {
                                        int identifier8 = activity.getResources().getIdentifier(value2, "drawable", packageName);
                                        if (item.condition.contains("sunny") || item.condition.contains("partly_cloudy") || item.condition.contains("snow")) {
                                            identifier8 = activity.getResources().getIdentifier(value2 + "_darkblue", "drawable", packageName);
                                        }
                                        ((ImageView) weatherViewHolder.itemView.findViewById(identifier7)).setImageResource(identifier8);
                                    } else if (fieldIndex2 == 2) {
                                        ((TextView) weatherViewHolder.itemView.findViewById(identifier7)).setText(value2);
                                        if (date3 != null && this.tomorrowSunrise != null && this.tomorrowSunset != null && (date3.before(this.tomorrowSunrise) || date3.after(this.tomorrowSunset))) {
                                            weatherViewHolder.itemView.findViewById(identifier7).setBackgroundResource(R.drawable.w_background_2);
                                            ((TextView) weatherViewHolder.itemView.findViewById(identifier7)).setTextColor(-1);
                                        }
                                    } else if (fieldIndex2 == 3) {
                                        if (item.condition.contains("sunny") || item.condition.contains("partly_cloudy") || item.condition.contains("snow")) {
                                            ((ImageView) weatherViewHolder.itemView.findViewById(identifier7)).setImageResource(R.drawable.w_wind_rotate_darkblue);
                                        }
                                        weatherViewHolder.itemView.findViewById(identifier7).setRotation(Float.parseFloat(value2));
                                    } else if (fieldIndex2 != 5) {
                                        ((TextView) weatherViewHolder.itemView.findViewById(identifier7)).setText(value2);
                                    } else if (item.condition.contains("sunny") || item.condition.contains("partly_cloudy") || item.condition.contains("snow")) {
                                        ((ImageView) weatherViewHolder.itemView.findViewById(identifier7)).setImageResource(R.drawable.w_drop_darkblue);
                                    }
                                } else {
                                    // Value 0 gives the Date compared with tomorrow's cached sun
                                    // times; both are built on today's calendar date, so only the
                                    // time of day matters.
                                    Calendar instance8 = Calendar.getInstance();
                                    instance8.set(11, Integer.parseInt(value2));
                                    instance8.set(12, 0);
                                    instance8.set(13, 0);
                                    instance8.set(14, 0);
                                    date3 = instance8.getTime();
                                    ((TextView) weatherViewHolder.itemView.findViewById(identifier7)).setText(value2);
                                }
                                fieldIndex2++;
                            }
                            // Rows from next-day hours are made visible the same way as today's
                            // rows.
                            int rowIdentifier2 = activity.getResources().getIdentifier("hour_" + hourIndex, "id", packageName);
                            weatherViewHolder.itemView.findViewById(rowIdentifier2).setVisibility(View.VISIBLE);
                            hourIndex++;
                        }
                    }
                } else if (viewType2 >= 50 && viewType2 < 70 && arrowImage != null) {
                    // An expanded first day shows only the "open" arrow; its hourly rows are not
                    // touched.
                    arrowImage.setImageResource(!item.condition.contains("sunny") && !item.condition.contains("partly_cloudy") && !item.condition.contains("snow") ? R.drawable.w_details_open : R.drawable.w_details_open_darkblue);
                }
            }
            // The second day shows only its own hours, shaded by the tomorrow times it shares with
            // position 0's block.
            if (position == 1 && item.hours != null && !item.hours.isEmpty()) {
                View detailsView3 = weatherViewHolder.detailsLayout;
                if (detailsView3 != null) {
                    detailsView3.setVisibility(View.VISIBLE);
                }
                ImageView arrowImage2 = (ImageView) weatherViewHolder.itemView.findViewById(R.id.arrow_down_2);
                int viewType3 = item.viewType;
                if (viewType3 >= 100 && viewType3 < 120) {
                    // If position 0 already parsed items.get(1).sunHours, which is this same
                    // item's string, the cached values are used as they are.
                    if (this.tomorrowSunrise == null || this.tomorrowSunset == null) {
                        try {
                            // The format and the way errors are handled match the first day's
                            // parse.
                            String[] split10 = item.sunHours.split("-");
                            String[] split11 = split10[0].trim().split(":");
                            String[] split12 = split10[1].trim().split(":");
                            Calendar instance9 = Calendar.getInstance();
                            instance9.set(11, Integer.parseInt(split11[0]));
                            instance9.set(12, Integer.parseInt(split11[1]));
                            instance9.set(13, 0);
                            instance9.set(14, 0);
                            this.tomorrowSunrise = instance9.getTime();
                            Calendar instance10 = Calendar.getInstance();
                            instance10.set(11, Integer.parseInt(split12[0]));
                            instance10.set(12, Integer.parseInt(split12[1]));
                            instance10.set(13, 0);
                            instance10.set(14, 0);
                            this.tomorrowSunset = instance10.getTime();
                        } catch (Exception unused4) {
                        }
                    }
                    if (arrowImage2 != null) {
                        arrowImage2.setImageResource(!item.condition.contains("sunny") && !item.condition.contains("partly_cloudy") && !item.condition.contains("snow") ? R.drawable.w_details_close : R.drawable.w_details_close_darkblue);
                    }
                    String packageName2 = activity.getPackageName();
                    int hourIndex2 = 0;
                    // The column mapping is the same as for the first day: hour, icon, shaded
                    // text, wind angle, then plain text, with value 5 used only for tinting.
                    for (HotelInfoWeatherActivity.WeatherHour hour2 : item.hours) {
                        int fieldIndex3 = 0;
                        Date date4 = null;
                        for (String value3 : hour2.values) {
                            int identifier9 = activity.getResources().getIdentifier("hour_" + hourIndex2 + "_" + fieldIndex3, "id", packageName2);
                            if (fieldIndex3 == 0) {
                                Calendar instance11 = Calendar.getInstance();
                                instance11.set(11, Integer.parseInt(value3));
                                instance11.set(12, 0);
                                instance11.set(13, 0);
                                instance11.set(14, 0);
                                date4 = instance11.getTime();
                                ((TextView) weatherViewHolder.itemView.findViewById(identifier9)).setText(value3);
                            } else if (fieldIndex3 == 1) {
                                int identifier10 = activity.getResources().getIdentifier(value3, "drawable", packageName2);
                                if (item.condition.contains("sunny") || item.condition.contains("partly_cloudy") || item.condition.contains("snow")) {
                                    identifier10 = activity.getResources().getIdentifier(value3 + "_darkblue", "drawable", packageName2);
                                }
                                ((ImageView) weatherViewHolder.itemView.findViewById(identifier9)).setImageResource(identifier10);
                            } else if (fieldIndex3 == 2) {
                                ((TextView) weatherViewHolder.itemView.findViewById(identifier9)).setText(value3);
                                // Shading uses the tomorrow times because this item is the second
                                // day in the list.
                                if (date4 != null && this.tomorrowSunrise != null && this.tomorrowSunset != null && (date4.before(this.tomorrowSunrise) || date4.after(this.tomorrowSunset))) {
                                    weatherViewHolder.itemView.findViewById(identifier9).setBackgroundResource(R.drawable.w_background_2);
                                    ((TextView) weatherViewHolder.itemView.findViewById(identifier9)).setTextColor(-1);
                                }
                            } else if (fieldIndex3 == 3) {
                                if (item.condition.contains("sunny") || item.condition.contains("partly_cloudy") || item.condition.contains("snow")) {
                                    ((ImageView) weatherViewHolder.itemView.findViewById(identifier9)).setImageResource(R.drawable.w_wind_rotate_darkblue);
                                }
                                weatherViewHolder.itemView.findViewById(identifier9).setRotation(Float.parseFloat(value3));
                            } else if (fieldIndex3 != 5) {
                                ((TextView) weatherViewHolder.itemView.findViewById(identifier9)).setText(value3);
                            } else if (item.condition.contains("sunny") || item.condition.contains("partly_cloudy") || item.condition.contains("snow")) {
                                ((ImageView) weatherViewHolder.itemView.findViewById(identifier9)).setImageResource(R.drawable.w_drop_darkblue);
                            }
                            fieldIndex3++;
                        }
                        // hourIndex2 ends equal to the number of hours, which the hiding loop
                        // below relies on.
                        int rowIdentifier3 = activity.getResources().getIdentifier("hour_" + hourIndex2, "id", packageName2);
                        weatherViewHolder.itemView.findViewById(rowIdentifier3).setVisibility(View.VISIBLE);
                        hourIndex2++;
                    }
                    // Hide the unused hourly rows
                    for (; hourIndex2 < 8; hourIndex2++) {
                        // Example: with 6 hours, rows hour_6 and hour_7 are set to GONE, so a
                        // reused holder shows no rows left over from an earlier bind.
                        int rowIdentifier4 = activity.getResources().getIdentifier("hour_" + hourIndex2, "id", packageName2);
                        weatherViewHolder.itemView.findViewById(rowIdentifier4).setVisibility(View.GONE);
                    }
                } else if (viewType3 >= 50 && viewType3 < 70 && arrowImage2 != null) {
                    // As for the first day, an expanded card only gets the "open" arrow drawable.
                    arrowImage2.setImageResource(!item.condition.contains("sunny") && !item.condition.contains("partly_cloudy") && !item.condition.contains("snow") ? R.drawable.w_details_open : R.drawable.w_details_open_darkblue);
                }
            }
            int viewType4 = item.viewType;
            // Detailed cards get a full image background and dark-blue tinting after the hourly
            // rows have been filled.
            if (viewType4 >= 100 && viewType4 < 120) {
                String background3 = "w_" + item.condition + "_3";
                int identifier11 = activity.getResources().getIdentifier(background3, "drawable", activity.getPackageName());
                // A new ImageView is filled by ImageLoader with the "w_<condition>_3" drawable,
                // fitted and center-cropped, and added to the CardView.
                ImageView backgroundImage = new ImageView(activity);
                ImageRequest request = ImageLoader.with(activity).load(identifier11);
                request.fit();
                request.centerCrop();
                request.into(backgroundImage);
                weatherViewHolder.weatherItem.addView(backgroundImage);
                // Bringing layoutC to the front puts the card's content on top of the image just
                // added.
                weatherViewHolder.layoutC.bringToFront();
                // As in the expanded branch, the test runs on the built drawable name rather than
                // on the condition itself.
                if (background3.contains("sunny") || background3.contains("partly_cloudy") || background3.contains("snow")) {
                    weatherViewHolder.commonDesc.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    weatherViewHolder.commonDesc.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    weatherViewHolder.sunHours.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    weatherViewHolder.humidity.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    weatherViewHolder.pressure.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    weatherViewHolder.wind.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    weatherViewHolder.precipitation.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    ((TextView) weatherViewHolder.itemView.findViewById(R.id.humidityWord)).setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    ((TextView) weatherViewHolder.itemView.findViewById(R.id.pressureWord)).setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    String packageName3 = activity.getPackageName();
                    // Columns 0, 4 and 6 of all eight rows are tinted whether or not a row is
                    // visible, so layout c must define every hour_N_0, _4 and _6 view as a
                    // TextView.
                    for (int i = 0; i < 8; i++) {
                        int identifier12 = activity.getResources().getIdentifier("hour_" + i + "_0", "id", packageName3);
                        ((TextView) weatherViewHolder.itemView.findViewById(identifier12)).setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                        int identifier13 = activity.getResources().getIdentifier("hour_" + i + "_4", "id", packageName3);
                        ((TextView) weatherViewHolder.itemView.findViewById(identifier13)).setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                        int identifier14 = activity.getResources().getIdentifier("hour_" + i + "_6", "id", packageName3);
                        ((TextView) weatherViewHolder.itemView.findViewById(identifier14)).setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    }
                    weatherViewHolder.sunImage2.setImageResource(R.drawable.w_sun_darkblue);
                    weatherViewHolder.dropImage.setImageResource(R.drawable.w_drop_darkblue);
                    weatherViewHolder.windDirection.setImageResource(R.drawable.w_wind_rotate_darkblue);
                    weatherViewHolder.detailsText.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                }
            }
        }
    }

    /**
     * Inflates layout a for type 1, layout b for 50..69 and layout c for 100..119; the parent is
     * passed only for layout params and the view is not attached.
     */
    @Override
    public final WeatherViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.weather_grid_item_a, viewGroup, false);
        } else if (viewType >= 50 && viewType < 70) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.weather_grid_item_b, viewGroup, false);
        } else if (viewType < 100 || viewType >= 120) {
            // Any other type, such as the 0 the toggles write for unknown types, reaches the
            // holder constructor with a null view.
            view = null;
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.weather_grid_item_c, viewGroup, false);
        }
        return new WeatherViewHolder(view);
    }
}
