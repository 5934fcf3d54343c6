/*
 * Shows a fixed info text through ActionUtils.showInfo when the view is clicked, using the context
 * and text captured at construction.
 */
package adapters;

import android.content.Context;
import android.view.View;

import utils.ActionUtils;

public final class ImageInfoClickListener implements View.OnClickListener {

    public final Context context;
    public final String text;

    public ImageInfoClickListener(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public void onClick(View view) {
        ActionUtils.showInfo(context, text);
    }
}
