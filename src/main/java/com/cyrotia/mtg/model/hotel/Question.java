package com.cyrotia.mtg.model.hotel;

/** A question of a partner's user profile questionnaire; callers only hold it in lists. */
public class Question {
}
