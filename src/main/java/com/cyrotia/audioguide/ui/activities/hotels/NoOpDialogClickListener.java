/*
 * Dialog button listener whose click does nothing, offered as one shared instance. The dialog's
 * own button handling still applies.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    public static final NoOpDialogClickListener instance = new NoOpDialogClickListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
