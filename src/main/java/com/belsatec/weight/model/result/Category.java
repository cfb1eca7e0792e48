/*
 * Read-only once parsed: Gson sets qcId and title, and only getters are offered.
 */
package com.belsatec.weight.model.result;

/**
 * A category of the nutrition questions (qcId) with its title.
 */
public class Category extends BaseModel {

	private static final long serialVersionUID = -2390272159950079278L;
	private int qcId;
	private String title;

	public int getQcId() {
		return qcId;
	}

	public String getTitle() {
		return title;
	}
}
