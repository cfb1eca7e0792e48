/*
 * Read-only holder for one received challenge invitation: the challenge id, who sent it, when it
 * begins, its length as a timeType/timeValue pair and the users already in it. Nothing in the
 * class sets these fields.
 */
package com.belsatec.weight.model.result;

import java.util.List;

/**
 * An invitation to a challenge (ucId) from another user, with the users taking part.
 */
public class ChallengeInvite extends BaseModel {

	private static final long serialVersionUID = -1347490621722291972L;
	private int ucId;
	private String inviterNickname;
	private String inviterPhoto;
	private long beginTime;
	private int timeType;
	private int timeValue;
	private List<User> userList;

	public int getUcId() {
		return ucId;
	}

	public String getInviterNickname() {
		return inviterNickname;
	}

	public String getInviterPhoto() {
		return inviterPhoto;
	}

	public long getBeginTime() {
		return beginTime;
	}

	public int getTimeType() {
		return timeType;
	}

	public int getTimeValue() {
		return timeValue;
	}

	public List<User> getUserList() {
		return userList;
	}
}
