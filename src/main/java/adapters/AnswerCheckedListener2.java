package adapters;

import android.widget.CompoundButton;

import questionnaire.QuestionState;

public final class AnswerCheckedListener2 implements CompoundButton.OnCheckedChangeListener {

    public final QuestionState survey;

    public AnswerCheckedListener2(QuestionState survey) {
        this.survey = survey;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The answer id is the tag as a string, so a null tag becomes "null".
        String answer_id = ""+buttonView.getTag();
        // Checking replaces every earlier selection, so at most one id stays selected. Unchecking
        // removes only this one.
        if (isChecked) {
            this.survey.answers.getSelectedAnswerIds().clear();
            this.survey.answers.getSelectedAnswerIds().add(answer_id);
        }
        else {
            this.survey.answers.getSelectedAnswerIds().remove(answer_id);
        }
    }
}
