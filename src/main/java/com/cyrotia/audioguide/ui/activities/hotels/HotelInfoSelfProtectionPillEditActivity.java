/*
 * Lists the stored pills and edits one at a time. showPills reads every "pill" row into Pill
 * objects for the list. A tapped id comes back through onItemClick and loads that Pill into the
 * editor. savePill writes editedPill back and re-reads the list. editedPill is the state the
 * editor, its time rows and savePill share. onCreate must find the views before showPills and edit
 * run, since both use them.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.hotels.SelfProtectionData;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import adapters.PillsAdapter;
import logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The user's pills and the times to take them, kept in the self-protection store (rows of kind
 * "pill": param1 name, param2 times, param3 enabled, param4 photo). A tap on a pill edits it.
 */
public class HotelInfoSelfProtectionPillEditActivity extends AGActionBarActivity implements ItemClickHandler {

    /** A pill with the times of day ("HH:mm") to take it. */
    public static class Pill {
        public String id;
        public boolean enabled = true;
        public String name;
        public String photo;
        public ArrayList<String> times = new ArrayList<>();
    }

    public RecyclerView pillsList;
    public List<Pill> pills;
    public Pill editedPill = new Pill();
    /** The times offered: each full hour; time mode 2 offers the half hours instead. */
    public List<String> timeOptions = new ArrayList<>();
    public List<String> alternateTimeOptions = new ArrayList<>();
    /**
     * Read only in edit, so a change takes effect at the next edit call; any value other than 2
     * offers full hours.
     */
    public int timeMode = 1;
    private EditText nameEdit;
    private CheckBox enabledCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_info_self_protection_pill_edit);
        updateToolbar(getString(R.string.pills));
        // Both lists get 24 entries in hour order, so index i names the same hour in either. For
        // example, hour 7 gives "07:00" and "07:30".
        for (int hour = 0; hour < 24; hour++) {
            timeOptions.add(String.format("%02d:00", hour));
            alternateTimeOptions.add(String.format("%02d:30", hour));
        }
        pillsList = findViewById(R.id.pillsList);
        pillsList.setLayoutManager(new LinearLayoutManager(this));
        nameEdit = findViewById(R.id.pillName);
        enabledCheck = findViewById(R.id.pillEnabled);
        // A new Pill has no id, so savePill gives it a fresh UUID.
        findViewById(R.id.newPillButton).setOnClickListener(v -> edit(new Pill()));
        findViewById(R.id.savePillButton).setOnClickListener(v -> savePill());
        showPills();
        // Opens the editor on the blank Pill from the field initializer, so the screen starts
        // ready for a new pill.
        edit(editedPill);
    }

    private void showPills() {
        // Rebuilt from the store on every call, so onItemClick only finds Pill objects loaded by
        // the latest call.
        pills = new ArrayList<>();
        for (SelfProtectionData data : PushHistoryDB.getInstance().getAllSelfProtectionItems("pill")) {
            Pill pill = new Pill();
            pill.id = data.getId();
            pill.name = data.getParam1();
            // param2 is the comma-joined list savePill writes, so "08:00,20:00" gives two times.
            // The empty check matters because splitting "" would give one empty time.
            if (data.getParam2() != null && !data.getParam2().isEmpty()) pill.times.addAll(Arrays.asList(data.getParam2().split(",")));
            // Only the exact text "false" disables a pill; null or any other value counts as
            // enabled. This matches String.valueOf(boolean) in savePill.
            pill.enabled = !"false".equals(data.getParam3());
            pill.photo = data.getParam4();
            pills.add(pill);
        }
        pillsList.setAdapter(new PillsAdapter(this, pills, this));
    }

    /** Shows the pill in the editor, with a row per time offered and a check on those chosen. */
    private void edit(Pill pill) {
        // editedPill is the same Pill object held in pills, not a copy. Changes to its times show
        // in that list entry before any save.
        editedPill = pill;
        nameEdit.setText(pill.name);
        enabledCheck.setChecked(pill.enabled);
        LinearLayout options = findViewById(R.id.timeOptionsLayout);
        // Clears the previous pill's rows, so the editor holds exactly one row per offered time.
        options.removeAllViews();
        List<String> offered = timeMode == 2 ? alternateTimeOptions : timeOptions;
        for (int i = 0; i < offered.size(); i++) {
            LinearLayout row = new LinearLayout(this);
            TextView time = new TextView(this);
            time.setText(offered.get(i));
            time.setPadding(16, 8, 8, 8);
            ImageView check = new ImageView(this);
            check.setImageResource(android.R.drawable.checkbox_on_background);
            // A chosen time that is not offered gets no row but still appears in updateTimePoints.
            // An example is "08:30" while full hours are offered.
            check.setVisibility(pill.times.contains(offered.get(i)) ? View.VISIBLE : View.GONE);
            row.addView(time);
            row.addView(check);
            // The listener gets the row's index into the offered list (not the time text) and the
            // row's check image.
            row.setOnClickListener(new PillToggleClickListener(this, i, check));
            options.addView(row);
        }
        updateTimePoints();
    }

    /**
     * Shows the edited pill's times in their stored order, for example "08:00, 20:00"; no times
     * gives empty text.
     */
    public void updateTimePoints() {
        ((TextView) findViewById(R.id.timePointsText)).setText(String.join(", ", editedPill.times));
    }

    private void savePill() {
        // The id is given only once, so saving an existing pill writes again under the same id.
        if (editedPill.id == null) editedPill.id = UUID.randomUUID().toString();
        editedPill.name = nameEdit.getText().toString();
        editedPill.enabled = enabledCheck.isChecked();
        SelfProtectionData data = new SelfProtectionData();
        data.setId(editedPill.id);
        data.setParam1(editedPill.name);
        // Joined without spaces, the format showPills splits back apart; no times stores an empty
        // string.
        data.setParam2(String.join(",", editedPill.times));
        data.setParam3(String.valueOf(editedPill.enabled));
        data.setParam4(editedPill.photo);
        // param5 carries the kind "pill", the value showPills asks the store for.
        data.setParam5("pill");
        try {
            PushHistoryDB.getInstance().insertOrUpdateSelfProtectionItem(data);
            // A sync is scheduled only after the write succeeds and none is scheduled yet. A
            // failing write is logged and skips the scheduling.
            if (!AGApplication.isSyncScheduled()) AGApplication.scheduleSync();
        } catch (Exception e) {
            Logger.error("HotelInfoSelfProtectionPillEditActivity", "Exception!!!", e);
        }
        // Runs even after a failed write, so the list shows what the store holds. editedPill still
        // points at the saved object, not at one in the new list.
        showPills();
    }

    @Override
    public void onItemClick(View view, String id) {
        for (Pill pill : pills) {
            // Ids are compared by value. No match leaves the editor as it was.
            if (pill.id.equals(id)) edit(pill);
        }
    }
}
