/*
 * Read-only summary of one family member: who they are (userId, nickname, photo) plus running
 * totals of weight lost, duties completed and energy. The class has no setters, so only its
 * construction fills it.
 */
package com.belsatec.weight.model.result;

/**
 * A family member account of the current user.
 */
public class FamilyAccount extends BaseModel {

	private static final long serialVersionUID = 4563101810500307878L;
	private int userId;
	private String nickname;
	private String photo;
	private float totalLostWeight;
	private int tatalCompletedDuty;
	private float totalEnergy;

	public int getUserId() {
		return userId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getPhoto() {
		return photo;
	}

	public float getTotalLostWeight() {
		return totalLostWeight;
	}

	public int getTatalCompletedDuty() {
		return tatalCompletedDuty;
	}

	public float getTotalEnergy() {
		return totalEnergy;
	}
}
