/*
 * Dialog button handler with an empty body, so the click does nothing beyond the dialog's own
 * handling.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    }
}
