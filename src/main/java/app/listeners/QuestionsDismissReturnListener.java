/*
 * On dismissal of its dialog, runs the questions screen's onBackPressed, acting the same as
 * QuestionsDismissListener.
 */
package app.listeners;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.QuestionsActivity;

public final class QuestionsDismissReturnListener implements DialogInterface.OnDismissListener {
    public final QuestionsActivity activity;

    public QuestionsDismissReturnListener(final QuestionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        activity.onBackPressed();
    }
}
