/*
 * Dialog click listener for buttons that need no action beyond the dialog's default handling.
 */
package app.listeners;

import android.content.DialogInterface;

public final class EmptyClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        /**
         * Do nothing.
         */
    }
}
