/*
 * Holds one target and, when run, casts it to the type its kind's case expects and performs one
 * step. The steps are sending a ping through the call client, refreshing the chat list, showing a
 * web page spinner, preparing a chat call, or handing a result to a message callback. Any kind
 * other than 2 through 6, including 0, 1 and negative values, reaches the default case, so the
 * target must then be a HotelInfoStartPageActivity. The default hides its spinner and clears its
 * city-opening flag.
 */
package app.tasks;

import com.cyrotia.audioguide.AGApplication;
import android.view.View;
import android.widget.RelativeLayout;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivityForHtmlCustomNode;
import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatStartActivity;
import com.cyrotia.audioguide.ui.activities.chat.MessageCallback;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;

import app.peer.CallClient;

import java.util.HashMap;
import java.util.Objects;

// Runs one of several small tasks, mostly view updates, chosen by kind.
public final class ViewSwitchRunnable implements Runnable {

    /**
     * Kinds 2 to 6 are handled explicitly (0 and 1, Room and WorkManager internals, are left out). Anything higher runs the default, which needs a
     * HotelInfoStartPageActivity target.
     */
    public final int kind;
    public final Object target;

    public ViewSwitchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                {
                    CallClient callClient = (CallClient) target;
                    int mode = CallClient.mode;
                    Objects.requireNonNull(callClient);
                    HashMap<String, String> hashMap = new HashMap<>();
                    // The request carries interval "5000" only while pingRequestId is -1. Once it
                    // holds the id from sendRequest, later pings send an empty map, unless an id
                    // of -1 is stored again.
                    if (callClient.pingRequestId.get() == -1) {
                        hashMap.put("interval", "5000");
                    }
                    // The new request id replaces the old one, so the check above always tests the
                    // id of the most recent ping.
                    callClient.pingRequestId.set(callClient.sendRequest("ping", hashMap));
                    return;
                }
            case 3:
                {
                    AGActionBarActivity aGActionBarActivity = (AGActionBarActivity) target;
                    LazySodiumAndroid lazySodiumAndroid = AGApplication.lazySodium;
                    Objects.requireNonNull(aGActionBarActivity);
                    // Other AGActionBarActivity subclasses are accepted and left unchanged.
                    if (aGActionBarActivity instanceof ChatStartActivity) {
                        ((ChatStartActivity) aGActionBarActivity).refreshChatList();
                    }
                    return;
                }
            case 4:
                {
                    WebActivityForHtmlCustomNode webActivityForHtmlCustomNode = (WebActivityForHtmlCustomNode) target;
                    View spinnerLayout = webActivityForHtmlCustomNode.spinnerLayout;
                    // The spinner is made visible only when the web activity has one.
                    if (spinnerLayout != null) {
                        spinnerLayout.setVisibility(View.VISIBLE);
                        webActivityForHtmlCustomNode.spinnerLayout.invalidate();
                    }
                    return;
                }
            case 5:
                ChatSessionActivity.prepareCall((ChatSessionActivity) this.target);
                return;
            case 6:
                MessageCallback.onResult((MessageCallback) target);
                return;
            default:
                {
                    HotelInfoStartPageActivity hotelInfoStartPageActivity = (HotelInfoStartPageActivity) target;
                    boolean isRunning = HotelInfoStartPageActivity.isRunning;
                    RelativeLayout spinner = (RelativeLayout) hotelInfoStartPageActivity.findViewById(R.id.spinnerRL);
                    if (spinner != null) {
                        spinner.setVisibility(View.GONE);
                        spinner.setAlpha(1.0f);
                    }
                    // The flag is cleared even when the spinner view is missing, so a later city
                    // opening is not blocked by it.
                    hotelInfoStartPageActivity.cityOpeningInProgress = false;
                    return;
                }
        }
    }
}
