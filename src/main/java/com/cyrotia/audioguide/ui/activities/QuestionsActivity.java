/*
 * Loads a node's question list from the "nodeIdWithQuestions" extra, marks every question as shown
 * and lists them. The done button grades each question that has a selection and then closes the
 * screen.
 */
package com.cyrotia.audioguide.ui.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.questions.QuestionsHelper;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.hotel.Question;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import adapters.QuestionsAdapter;

/**
 * The user profile questionnaire of a node ("nodeIdWithQuestions"): its questions with their
 * answers to pick. OK marks each question with a pick as answered right or wrong (QuestionsHelper).
 */
public class QuestionsActivity extends AGActionBarActivity {

    /** The question answered last. */
    public static int questionIndex;

    /**
     * Starts empty so the loop and the adapter still work when the node or its questions are
     * missing.
     */
    private List<Question> questions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions);
        Node node = AppData.getInstance().getNodeById(getIntent().getStringExtra("nodeIdWithQuestions"));
        if (node != null && node.getUserProfile() != null) {
            questions = node.getUserProfile();
            updateToolbar(node.getName());
        }
        questionIndex = 0;
        for (Question question : questions) {
            // Every question is marked shown as soon as the screen opens, whether or not it is
            // answered.
            QuestionsHelper.setShown(question.getId());
        }
        RecyclerView list = findViewById(R.id.questionsList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new QuestionsAdapter(questions));
        findViewById(R.id.questionsDone).setOnClickListener(v -> answer());
    }

    private void answer() {
        for (questionIndex = 0; questionIndex < questions.size(); questionIndex++) {
            Question question = questions.get(questionIndex);
            // Questions with no selection are skipped and keep their earlier state.
            if (!question.getSelectedAnswerIds().isEmpty()) {
                // An answer is right when the selected ids equal the correct ids as sets, so order
                // and duplicates do not matter: selected [2,1] against correct [1,2] is right,
                // while [1] against [1,2] is wrong. If the question has no correct ids, the answer
                // is wrong.
                QuestionsHelper.setAnswered(question.getId(), question.getCorrectAnswerIds() != null
                        && new HashSet<>(question.getSelectedAnswerIds()).equals(new HashSet<>(question.getCorrectAnswerIds())));
            }
        }
        finish();
    }
}
