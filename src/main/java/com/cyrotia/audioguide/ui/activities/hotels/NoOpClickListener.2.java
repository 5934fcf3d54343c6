package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

/**
 * Does nothing. It is used where a dialog button needs a listener.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {

    public NoOpClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

}
