/*
 * Edits either a POI title or a note stored in UserDb under resourceKey. bindPoi fills the title
 * input for edit mode 0; for any other mode it fills the title label and the note loaded from
 * UserDb, and it records whether the bound text was empty. The second tick button writes the note
 * back as a "journal" or "comment" entry depending on the host activity and then calls that
 * activity's cancel. Inside CustomHolderMessagesActivity the constructor resizes the title panel
 * and buttons in density-independent units.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.TextResource;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOICommentsGridActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIGridActivity;

import poi.PoiItem;
import actions.PanelClickListener;

public class EditPanelLight extends LinearLayout {

    /**
     * Equals the editMode value that bindPoi treats as title editing.
     */
    public static final int DEFAULT_MODE = 0;

    /**
     * Set by bindPoi; resourceKey is both the lookup key for the note and the key it is saved
     * under.
     */
    public String resourceKey;
    public int kind;

    public final LinearLayout titlePanel;
    public final LinearLayout notePanel;

    public final EditText titleText;
    public final EditText noteText;
    public final TextView titleTextView;
    public boolean empty; // If the bound text was empty

    public EditPanelLight(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.edit_panel_light, this);

        titlePanel = (LinearLayout) findViewById(R.id.titlePanel);
        notePanel = (LinearLayout) findViewById(R.id.notePanel);
        titleText = (EditText) findViewById(R.id.titleText);
        titleTextView = (TextView) findViewById(R.id.titleText2);
        noteText = (EditText) findViewById(R.id.noteEditText);

        ImageView menuTick = (ImageView) findViewById(R.id.menuTick);

        if (context instanceof CustomHolderMessagesActivity) {

            // Sizes are scaled by the system screen density; at density 2.0, for example, the 42
            // size becomes 84 px and the 10 padding becomes 20 px.
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            float screenDensity = displayMetrics.density;
            titlePanel.setPadding((int) (16 * screenDensity), (int) (8 * screenDensity), (int) (16 * screenDensity), (int) (8 * screenDensity));

            int padding = (int) (10 * screenDensity);
            ImageView cancelButton = (ImageView) findViewById(R.id.cancelButton);
            int size = (int) (42 * screenDensity);
            cancelButton.getLayoutParams().width = size;
            cancelButton.getLayoutParams().height = size;
            cancelButton.setPadding(padding, padding, padding, padding);

            int p = (int) (4 * screenDensity);
            menuTick.getLayoutParams().width = size;
            menuTick.getLayoutParams().height = size;
            menuTick.setPadding(p, p, p, p);
        }

        // The first tick delegates to PanelClickListener with this panel, the context and 1.
        menuTick.setOnClickListener(new PanelClickListener(this, context, 1));

        ImageButton menuTick2 = (ImageButton) findViewById(R.id.menuTick2);
        menuTick2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (noteText != null && context instanceof HotelInfoPOIGridActivity) {

                    // A save is skipped only when the note was empty at bind time and is still
                    // blank. An existing note can therefore be overwritten with blank text, but a
                    // blank note is never created.
                    if (!empty || !noteText.getText().toString().trim().isEmpty()) {
                        try {
                            // Write failures are ignored, and the activity's cancel still runs
                            // afterwards.
                            UserDb
                                .getInstance(null)
                                .insertOrUpdateTextResource(resourceKey, "journal", "", noteText.getText().toString(), "note");
                        } catch (Exception e) {}
                    }

                    ((HotelInfoPOIGridActivity) context).cancel(null);
                }

                else if (noteText != null && context instanceof HotelInfoPOICommentsGridActivity) {

                    // Same rule as the journal branch, but stored with the "comment" type for the
                    // comments screen.
                    if (!empty || !noteText.getText().toString().trim().isEmpty()) {
                        try {
                            UserDb
                                .getInstance(null)
                                .insertOrUpdateTextResource(resourceKey, "comment", "", noteText.getText().toString(), "note");
                        } catch (Exception e) {}
                    }

                    ((HotelInfoPOICommentsGridActivity) context).cancel(null);
                }
            }
        });
    }

    public final void bindPoi(PoiItem poi, int editMode, String resourceKey, int kind) {

        // A null POI leaves the previous key, kind and text untouched.
        if (poi == null) return;

        this.resourceKey = resourceKey;
        this.kind = kind;
        // Reset on every bind so that a flag from an earlier POI cannot suppress a save.
        empty = false;

        // Mode 0 edits the title; any other value shows the title as a label and edits the note.
        if (editMode == 0) {
            String title = poi.getTitle();
            if (title == null || title.trim().isEmpty()) {
                titleText.getText().clear();
                empty = true;
            } else {
                titleText.setText(title);
            }
        } else {

            titleTextView.setText(poi.getTitle());

            if (noteText == null) return;

            // The note is looked up by resourceKey. Emptiness is judged from its toString(), while
            // the text shown is getText1().
            TextResource note = UserDb
                .getInstance(null)
                .getTextResourceById(resourceKey);

            if (note == null || note.toString().trim().isEmpty()) {
                noteText.getText().clear();
                empty = true;
            } else
                noteText.setText(note.getText1());
        }
    }
}
