/*
 * Holds one target and, when run, casts it to the type its kind's case expects and performs one
 * step of the app's UI or session flow. The steps are closing a call screen, switching the current
 * hotel into partner mode and restarting the main screen, toasting the end of a session, showing
 * or hiding chat spinners, running a chat task, marking the services views ready, or opening the
 * notification screen. Unknown kinds do nothing. Several cases touch views, which Android allows
 * only on the thread that created them.
 */
package app.tasks;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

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

import logging.Logger;
import app.peer.CallClient;
import app.prefs.AppPreferences;

import java.util.Map;
import java.util.Objects;

// Runs one of several small tasks, chosen by kind.
public final class ObfuscatedSwitchRunnable implements Runnable {

    /**
     * Selects the task in run(). The target must have the type that kind's case casts to, or run()
     * throws ClassCastException. Kinds 0-2, 11 and above (library internals) are left out.
     */
    public final int kind;
    public final Object target;

    public ObfuscatedSwitchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3:
                {
                    CallClient callClient = (CallClient) target;
                    // requireNonNull throws NullPointerException when the call client has no
                    // callback, so in that case the activity is not finished.
                    Objects.requireNonNull(callClient.callback);
                    callClient.activity.finish();
                    return;
                }
            case 4:
                {
                    AGActionBarActivity aGActionBarActivity = (AGActionBarActivity) target;
                    LazySodiumAndroid lazySodiumAndroid = AGApplication.lazySodium;
                    Objects.requireNonNull(aGActionBarActivity);
                    // Nothing happens unless a hotel id is stored. The id is read again at each
                    // use below instead of being kept in a local.
                    if (AppPreferences.instance.getHotelId() != null) {
                        try {
                            Object lock = FirebaseService.lock;
                            // The partner map is read, changed and written back while holding
                            // FirebaseService's lock. Any other code that synchronizes on the same
                            // lock therefore cannot interleave its own update of this preference.
                            synchronized (lock) {
                                Map<String, String> stringMap = AppPreferences.instance.getStringMap("partnersInAlterMode");
                                String string = stringMap.get(AppPreferences.instance.getHotelId());
                                // activatePartnerMode is called only when this hotel's entry is
                                // "state_1". If it returns true, the entry moves to "state_2", so
                                // a later run finds no "state_1" and does nothing.
                                if (string != null && string.equals("state_1") && AGActionBarActivity.activatePartnerMode()) {
                                    stringMap.put(AppPreferences.instance.getHotelId(), "state_2");
                                    AppPreferences.instance.setMap(stringMap, "partnersInAlterMode");
                                    Intent intent = new Intent(aGActionBarActivity, AGApplication.mainActivityClass);
                                    // 67108864 is FLAG_ACTIVITY_CLEAR_TOP. If the main activity
                                    // already exists in the task, the activities above it are
                                    // cleared instead of a new instance being stacked on top.
                                    intent.setFlags(67108864);
                                    // Passing 0, 0 asks for no transition animation. It is called
                                    // both before and after startActivity.
                                    aGActionBarActivity.overridePendingTransition(0, 0);
                                    aGActionBarActivity.startActivity(intent);
                                    aGActionBarActivity.overridePendingTransition(0, 0);
                                    FirebaseService.counter.set(0);
                                    aGActionBarActivity.finish();
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("AGActionBarActivity", "Exception!!!", e);
                        }
                    }
                    return;
                }
            case 5:
                {
                    Context context = ((SessionEndNotifier) target).context;
                    Toast.makeText(context, context.getString(R.string.end_of_session), Toast.LENGTH_SHORT).show();
                    return;
                }
            case 6:
                {
                    CustomHolderMessagesActivity customHolderMessagesActivity = (CustomHolderMessagesActivity) target;
                    View spinnerLayout = customHolderMessagesActivity.spinnerLayout;
                    // spinnerText is used without a null check, so it must exist whenever
                    // spinnerLayout does.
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
                    // The spinner is hidden only if it exists. The error toast is shown in both
                    // cases.
                    if (spinnerLayout != null) {
                        spinnerLayout.setVisibility(View.GONE);
                        messageCallback.activity.spinnerLayout.invalidate();
                    }
                    app.prefs.PreferenceWriteHelper.showToast(messageCallback.activity, R.string.something_went_wrong);
                    return;
                }
            case 9:
                ((HotelInfoServicesActivity) target).viewsReady = true;
                return;
            case 10:
                {
                    HotelInfoStartPageActivity.DelayedStartTask delayedStartTask = (HotelInfoStartPageActivity.DelayedStartTask) target;
                    int delay = HotelInfoStartPageActivity.DelayedStartTask.delay;
                    // A null target fails here with NullPointerException before any Intent is
                    // started.
                    Objects.requireNonNull(delayedStartTask);
                    Intent intent2 = new Intent(AGApplication.instance, (Class<?>) NotificationActivity.class);
                    // The flags are FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_SINGLE_TOP. The
                    // intent is built with the application context but started from the start page.
                    intent2.setFlags(67108864 | 536870912);
                    delayedStartTask.activity.startActivity(intent2);
                    return;
                }
        }
    }
}
