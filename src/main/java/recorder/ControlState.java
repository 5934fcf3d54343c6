/*
 * Drives one MediaRecorder and swaps two icons. init wires the clicks, so it must run before use,
 * and a non-null recorder is the recording state. onStarted is called before the recorder is
 * built, so the listener must be set by then and must set filePath there. A failure in start or
 * stop falls back to release(true), which deletes the partial file and reports cancellation.
 */
package recorder;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import logging.Logger;

/**
 * The chat's voice recorder. The start icon asks the listener for the file (onStarted sets
 * filePath) and records the microphone to it as AAC in MPEG-4; the stop icon ends the recording
 * (onFinished). release(true) drops a recording that is still running (onCancelled).
 */
public class ControlState {

    public interface RecorderListener {
        void onStarted();

        void onFinished();

        void onCancelled();
    }

    public RecorderListener listener;
    public String filePath;
    private final Context context;
    private final ImageView startIcon;
    private final ImageView stopIcon;
    private MediaRecorder recorder;

    /**
     * The fourth view is accepted but not kept.
     */
    public ControlState(Context context, ImageView startIcon, ImageView stopIcon, View unused) {
        this.context = context;
        this.startIcon = startIcon;
        this.stopIcon = stopIcon;
    }

    public void init() {
        startIcon.setOnClickListener(v -> start());
        stopIcon.setOnClickListener(v -> stop());
        showRecording(false);
    }

    private void showRecording(boolean recording) {
        startIcon.setVisibility(recording ? View.GONE : View.VISIBLE);
        stopIcon.setVisibility(recording ? View.VISIBLE : View.GONE);
    }

    private void start() {
        // A tap while already recording is ignored.
        if (recorder != null) return;
        listener.onStarted();
        try {
            // From API 31 the recorder is built with the context; older versions use the
            // no-argument constructor.
            recorder = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(context) : new MediaRecorder();
            // MediaRecorder needs this order: source, then format, encoder and file, then prepare
            // and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
            showRecording(true);
        } catch (Exception e) {
            Logger.error("ControlState", "Exception!!!", e);
            release(true);
        }
    }

    private void stop() {
        if (recorder == null) return;
        try {
            // stop throws when no valid audio was captured, for instance right after start; that
            // case is then handled as a cancel.
            recorder.stop();
        } catch (RuntimeException e) {
            Logger.error("ControlState", "Exception!!!", e);
            release(true);
            return;
        }
        // On success the file is kept, the icons are reset, and only then does the listener hear
        // onFinished.
        recorder.release();
        recorder = null;
        showRecording(false);
        listener.onFinished();
    }

    /** Ends a running recording without keeping it; with notify the listener hears onCancelled. */
    public void release(boolean notify) {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException ignored) {
                // nothing was recorded yet
            }
            recorder.release();
            recorder = null;
            // The file is deleted only when a recorder was running, so an idle release never
            // deletes it.
            if (filePath != null) new File(filePath).delete();
        }
        // The icons are reset even when nothing was recording, so release(false) also just
        // restores the idle look.
        showRecording(false);
        if (notify && listener != null) listener.onCancelled();
    }
}
