/*
 * Carries a target and one argument and, when run, casts both to the types its kind's case
 * expects, then performs one UI action. Kind 2 shows a call error and closes the task's
 * activities, kind 3 adds a video message to a chat, and kind 4 hides the start page spinner and
 * opens a city. Any other kind does nothing. The fields are final and set only in the constructor,
 * so one instance repeats the same action each time it runs.
 */
package app.tasks;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.chat.ChatMessage;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;

import app.peer.CallClient;

// Runs one of several small tasks with a target and an argument, chosen by kind.
public final class ArgSwitchRunnable implements Runnable {

    public final int kind;
    public final Object target, argument;

    public ArgSwitchRunnable(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                {
                    CallClient callClient = (CallClient) this.target;
                    Exception exc = (Exception) this.argument;
                    Toast.makeText(callClient.activity, exc.getMessage(), Toast.LENGTH_LONG).show();
                    callClient.activity.releaseResources();
                    // finishAffinity closes this activity and every activity below it in the
                    // current task that shares its affinity. It runs after releaseResources has
                    // been called on the same activity.
                    callClient.activity.finishAffinity();
                    return;
                }
            case 3:
                {
                    CustomHolderMessagesActivity activity = (CustomHolderMessagesActivity) target;
                    ChatMessage message = (ChatMessage) argument;
                    String str2 = CustomHolderMessagesActivity.lastGeneratedRandomString;
                    activity.addVideoMessage(message);
                    return;
                }
            case 4:
                {
                    HotelInfoStartPageActivity hotelInfoStartPageActivity = (HotelInfoStartPageActivity) this.target;
                    String str = (String) this.argument;
                    boolean isRunning = HotelInfoStartPageActivity.isRunning;
                    RelativeLayout spinner = (RelativeLayout) hotelInfoStartPageActivity.findViewById(R.id.spinnerRL);
                    // The spinner is hidden only if the layout has that view. Alpha is reset to 1,
                    // so the next time it is shown it starts fully opaque.
                    if (spinner != null) {
                        spinner.setVisibility(View.GONE);
                        spinner.setAlpha(1.0f);
                    }
                    hotelInfoStartPageActivity.openCityLoader(str);
                    return;
                }
        }
    }
}
