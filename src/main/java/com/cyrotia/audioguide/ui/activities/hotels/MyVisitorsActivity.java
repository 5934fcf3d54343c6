/*
 * Shows the visitors and visits from FootprintHelper in two lists. The visits adapter is set once.
 * The visitors adapter is rebuilt each time the edit button flips editMode. onVisitorsChanged
 * gives the existing visitors adapter a fresh stored list without rebuilding it or asking for a
 * redraw.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.footprint.FootprintHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import adapters.VisitInfoAdapter;
import adapters.VisitorAdapter;
import visitors.VisitorHost;

/**
 * The user's footprint: the visitors (checked ones are recorded with the next scanned visit; in
 * edit mode each can be deleted) and the visits recorded so far.
 */
public class MyVisitorsActivity extends AGActionBarActivity implements OnChatItemClickListener, VisitorHost {

    public RecyclerView visitorsList;
    public RecyclerView visitsList;
    /**
     * Starts false, so the screen opens outside edit mode with the button reading edit.
     */
    public boolean editMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_visitors);
        updateToolbar(getString(R.string.my_visitors));
        visitorsList = findViewById(R.id.visitorsList);
        visitorsList.setLayoutManager(new LinearLayoutManager(this));
        visitsList = findViewById(R.id.visitsList);
        visitsList.setLayoutManager(new LinearLayoutManager(this));
        // Read once here, so visits recorded while the screen is open show only after it reopens.
        visitsList.setAdapter(new VisitInfoAdapter(this, FootprintHelper.getVisits()));
        TextView editButton = findViewById(R.id.editButton);
        editButton.setOnClickListener(v -> {
            editMode = !editMode;
            editButton.setText(editMode ? R.string.done : R.string.edit);
            // A new adapter is built so every row redraws in the new mode.
            showVisitors();
        });
        showVisitors();
    }

    private void showVisitors() {
        // The last argument is the inverse of editMode: true outside edit mode, false while
        // deleting is offered.
        visitorsList.setAdapter(new VisitorAdapter(this, FootprintHelper.getVisitors(), this, this, !editMode));
    }

    /** A visitor was checked or unchecked: the list takes the stored visitors. */
    public void onVisitorsChanged() {
        ((VisitorAdapter) visitorsList.getAdapter()).visitors = FootprintHelper.getVisitors();
    }
}
