/*
 * Keeps a question's selected answer ids in step with a compound button's checked state. The
 * button's tag, turned into a string, serves as the answer id.
 */
package adapters;

import android.widget.CompoundButton;

public final class AnswerCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final QuestionsAdapter.QuestionState holder;


    public AnswerCheckedListener(QuestionsAdapter.QuestionState holder) {
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean checked) {
        if (checked) {
            // The contains check keeps an id from being added twice when the same button reports
            // checked again.
            if (!holder.question.getSelectedAnswerIds().contains("" + v.getTag())) {
                holder.question.getSelectedAnswerIds().add("" + v.getTag());
            }
        } else {
            holder.question.getSelectedAnswerIds().remove("" + v.getTag());
        }
    }
}
