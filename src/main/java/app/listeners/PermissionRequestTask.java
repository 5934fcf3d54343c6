/*
 * Runnable that asks for microphone and camera permission and hands the outcome to a
 * ChatSessionStarter built from the same activity, the three texts and the flag.
 */
package app.listeners;

import android.Manifest;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public final class PermissionRequestTask implements Runnable {
    public final AGActionBarActivity activity;
    public final String firstText, secondText, thirdText;
    /**
     * Boxed, so it may be null; it is passed to ChatSessionStarter as given.
     */
    public final Boolean enabled;

    public PermissionRequestTask(final AGActionBarActivity activity, final String firstText, final String secondText, final String thirdText, final Boolean enabled) {
        this.activity = activity;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        activity.requestPermissionsWithListener(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, new ChatSessionStarter(activity, firstText, secondText, thirdText, enabled));
    }
}
