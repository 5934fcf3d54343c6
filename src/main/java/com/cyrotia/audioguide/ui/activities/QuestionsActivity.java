package com.cyrotia.audioguide.ui.activities;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.questions.QuestionsHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.mtg.model.hotel.Node;

/**
 * The questions of a node ("nodeIdWithQuestions": the ids its userProfileCorrectAnswers lists), one
 * after the other, for the user to check themselves: each answer is marked correct or not correct.
 */
public class QuestionsActivity extends AGActionBarActivity {

    /** The question shown. */
    public static int questionIndex;

    private String[] questionIds = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions);
        Node node = AppData.getInstance().getNodeById(getIntent().getStringExtra("nodeIdWithQuestions"));
        if (node != null && node.getUserProfileCorrectAnswers() != null) {
            questionIds = node.getUserProfileCorrectAnswers().split(",");
            updateToolbar(node.getName());
        }
        questionIndex = 0;
        findViewById(R.id.questionCorrect).setOnClickListener(v -> answer(true));
        findViewById(R.id.questionNotCorrect).setOnClickListener(v -> answer(false));
        showQuestion();
    }

    private void showQuestion() {
        Node question = null;
        while (questionIndex < questionIds.length
                && (question = AppData.getInstance().getNodeById(questionIds[questionIndex])) == null) {
            questionIndex++;
        }
        if (question == null) {
            finish();
            return;
        }
        QuestionsHelper.setShown(question.getId());
        ((TextView) findViewById(R.id.questionTitle)).setText(question.getName());
        String text = question.getDescription();
        ((TextView) findViewById(R.id.questionText)).setText(text == null ? "" : Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
    }

    private void answer(boolean correct) {
        QuestionsHelper.setAnswered(questionIds[questionIndex], correct);
        questionIndex++;
        showQuestion();
    }
}
