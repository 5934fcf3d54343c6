/*
 * A Runnable that sets the given drawable resource on the owner's webArrowGo image. It does
 * nothing when that view is null.
 */
package app.listeners;

import android.widget.ImageView;

import com.cyrotia.audioguide.ui.activities.KtTest;

public final class SetImageResourceTask implements Runnable {
    public final KtTest owner;
    public final int resId;

    public final void run() {
        KtTest self = this.owner;
        int icon = this.resId;
        ImageView arrowView = self.webArrowGo;
        if (arrowView != null) {
            arrowView.setImageResource(icon);
        }
    }

    public SetImageResourceTask(KtTest owner, int resId) {
        super();
        this.owner = owner;
        this.resId = resId;
    }
}
