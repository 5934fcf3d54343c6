/*
 * Runnable that sets the given layout to GONE, so the layout also stops taking up space.
 */
package app.listeners;

import android.view.View;
import android.widget.RelativeLayout;

public final class HideLayoutTask implements Runnable {
    public final RelativeLayout layout;

    public HideLayoutTask(RelativeLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        layout.setVisibility(View.GONE);
    }
}
