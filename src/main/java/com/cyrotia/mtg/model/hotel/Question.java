/*
 * Keeps one questionnaire question with its answers, so a caller can compare the selected ids with
 * the correct ones.
 */
package com.cyrotia.mtg.model.hotel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A question of a node's user profile questionnaire: its id (the question's node), its text, its
 * answers by id, single or multiple choice, the right answers' ids and those the user picked.
 */
public class Question {

    private String id;
    private String text;
    private boolean multipleChoice;
    private Map<String, String> answers;
    private List<String> correctAnswerIds;
    private List<String> selectedAnswerIds;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isMultipleChoice() {
        return multipleChoice;
    }

    public Map<String, String> getAnswers() {
        return answers;
    }

    public List<String> getCorrectAnswerIds() {
        return correctAnswerIds;
    }

    public List<String> getSelectedAnswerIds() {
        // Created once and kept, so callers record a choice by adding to the returned list. The
        // other lists and the answers map may be null. Nothing here limits a single-choice
        // question to one selection.
        if (selectedAnswerIds == null) {
            selectedAnswerIds = new ArrayList<>();
        }
        return selectedAnswerIds;
    }
}
