/*
 * Runnable with two jobs picked by constructor: handing a question's data to QuestionsHelper, or
 * inserting a recorded video into a chat activity. The media path shows progress on the UI thread,
 * inserts the file under a .mp4 name and records the send on success. It reports failures, and on
 * every exit posts a closing UI task and stops the given HandlerThread.
 */
package com.cyrotia.audioguide.data.questions;

import android.os.HandlerThread;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.chat.CompressionFailedNotifier;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.chat.MediaInserter;

import app.tasks.ActionRunnable;
import app.tasks.ActivityActionTask;
import app.tasks.FilterTagsTask;
import app.tasks.TaskRunnable;
import app.tasks.UiActionTask;

import java.io.File;

import logging.Logger;

public final class MediaInsertRunnable implements Runnable {

  // 0: question task, otherwise: media insertion
  public final int mode;
  public final CustomHolderMessagesActivity activity;
  public final String fileNameBase;
  public final File file;
  public final HandlerThread mediaInserter;
  public final String qLiteId;
  public final String normalizedPreviewUrl;
  public final String plainText;
  public final String mediaId;

  /**
   * Media mode; the four question fields stay null.
   */
  public MediaInsertRunnable(
      CustomHolderMessagesActivity activity,
      String fileNameBase,
      File file,
      HandlerThread mediaInserter) {
    this.mode = 1;
    this.activity = activity;
    this.fileNameBase = fileNameBase;
    this.file = file;
    this.mediaInserter = mediaInserter;
    this.qLiteId = null;
    this.normalizedPreviewUrl = null;
    this.plainText = null;
    this.mediaId = null;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        QuestionsHelper.handleQuestion(this.qLiteId, this.normalizedPreviewUrl, this.plainText, this.mediaId);
        return;
      default: {
        CustomHolderMessagesActivity c = this.activity;

        // run showProgressBar()
        c.runOnUiThread(new UiActionTask(c, 4));
        // next, we compress media
        try {
          // Stays true only if insertion threw nothing, so recordVideoSent runs only after a
          // completed insert.
          boolean inserted = true;
          String fileName = this.fileNameBase + ".mp4";

          try {
            MediaInserter inserter = new MediaInserter();
            inserter.insert(this.file, fileName);
          } catch (Throwable t) {
            inserted = false;
            // If the failure text contains AudioTrackMissing the audio-track message comes first;
            // otherwise the alert is a single space followed by the cannot-insert message.
            String alertString =
                (t.toString().contains("AudioTrackMissing")
                        ? c.getResources().getString(R.string.chat_file_audio_track_not_found)
                        : "")
                    + " "
                    + c.getResources().getString(R.string.chat_file_cannot_insert);
            c.runOnUiThread(new CompressionFailedNotifier(c, alertString));
          }

          if (inserted) {
            c.recordVideoSent(this.fileNameBase);
          }
        } catch (Throwable t) {
          // Reached when something outside the insertion call fails, such as building the alert or
          // recordVideoSent; insertion errors themselves are handled by the inner catch.
          try {
            c.runOnUiThread(new TaskRunnable(c, 6));
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", t);
          } catch (Throwable t1) {
            // hide progress bar AND quit media inserter!
            c.runOnUiThread(new ActivityActionTask(c, 5));
            // Even if reporting the error fails, the thread is still stopped before that error is
            // rethrown.
            this.mediaInserter.quitSafely();
            throw t1;
          }
          // hide progress bar AND quit media inserter!
          c.runOnUiThread(new FilterTagsTask(c, 4));
          this.mediaInserter.quitSafely();
          return;
        }
        // hide progress bar AND quit media inserter!
        c.runOnUiThread(new ActionRunnable(c, 5));
        // quitSafely lets messages already due on the thread's looper finish before it stops.
        this.mediaInserter.quitSafely();
        return;
      }
    }
  }

  /**
   * Question mode; only the four question fields are set, and run never touches the null activity,
   * file or thread in this mode.
   */
  public MediaInsertRunnable(String qLiteId, String normalizedPreviewUrl, String plainText,
      String mediaId) {
    this.mode = 0;
    this.qLiteId = qLiteId;
    this.normalizedPreviewUrl = normalizedPreviewUrl;
    this.plainText = plainText;
    this.mediaId = mediaId;
    this.activity = null;
    this.fileNameBase = null;
    this.file = null;
    this.mediaInserter = null;
  }

}
