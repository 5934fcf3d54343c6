package app.tasks;

import com.cyrotia.audioguide.AGApplication;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import app.peer.RemotePeer;

import com.google.androidbrowserhelper.trusted.LauncherActivity;
import com.goterl.lazysodium.LazySodiumAndroid;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

import org.apache.commons.lang3.concurrent.TimedSemaphore;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runs one action picked by taskId, with target cast to that case's type. Any id outside 0 to 7
 * expects a TimedSemaphore.
 */
public final class ActivityActionTask implements Runnable{

    public final int taskId;
    public final Object target;

    public ActivityActionTask(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                ObserverWrapper this$0 = (ObserverWrapper) target;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                    try {
                        InvalidationService service = this$0.service;
                        if (service != null) {
                            // The remote callback is registered before the local observer is
                            // added. A RemoteException is logged and leaves the observer unadded.
                            // A null service skips both steps.
                            this$0.token = service.registerCallback(this$0.tables, this$0.cookie);
                            ChatUser chatUser = this$0.chatUser;
                            ChatUser.Observer observer = this$0.observer;
                            if (observer != null)
                                chatUser.addObserver(observer);
                            else {
                                // observer must be assigned before this task runs. Otherwise this
                                // throws, even though the token was already stored.
                                Intrinsics.throwUninitializedPropertyAccessException("observer");
                                throw null;
                            }
                        }
                    } catch (RemoteException remoteException) {
                        Log.w("ROOM", "Cannot register multi-instance invalidation callback", remoteException);
                    }
                }
                break;
            case 1:
                androidx.work.impl.background.systemalarm.c_2.c((androidx.work.impl.background.systemalarm.c_2) target);
                break;
            case 2:
                LauncherActivity.a((LauncherActivity) target);
                break;
            case 3: {
                AGActionBarActivity v = (AGActionBarActivity) target;
                LazySodiumAndroid lazySodium = AGApplication.lazySodium;
                v.updateBottomToolbar(null);
            }
            break;
            case 4:
            {
                RemotePeer peer = (RemotePeer) target;
                int noFlag = ChatSessionActivity.NO_FLAG;
                // View visibility must be changed on the thread that owns the view.
                peer.remoteRenderer.setVisibility(View.VISIBLE);
            }
            break;
            case 5:
                CustomHolderMessagesActivity.hideSpinner((CustomHolderMessagesActivity) target);
                break;
            case 6:
                HotelInfoInformationActivity.refreshUi((HotelInfoInformationActivity) target);
                break;
            case 7:
                HotelInfoServicesActivity.refreshUi((HotelInfoServicesActivity) target);
                break;
            default:
                ((TimedSemaphore) target).endOfPeriod();
        }
    }
}
