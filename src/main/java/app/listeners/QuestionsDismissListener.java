/*
 * Dismiss listener that runs the questions screen's back-press handling whenever its dialog is
 * dismissed, by any means.
 */
package app.listeners;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.QuestionsActivity;

public final class QuestionsDismissListener implements DialogInterface.OnDismissListener {
    public final QuestionsActivity activity;

    public QuestionsDismissListener(final QuestionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        activity.onBackPressed();
    }
}
