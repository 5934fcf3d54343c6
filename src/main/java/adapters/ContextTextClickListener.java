/*
 * Shows a fixed text through ActionUtils.showInfo in the stored context whenever the view is
 * clicked; the clicked view itself is not used.
 */
package adapters;

import android.content.Context;
import android.view.View;

import utils.ActionUtils;

public final class ContextTextClickListener implements View.OnClickListener {
    public final Context context;
    public final String text;

    public ContextTextClickListener(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public void onClick(View v) {
        {

            ActionUtils.showInfo(context, text);

        }
    }
}
