package app.listeners;

import com.cyrotia.audioguide.AGApplication;
import android.content.Context;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import location.DelayScheduler;

/**
 * Runs the capture action that matches mediaType ("photo", "video" or "audio") once the permission
 * is granted; any other value, or a denial, does nothing.
 */
public final class MediaPermissionListener extends PermissionRequestListener {
    public final AGActionBarActivity activity;
    public final String mediaType;
    public final Context context;

    public MediaPermissionListener(AGActionBarActivity activity, String mediaType, Context context) {
        this.activity = activity;
        this.mediaType = mediaType;
        this.context = context;
    }

    @Override
    public void onPermissionsDenied() {
        // A denial starts no capture.
    }

    @Override
    public void onPermissionsGranted() {
        // Schedules a 60000 ms (60 s) delay before the capture action starts.
        DelayScheduler.instance.schedule(60000L);
        if ("photo".equals(mediaType)) {
            LazySodiumAndroid sodium = AGApplication.lazySodium;
            activity.capturePhoto();
        } else if ("video".equals(mediaType)) {
            LazySodiumAndroid sodium = AGApplication.lazySodium;
            activity.startVideoCapture();
        } else if ("audio".equals(mediaType)) {
            LazySodiumAndroid sodium = AGApplication.lazySodium;
            activity.showSoundRecorder(context);
        }
    }
}
