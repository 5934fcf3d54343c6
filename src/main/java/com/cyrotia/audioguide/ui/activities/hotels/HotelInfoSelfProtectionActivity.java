package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.widget.TextView;

import com.cyrotia.audioguide.data.hotels.SelfProtectionData;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

/**
 * The self-protection notice: the title given (extra "title", else the warning), the reminders
 * the app keeps (extra topic "reminders"), and a button that closes it.
 */
public class HotelInfoSelfProtectionActivity extends AGActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_info_self_protection);
        String title = getIntent().getStringExtra("title");
        updateToolbar(title != null ? title : getString(R.string.self_protection_warning));
        StringBuilder text = new StringBuilder();
        if ("reminders".equals(getIntent().getStringExtra("topic"))) {
            for (SelfProtectionData reminder : PushHistoryDB.getInstance().getReminders(null)) {
                text.append(reminder.getParam1()).append('\n');
            }
        }
        ((TextView) findViewById(R.id.selfProtectionTV)).setText(text.length() > 0 ? text.toString().trim()
                : getString(R.string.self_protection_text));
        findViewById(R.id.selfProtectionOkButton).setOnClickListener(v -> finish());
    }
}
