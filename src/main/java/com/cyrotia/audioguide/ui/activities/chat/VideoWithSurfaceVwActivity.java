/*
 * A camera screen for the chat that writes one MP4 file. onCreate fixes the file path from the
 * intent's name and marks the result cancelled. The button starts or stops depending on whether a
 * recorder exists, and leaving the screen also stops it. Only a recorder that stops cleanly turns
 * the result into RESULT_OK, and the screen finishes after every stop.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.io.File;

import logging.Logger;
import utils.BitmapDecoder;

/**
 * Records a video message from the camera into ChatUtils.chatDir/<justGeneratedRandomString>.mp4:
 * the button starts and stops; a finished recording answers RESULT_OK.
 */
public class VideoWithSurfaceVwActivity extends AGActionBarActivity {
    public SurfaceView surfaceView;
    public Button recordButton;
    public MediaRecorder recorder;
    public String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_with_surface);
        // The chat folder is created before the path is built, so MediaRecorder can open its
        // output file there.
        BitmapDecoder.createDir(ChatUtils.chatDir);
        filePath = ChatUtils.chatDir + File.separator + getIntent().getStringExtra("justGeneratedRandomString") + ".mp4";
        surfaceView = findViewById(R.id.videoSurface);
        recordButton = findViewById(R.id.videoRecordButton);
        recordButton.setOnClickListener(v -> {
            if (recorder == null) start();
            else stop();
        });
        // Cancelled is the default, so backing out or a failed start reports no video to the
        // caller.
        setResult(Activity.RESULT_CANCELED);
    }

    private void start() {
        try {
            // From API level 31 the recorder is built with this context; older versions only have
            // the plain constructor.
            recorder = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(this) : new MediaRecorder();
            // MediaRecorder needs this order: sources, then the output format, then the encoders
            // and output file, then prepare before start. A call out of this order throws.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setOutputFile(filePath);
            SurfaceHolder holder = surfaceView.getHolder();
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.prepare();
            recorder.start();
            recordButton.setText(R.string.chat_video_stop);
        } catch (Exception e) {
            Logger.error("VideoWithSurfaceVwActivity", "Exception!!!", e);
            // release clears the field, so the next tap tries start again instead of calling stop
            // on a recorder that never ran.
            release();
            showToast(getString(R.string.something_went_wrong));
        }
    }

    private void stop() {
        try {
            recorder.stop();
            setResult(Activity.RESULT_OK);
        } catch (RuntimeException e) {
            Logger.error("VideoWithSurfaceVwActivity", "Exception!!!", e);
            // Stopped before any frame was written: the file holds no video.
            new File(filePath).delete();
        }
        release();
        finish();
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen mid-recording stops the recorder and finishes, so what was recorded
        // so far is still returned.
        if (recorder != null) stop();
    }
}
