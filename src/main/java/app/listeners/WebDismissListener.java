/*
 * Dismiss listener that, whenever its dialog closes and by whatever means, passes the owning
 * WebActivity2 to the static finishWithBack.
 */
package app.listeners;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.WebActivity2;

public final class WebDismissListener implements DialogInterface.OnDismissListener {
    public final WebActivity2 activity;

    public WebDismissListener(final WebActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        WebActivity2.finishWithBack(activity);
    }
}
