/*
 * Saves an edit panel's title when its tick is tapped, then closes the panel. onClick reads the
 * title field and writes it through the UserDb singleton under the panel's resource key, together
 * with the note already stored there. It then asks the hosting screen to cancel the panel.
 */
package actions;

import android.content.Context;
import android.view.View;

import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.TextResource;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOICommentsGridActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIStaticGridActivity;
import com.cyrotia.audioguide.ui.components.hotels.EditPanelLight;

/**
 * The tick of an EditPanelLight's title line: stores the typed title with the note kept under the
 * panel's key (unless it was empty and stayed blank), then closes the panel through its screen.
 */
public final class PanelClickListener implements View.OnClickListener {
    public final EditPanelLight panel;
    public final Context context;
    public final int kind;

    public PanelClickListener(EditPanelLight panel, Context context, int kind) {
        this.panel = panel;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        String title = panel.titleText.getText().toString();
        // A panel that started empty and is left blank writes nothing. A panel that had content
        // saves even a blank title. For example, empty=true with title "  " skips the save, while
        // empty=false with title "" saves it.
        if (!panel.empty || !title.trim().isEmpty()) {
            // Failures are ignored, as for the note, and the panel is closed either way.
            try {
                UserDb userDb = UserDb.getInstance(context);
                TextResource stored = userDb.getTextResourceById(panel.resourceKey);
                // The record type follows the hosting screen: "comment" on the comments grid and
                // "journal" anywhere else.
                String type = context instanceof HotelInfoPOICommentsGridActivity ? "comment" : "journal";
                // The stored note is written back unchanged, or as "" when the key has no record
                // yet, so saving the title never wipes the note.
                userDb.insertOrUpdateTextResource(panel.resourceKey, type, title, stored == null ? "" : stored.getText1(), "title");
            } catch (Exception e) {}
        }
        // On any other kind of context the panel stays open.
        if (context instanceof HotelInfoPOIStaticGridActivity) {
            ((HotelInfoPOIStaticGridActivity) context).cancel(null);
        } else if (context instanceof CustomHolderMessagesActivity) {
            ((CustomHolderMessagesActivity) context).cancel(null);
        }
    }
}
