package app.tasks;

import android.os.Handler;

import com.google.androidbrowserhelper.trusted.QualityEnforcer;
import com.stfalcon.chatkit.sample.features.demo.DemoMessagesActivity;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatAction;
import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

import java.util.Arrays;

import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailableRunnable;
import org.webrtc.SurfaceTextureHelper;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runs one action picked by taskId, with target cast to that case's type. Case 2 expects a String
 * target.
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
            case 0: {
                ObserverWrapper this$0 = (ObserverWrapper) target;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                ChatUser chatUser = this$0.chatUser;
                ChatUser.Observer observer = this$0.observer;
                if (observer != null) {
                    ChatUser.ObserverEntry entry = null;
                    synchronized (chatUser.observers) {
                        entry = chatUser.observers.remove(observer);
                    }
                    if (entry != null) {
                        ChatUser.Slots slots = chatUser.slots;
                        // Table ids are copied from the removed entry before the slots lock is
                        // taken, and the observers lock is already released.
                        int[] tableIds = Arrays.copyOf(entry.tableIds, entry.tableIds.length);
                        boolean changed = false;
                        synchronized (slots) {
                            for (int tableId : tableIds) {
                                //the last observer of this table is gone
                                if (slots.counts[tableId]-- == 1L) {
                                    slots.dirty = true;
                                    changed = true;
                                }
                            }
                        }
                        if (changed) {
                            // The sync runs only after the slots lock is released and only if some
                            // table lost its last observer.
                            chatUser.syncTables();
                        }
                    }
                } else {
                    // observer must be assigned before removal runs. Otherwise this throws.
                    Intrinsics.throwUninitializedPropertyAccessException("observer");
                    throw null;
                }
                break;
            }
            case 1:
                androidx.work.impl.background.systemalarm.c_2.c((androidx.work.impl.background.systemalarm.c_2) target);
                break;
            case 2:
                QualityEnforcer.b((String) target);
                break;
            case 3:
                DemoMessagesActivity.k((DemoMessagesActivity) target);
                break;
            case 4:
                AGActionBarActivity.refreshUnreadSign((AGActionBarActivity) target);
                break;
            case 5: {
                ChatSessionActivity v = (ChatSessionActivity) target;
                int noFlag = ChatSessionActivity.NO_FLAG;
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one. The switch runs after 250 ms.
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
            case 9:
                Failable.a((FailableRunnable) target);
                break;
            default: {
                SurfaceTextureHelper.g((SurfaceTextureHelper) target);
            }
        }
    }
}
