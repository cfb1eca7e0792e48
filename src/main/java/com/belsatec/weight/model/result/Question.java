/*
 * Read-only question-and-answer pair keyed by questionId. The title and answer are plain strings
 * returned exactly as stored.
 */
package com.belsatec.weight.model.result;

/**
 * A question with its answer, in a category of the nutrition questions.
 */
public class Question extends BaseModel {

	private static final long serialVersionUID = -7063543553698025L;
	private int questionId;
	private String title;
	private String answer;

	public int getQuestionId() {
		return questionId;
	}

	public String getTitle() {
		return title;
	}

	public String getAnswer() {
		return answer;
	}
}
