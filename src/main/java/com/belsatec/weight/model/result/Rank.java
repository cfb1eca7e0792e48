/*
 * Read-only ranking entry that holds only who the user is. No rank position or score is kept here.
 */
package com.belsatec.weight.model.result;

/**
 * A user in a ranking.
 */
public class Rank extends BaseModel {

	private static final long serialVersionUID = 3083944994393701076L;
	private int userId;
	private String nickname;
	private String photo;

	public int getUserId() {
		return userId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getPhoto() {
		return photo;
	}
}
