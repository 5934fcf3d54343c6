/*
 * Shared dismiss listener whose only action is copying a static field into a local, so a dismiss
 * changes nothing here.
 */
package app.listeners;

import android.content.DialogInterface;

public final class NoOpDismissListener implements DialogInterface.OnDismissListener {
    public static final NoOpDismissListener INSTANCE = new NoOpDismissListener();

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        int state = DialogOwner.state;
    }
}
