/*
 * Builds each question's answer buttons inside a RadioGroup on every bind. The button type follows
 * isMultipleChoice. A button starts checked when its answer id is in the question's selected ids.
 * Changes go to AnswerCheckedListener for multiple choice and AnswerCheckedListener2 otherwise,
 * each given the row's holder.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.spb.R;
import com.cyrotia.mtg.model.hotel.Question;

import java.util.List;
import java.util.Map;

/** The questions of a questionnaire, each with its answers as check boxes (multiple choice) or radio buttons. */
public final class QuestionsAdapter extends RecyclerView.Adapter<QuestionsAdapter.QuestionState> {

    public final List<Question> questions;

    public QuestionsAdapter(List<Question> questions) {
        this.questions = questions;
    }

    /** A question's row: the question it shows and its answer buttons, tagged with the answer ids. */
    public static final class QuestionState extends RecyclerView.ViewHolder {

        public Question question;
        public final TextView titleView;
        public final RadioGroup answersView;

        public QuestionState(View view) {
            super(view);
            titleView = view.findViewById(R.id.questionTitle);
            answersView = view.findViewById(R.id.questionAnswers);
        }
    }

    @Override
    public QuestionState onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QuestionState(LayoutInflater.from(parent.getContext()).inflate(R.layout.question_item, parent, false));
    }

    @Override
    public void onBindViewHolder(QuestionState holder, int position) {
        Question question = questions.get(position);
        holder.question = question;
        holder.titleView.setText(question.getText());
        // Buttons are rebuilt on each bind, so a recycled row's old buttons and their listeners
        // are removed first.
        holder.answersView.removeAllViews();
        // A question with no answer map shows only its text.
        if (question.getAnswers() == null) {
            return;
        }
        // Buttons follow the answer map's iteration order. The key becomes the button's tag and
        // the value its label.
        for (Map.Entry<String, String> answer : question.getAnswers().entrySet()) {
            CompoundButton button = question.isMultipleChoice()
                    ? new CheckBox(holder.itemView.getContext()) : new RadioButton(holder.itemView.getContext());
            // Each button gets a fresh id, which RadioGroup uses to keep track of its checked
            // child.
            button.setId(View.generateViewId());
            button.setText(answer.getValue());
            button.setTag(answer.getKey());
            holder.answersView.addView(button);
            // The button is checked after it joins the group, so the RadioGroup sees the check.
            // The listener is attached afterwards, so restoring the saved choice does not fire it.
            // getSelectedAnswerIds must not be null here.
            button.setChecked(question.getSelectedAnswerIds().contains(answer.getKey()));
            button.setOnCheckedChangeListener(question.isMultipleChoice()
                    ? new AnswerCheckedListener(holder) : new AnswerCheckedListener2(holder));
        }
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }
}
