/*
 * Runnable that performs one deferred action chosen by taskId on a target stored at construction,
 * casting the target to the type the chosen case needs; a mismatched target throws
 * ClassCastException inside run(), and ids 4 to 8 are the only ones handled.
 */
package app.tasks;

import android.os.Handler;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatAction;
import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

/**
 * Runs one action picked by taskId, with target cast to that case's type.
 */
public final class DispatchTask implements Runnable{

    public final int taskId;
    public final Object target;

    public DispatchTask(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 4:
                AGActionBarActivity.refreshUnreadSign((AGActionBarActivity) target);
                break;
            case 5: {
                ChatSessionActivity v = (ChatSessionActivity) target;
                int noFlag = ChatSessionActivity.NO_FLAG;
                // The no-argument Handler binds to the looper of the thread calling run(), so this
                // case must run on a looper thread such as the main thread; it schedules a
                // ViewSwitchRunnable with id 5 on the same activity 250 ms later.
                new Handler().postDelayed(new ViewSwitchRunnable(v, 5), 250L);
            }
            break;
            case 6:
                ChatAction.perform((ChatAction) target);
                break;
            case 7:
                CustomHolderMessagesActivity.MessagesPoller v = (CustomHolderMessagesActivity.MessagesPoller) target;
                String randomRoomId = CustomHolderMessagesActivity.lastGeneratedRandomString;
                v.outer.updateRoomStatus(false);
                break;
            case 8:
                HotelInfoServicesActivity.refreshUi((HotelInfoServicesActivity) target);
                break;
        }
    }
}
