/*
 * Stateless, so one instance can serve every icon; a view without a tag shows the text "null", as
 * String.valueOf gives it.
 */
package callbacks;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

/** A tag icon on the map's picture card: a tap names the tag (the icon's view tag). */
public final class ThumbnailClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        AGActionBarActivity.showToast(String.valueOf(v.getTag()));
    }
}
