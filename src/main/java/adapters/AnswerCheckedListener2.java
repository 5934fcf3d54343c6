/*
 * Keeps a question's selected answer ids in step with a toggle button. Checking a button replaces
 * the whole selection with that button's tag as a string, so at most one id stays selected.
 * Unchecking removes that id, and a null tag becomes the string "null".
 */
package adapters;

import android.widget.CompoundButton;

public final class AnswerCheckedListener2 implements CompoundButton.OnCheckedChangeListener {

    public final QuestionsAdapter.QuestionState survey;

    public AnswerCheckedListener2(QuestionsAdapter.QuestionState survey) {
        this.survey = survey;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String answer_id = ""+buttonView.getTag();
        if (isChecked) {
            this.survey.question.getSelectedAnswerIds().clear();
            this.survey.question.getSelectedAnswerIds().add(answer_id);
        }
        else {
            this.survey.question.getSelectedAnswerIds().remove(answer_id);
        }
    }
}
