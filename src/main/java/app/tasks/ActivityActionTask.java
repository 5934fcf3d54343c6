/*
 * Wraps one deferred action as a Runnable: the constructor stores a target and a taskId, and run()
 * switches on the id, casts the target to the type that case expects and calls into that activity
 * or peer. The caller must pair each id with a matching target, because a mismatch fails with
 * ClassCastException only when run() executes, not at construction; an id with no case does
 * nothing.
 */
package app.tasks;

import com.cyrotia.audioguide.AGApplication;
import android.view.View;

import app.peer.RemotePeer;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

/**
 * Runs one action picked by taskId, with target cast to that case's type. Ids 3 to 7 are the app's;
 * 0 to 2 and the default (Room, WorkManager, TWA and commons-lang3 internals) are left out.
 */
public final class ActivityActionTask implements Runnable{

    /**
     * Fixed at construction; chooses the single switch case that run() executes.
     */
    public final int taskId;
    public final Object target;

    public ActivityActionTask(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 3: {
                AGActionBarActivity v = (AGActionBarActivity) target;
                LazySodiumAndroid lazySodium = AGApplication.lazySodium;
                // Refreshes the bottom toolbar, passing null as its argument.
                v.updateBottomToolbar(null);
            }
            break;
            case 4:
            {
                RemotePeer peer = (RemotePeer) target;
                int noFlag = ChatSessionActivity.NO_FLAG;
                // Shows the remote peer's video renderer by making its view VISIBLE.
                peer.remoteRenderer.setVisibility(View.VISIBLE);
            }
            break;
            case 5:
                CustomHolderMessagesActivity.hideSpinner((CustomHolderMessagesActivity) target);
                break;
            case 6:
                HotelInfoInformationActivity.scrollImagesAnimated((HotelInfoInformationActivity) target);
                break;
            case 7:
                HotelInfoServicesActivity.refreshUi((HotelInfoServicesActivity) target);
                break;
        }
    }
}
