/*
 * Shows notification history in a RecyclerView with three kinds of rows chosen by each item's GUI
 * view type: a header, a group title, and a notification entry. Group rows title themselves either
 * with owner info or with a month, depending on the group mode given to the constructor. Month
 * titles use a built-in month-name table for Russian and SimpleDateFormat with a locale chosen
 * from the current app language for others. Notification entries show owner, title and a formatted
 * update date, and their cell is visible only while the item is expanded. A tap sends a key joined
 * from type, owner, month and id to HotelInfoNotificationsHistoryActivity, or an empty string to
 * an OnChatItemClickListener host.
 */
package adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.AppPreferences;

import com.cyrotia.audioguide.data.hotels.NotificationHistoryData;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoNotificationsHistoryActivity;
import com.cyrotia.audioguide.ui.activities.hotels.OnChatItemClickListener;

import logging.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class NotificationHistoryAdapter extends RecyclerView.Adapter {
    /**
     * Holds only a "ru" entry, an array of twelve month names indexed by Calendar.MONTH.
     */
    public HashMap monthNamesByLanguage;
    public List<NotificationHistoryData> notifications;
    public Activity activity;
    public Integer itemLayoutId;
    /**
     * A value of 0 gives cells 12dp margins; any other value gives 18dp.
     */
    public int displayMode;
    public DisplayMetrics displayMetrics;
    /**
     * One Calendar shared by every bind; each group row overwrites its time with setTime before
     * reading month and year.
     */
    public Calendar calendar;
    /**
     * Compared with "ownerId" and "month" while binding; any other value leaves group titles unset
     * and hides the owner name on entries.
     */
    public String groupMode;
    public String language;
    public Locale locale;

    public NotificationHistoryAdapter(Activity activity, List notifications, int displayMode, String groupMode) {
        this.activity = activity;
        this.groupMode = groupMode;
        this.notifications = notifications;
        itemLayoutId = Integer.valueOf(R.layout.item_history_notification);
        displayMetrics = activity.getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        this.displayMode = displayMode;
        calendar = Calendar.getInstance();
        String currentLanguage = AppPreferences.instance.getCurrentLanguage();
        this.language = currentLanguage;
        // The default branch sits between cases, but a Java switch still tries every case label
        // first, so only languages other than ru, de, it, fr and es fall back to English.
        switch (currentLanguage) {
            case "ru":
                locale = new Locale("ru", "RU");
                break;
            default:
                locale = Locale.ENGLISH;
                break;
            case "de":
                locale = Locale.GERMANY;
                break;
            case "it":
                locale = Locale.ITALY;
                break;
            case "fr":
                locale = Locale.FRANCE;
                break;
            case "es":
                locale = new Locale("es", "ES");
                break;
        }
        HashMap hashMap = new HashMap();
        monthNamesByLanguage = hashMap;
        // Only "ru" gets a table, and bind reads it only when the language is "ru", so the lookup
        // never misses.
        hashMap.put("ru", new String[]{"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"});
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public int getItemViewType(int i) {
        return notifications.get(i).getGuiViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        NotificationViewHolder notificationViewHolder = (NotificationViewHolder) holder;
        try {
            // 8 is View.GONE; it is the visibility given to the date text on group rows.
            int visibility = 8;
            if (notificationViewHolder.adapter.notifications.get(i).getGuiViewType() == 1) {
                notificationViewHolder.headerText.setText(notificationViewHolder.adapter.activity.getResources().getString(R.string.push_notifications_header));
                // The header text is filled but then hidden, so header rows show nothing of it.
                notificationViewHolder.headerText.setVisibility(View.GONE);
            } else {
                notificationViewHolder.notification = notificationViewHolder.adapter.notifications.get(i);
                NotificationHistoryAdapter notificationHistoryAdapter = notificationViewHolder.adapter;
                // With density 2.0 the margin is 36px, or 24px when displayMode is 0.
                int margin = (int) (notificationHistoryAdapter.displayMetrics.density * 18.0f);
                if (notificationHistoryAdapter.displayMode == 0) {
                    margin = (int) (notificationHistoryAdapter.displayMetrics.density * 12.0f);
                }
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the first row also gets a top
                // margin so the list does not touch the edge.
                ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                layoutParams.setMargins(margin, 0, margin, margin);
                if (i == 0) {
                    layoutParams.setMargins(margin, margin, margin, margin);
                }
                notificationViewHolder.cell.setLayoutParams(layoutParams);
                DisplayMetrics displayMetrics = notificationViewHolder.adapter.displayMetrics;
                // Example: 720x1280px at density 2.0 is 360x640dp and keeps the layout; 640px wide
                // at the same density is 320dp, so the content gets a 12px left margin.
                float widthPixels = displayMetrics.widthPixels;
                float density = displayMetrics.density;
                float heightDp = displayMetrics.heightPixels / density;
                // Small screens get a narrower left margin for the cell content
                if (widthPixels / density < 340.0f || heightDp < 340.0f) {
                    FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-1, -2);
                    layoutParams2.setMargins((int) (notificationViewHolder.adapter.displayMetrics.density * 6.0f), 0, 0, 0);
                    notificationViewHolder.cellLayout.setLayoutParams(layoutParams2);
                }
                // Type 2 rows are group titles.
                if (notificationViewHolder.adapter.notifications.get(i).getGuiViewType() == 2) {
                    if (notificationViewHolder.adapter.groupMode.equals("ownerId")) {
                        notificationViewHolder.groupTitle.setText(notificationViewHolder.notification.getOwnerInfo());
                    } else if (notificationViewHolder.adapter.groupMode.equals("month")) {
                        // The month value is read as epoch milliseconds.
                        notificationViewHolder.adapter.calendar.setTime(new Date(notificationViewHolder.notification.getMonth()));
                        String string = "";
                        if (notificationViewHolder.adapter.language.equals("ru")) {
                            HashMap hashMap = notificationViewHolder.adapter.monthNamesByLanguage;
                            NotificationHistoryAdapter notificationHistoryAdapter2 = notificationViewHolder.adapter;
                            // Calendar.MONTH is zero-based: month index 2 gives the third name,
                            // followed by a space and the year.
                            string = ((String[]) hashMap.get(notificationHistoryAdapter2.language))[notificationViewHolder.adapter.calendar.get(Calendar.MONTH)] + " " + notificationViewHolder.adapter.calendar.get(Calendar.YEAR);
                        } else {
                            NotificationHistoryAdapter notificationHistoryAdapter3 = notificationViewHolder.adapter;
                            // Gives the full month name and four-digit year in the app-language
                            // locale.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM yyyy", notificationHistoryAdapter3.locale);
                            string = simpleDateFormat.format(new Date(notificationViewHolder.notification.getMonth()));
                        }
                        notificationViewHolder.groupTitle.setText(string);
                    }
                    // Group rows hide the notification title here and the date at the end of this
                    // branch.
                    notificationViewHolder.titleText.setVisibility(View.GONE);
                    visibility = 8;
                } else {
                    // The owner name is shown only when grouping by month.
                    notificationViewHolder.hotelName.setVisibility(View.GONE);
                    if (notificationViewHolder.adapter.groupMode.equals("month")) {
                        notificationViewHolder.hotelName.setVisibility(View.VISIBLE);
                    }
                    notificationViewHolder.hotelName.setText(notificationViewHolder.notification.getOwnerInfo());
                    notificationViewHolder.hotelName.setTypeface(null, Typeface.BOLD);
                    notificationViewHolder.cell.setBackgroundColor(notificationViewHolder.adapter.activity.getResources().getColor(R.color.color_path_marker));
                    notificationViewHolder.groupTitle.setVisibility(View.GONE);
                    notificationViewHolder.titleText.setText(notificationViewHolder.notification.getTitle());
                    visibility = 8;
                    // The pattern gives day, short month, year and short weekday, formatted from
                    // the update time in milliseconds.
                    notificationViewHolder.dateText.setText(new SimpleDateFormat("d MMM yyyy, E", notificationViewHolder.adapter.locale).format(new Date(notificationViewHolder.notification.getUpdated())));
                    // The cell shows only while the notification is expanded; otherwise it is
                    // GONE.
                    notificationViewHolder.cell.setVisibility(notificationViewHolder.notification.isExpanded() ? View.VISIBLE : visibility);
                    notificationViewHolder.itemView.setActivated(notificationViewHolder.notification.isExpanded());
                    // Returning here skips the date hiding below, so entry rows keep their date
                    // visible.
                    return;
                }
                notificationViewHolder.dateText.setVisibility(visibility);
            }
        } catch (Exception e) {
            // Any bind failure is logged, leaving the row partly filled.
            Logger.error("HotelInfoNotificationsHistoryRecyclerAdapter", "Exception!", e);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Type 1 inflates the header layout, whose pleaseSelectText view becomes headerText; every
        // other type uses item_history_notification.
        return new NotificationViewHolder(i == 1 ? LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_city_load_partner_header, viewGroup, false) : LayoutInflater.from(viewGroup.getContext()).inflate(this.itemLayoutId.intValue(), viewGroup, false), i);
    }

    public final class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView headerText;
        public CardView cell;
        public LinearLayout cellLayout;
        public TextView groupTitle;
        public TextView hotelName;
        public TextView titleText;
        public TextView dateText;
        public NotificationHistoryData notification;
        private NotificationHistoryAdapter adapter;

        public NotificationViewHolder(View view, int viewType) {
            super(view);
            this.adapter = NotificationHistoryAdapter.this;
            // Header holders look up only headerText; the other fields stay null and no click
            // listener is set.
            if (viewType == 1) {
                this.headerText = view.findViewById(R.id.pleaseSelectText);
                return;
            }
            LinearLayout mainLayout = view.findViewById(R.id.mainLL);
            this.cell = view.findViewById(R.id.cell);
            this.cellLayout = view.findViewById(R.id.cellLL);
            this.groupTitle = view.findViewById(R.id.groupTitle);
            this.hotelName = view.findViewById(R.id.hotelName);
            this.titleText = view.findViewById(R.id.notificationTitle);
            this.dateText = view.findViewById(R.id.notificationDate);
            this.cell.setOnClickListener(this);
        }

        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            // For type 3, owner 5, month 1000 and id 42 the key is "3:5:1000:42".
            String str = notification.getGuiViewType() + ":" + notification.getOwnerId() + ":" + notification.getMonth() + ":" + notification.getId();
            // Any other host activity must implement OnChatItemClickListener, or the cast fails;
            // it receives an empty string, not the key.
            if (activity instanceof HotelInfoNotificationsHistoryActivity) {
                ((HotelInfoNotificationsHistoryActivity) activity).onItemClick(view, str);
            } else {
                ((OnChatItemClickListener) activity).onItemClick(view, "");
            }
        }
    }
}
