package app.tasks;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.work.impl.workers.ConstraintTrackingWorker;

import com.google.common.util.concurrent.ListenableFuture;
import com.goterl.lazysodium.LazySodiumAndroid;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.NotificationActivity;
import com.cyrotia.audioguide.ui.activities.SessionEndNotifier;
import com.cyrotia.audioguide.ui.activities.chat.ChatTask;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.chat.MessageCallback;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;

import app.logging.Logger;
import app.peer.CallClient;
import app.prefs.AppPreferences;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.Functions;
import org.webrtc.VideoFrame;

// Runs one of several small tasks, chosen by kind.
public final class ObfuscatedSwitchRunnable implements Runnable {

    /**
     * Selects the task in run(). The target must have the type that kind's case casts to, or run()
     * throws ClassCastException. Any kind above 11 runs the default case.
     */
    public final int kind;
    public final Object target;

    /**
     * The target comes first and the kind second, the reverse of the field order.
     */
    public ObfuscatedSwitchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    QueryDelegate queryDelegate = (QueryDelegate) target;
                    queryDelegate.callback.a();
                    return;
                }
            case 1:
                {
                    f1.a0_2 statement = (f1.a0_2) target;
                    statement.c.a();
                    return;
                }
            case 2:
                {
                    ConstraintTrackingWorker constraintTrackingWorker = (ConstraintTrackingWorker) target;
                    // If n.c is a c2.a_2.b_2, this case ends here. It then never reads the input
                    // data or creates a delegate.
                    if (constraintTrackingWorker.n.c instanceof c2.a_2.b_2) {
                        return;
                    }
                    // The delegate class name comes from the worker's input data under this key. A
                    // value that is not a String counts as absent.
                    Object className = constraintTrackingWorker.d.b.a.get("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME");
                    String str = className instanceof String ? (String) className : null;
                    r1.i logger = r1.i.e();
                    // A missing or empty name ends the work through e2.a_2.a, and no delegate is
                    // created.
                    if (str == null || str.length() == 0) {
                        logger.c(e2.a_2.a, "No worker to delegate to.");
                        e2.a_2.a(constraintTrackingWorker.n);
                        return;
                    }
                    // The delegate is kept in field o, and the try block reads it back from there
                    // before calling startWork.
                    constraintTrackingWorker.o = constraintTrackingWorker.d.d.a(constraintTrackingWorker.c, str, constraintTrackingWorker.k);
                    androidx.work.c_2 delegate = constraintTrackingWorker.o;
                    // A null delegate ends the work the same way as a missing name.
                    if (delegate == null) {
                        logger.a(e2.a_2.a, "No worker to delegate to.");
                        e2.a_2.a(constraintTrackingWorker.n);
                        return;
                    }
                    s1.c0 workManager = s1.c0.e(constraintTrackingWorker.c);
                    a2.t_2 workSpecDao = workManager.c.w();
                    String id = constraintTrackingWorker.d.a.toString();
                    a2.s workSpec = workSpecDao.g(id);
                    // If no work spec is stored for this id, the work ends through e2.a_2.a.
                    if (workSpec == null) {
                        e2.a_2.a(constraintTrackingWorker.n);
                        return;
                    }
                    y1.o_2 trackers = workManager.j;
                    w1.d_2 constraintTracker = new w1.d_2(trackers, constraintTrackingWorker);
                    // The tracker must get the work spec before the check below queries it by the
                    // same id.
                    constraintTracker.d(sa.f_2.c(workSpec));
                    String workSpecId = constraintTrackingWorker.d.a.toString();
                    // When constraints are unmet, the work ends through e2.a_2.b rather than
                    // e2.a_2.a, which is the path the log calls a retry.
                    if (!constraintTracker.c(workSpecId)) {
                        logger.a(e2.a_2.a, "Constraints not met for delegate " + str + ". Requesting retry.");
                        e2.a_2.b(constraintTrackingWorker.n);
                        return;
                    }
                    logger.a(e2.a_2.a, "Constraints met for delegate " + str);
                    try {
                        androidx.work.c_2 delegateWorker = constraintTrackingWorker.o;
                        ListenableFuture<androidx.work.c_2.a_2> future = delegateWorker.d();
                        // The listener runs on executor d.c once the delegate's future completes.
                        // AudioSaveOrScrollTask kind 1 receives both the worker and that future.
                        future.addListener(new AudioSaveOrScrollTask(constraintTrackingWorker, future, 1), constraintTrackingWorker.d.c);
                        return;
                    } catch (Throwable throwable) {
                        String TAG = e2.a_2.a;
                        logger.b(TAG, androidx.concurrent.futures.a_2.d("Delegated worker ", str, " threw exception in startWork."), throwable);
                        synchronized (constraintTrackingWorker.l) {
                            if (constraintTrackingWorker.m) {
                                logger.a(TAG, "Constraints were unmet, Retrying.");
                                e2.a_2.b(constraintTrackingWorker.n);
                            } else {
                                e2.a_2.a(constraintTrackingWorker.n);
                            }
                            return;
                        }
                    }
                }
            case 3:
                {
                    CallClient callClient = (CallClient) target;
                    // Throws NullPointerException if callback is null, and then the activity is
                    // not finished.
                    Objects.requireNonNull(callClient.callback);
                    callClient.activity.finish();
                    return;
                }
            case 4:
                {
                    AGActionBarActivity aGActionBarActivity = (AGActionBarActivity) target;
                    LazySodiumAndroid lazySodiumAndroid = AGApplication.lazySodium;
                    Objects.requireNonNull(aGActionBarActivity);
                    // Nothing happens unless a hotel id is stored.
                    if (AppPreferences.instance.getHotelId() != null) {
                        try {
                            // The map is read, checked and written under FirebaseService.lock, so
                            // the move from "state_1" to "state_2" cannot interleave with other
                            // code holding that lock.
                            Object lock = FirebaseService.lock;
                            synchronized (lock) {
                                Map<String, String> stringMap = AppPreferences.instance.getStringMap("partnersInAlterMode");
                                String string = stringMap.get(AppPreferences.instance.getHotelId());
                                // Because of short-circuiting, activatePartnerMode() is called
                                // only when the stored state is "state_1". The state only advances
                                // if that call returns true.
                                if (string != null && string.equals("state_1") && AGActionBarActivity.activatePartnerMode()) {
                                    stringMap.put(AppPreferences.instance.getHotelId(), "state_2");
                                    AppPreferences.instance.setMap(stringMap, "partnersInAlterMode");
                                    Intent intent = new Intent(aGActionBarActivity, AGApplication.mainActivityClass);
                                    // 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP.
                                    intent.setFlags(67108864);
                                    // Zero animations on both sides of startActivity suppress the
                                    // transition animation.
                                    aGActionBarActivity.overridePendingTransition(0, 0);
                                    aGActionBarActivity.startActivity(intent);
                                    aGActionBarActivity.overridePendingTransition(0, 0);
                                    // The counter is reset to 0 before this activity finishes.
                                    FirebaseService.counter.set(0);
                                    aGActionBarActivity.finish();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception from the block is logged and not rethrown.
                            Logger.error("AGActionBarActivity", "Exception!!!", e);
                        }
                    }
                    return;
                }
            case 5:
                {
                    Context context = ((SessionEndNotifier) target).callback.this$1.this$0;
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(context, context.getString(R.string.end_of_session), 0).show();
                    return;
                }
            case 6:
                {
                    CustomHolderMessagesActivity customHolderMessagesActivity = (CustomHolderMessagesActivity) target;
                    View spinnerLayout = customHolderMessagesActivity.spinnerLayout;
                    // The spinner layout may be null. In that case the spinner text is not updated
                    // either.
                    if (spinnerLayout != null) {
                        spinnerLayout.setVisibility(View.VISIBLE);
                        customHolderMessagesActivity.spinnerLayout.invalidate();
                        customHolderMessagesActivity.spinnerText.setText(customHolderMessagesActivity.getResources().getString(R.string.chat_compress));
                        customHolderMessagesActivity.spinnerText.invalidate();
                    }
                    return;
                }
            case 7:
                ChatTask.execute((ChatTask) target);
                return;
            case 8:
                {
                    MessageCallback messageCallback = (MessageCallback) target;
                    View spinnerLayout = messageCallback.activity.spinnerLayout;
                    if (spinnerLayout != null) {
                        spinnerLayout.setVisibility(View.GONE);
                        messageCallback.activity.spinnerLayout.invalidate();
                    }
                    // The error message is shown even when there is no spinner to hide.
                    androidx.activity.result.c_2.f(messageCallback.activity, R.string.something_went_wrong);
                    return;
                }
            // Only sets the flag, with no view update.
            case 9:
                ((HotelInfoServicesActivity) target).ready = true;
                return;
            case 10:
                {
                    HotelInfoStartPageActivity.DelayedStartTask delayedStartTask = (HotelInfoStartPageActivity.DelayedStartTask) target;
                    int delay = HotelInfoStartPageActivity.DelayedStartTask.delay;
                    Objects.requireNonNull(delayedStartTask);
                    Intent intent2 = new Intent(AGApplication.instance, (Class<?>) NotificationActivity.class);
                    // The flags are FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_SINGLE_TOP. The
                    // intent is built with the application context but started from this$0.
                    intent2.setFlags(67108864 | 536870912);
                    delayedStartTask.this$0.startActivity(intent2);
                    return;
                }
            case 11:
                Functions.e((Functions.FailableRunnable) target);
                return;
            // Every kind above 11 releases the target, so the target must be a
            // VideoFrame.I420Buffer.
            default:
                ((VideoFrame.I420Buffer) target).release();
                return;
        }
    }
}
