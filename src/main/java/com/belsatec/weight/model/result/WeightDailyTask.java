/*
 * Mutable value for one plan cycle, filled through its setters. Unlike the other result classes it
 * extends nothing and is not Serializable here. Its dates use the app's own Date type rather than
 * epoch numbers.
 */
package com.belsatec.weight.model.result;

import com.belsatec.weight.model.Date;

/**
 * One cycle of the weight plan as shown on the monthly goal screen: its dates, the weight to reach
 * and the weight lost.
 */
public class WeightDailyTask {

	private Date startDate;
	private Date endDate;
	private float targetWeight;
	private float sportWeight;

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public float getTargetWeight() {
		return targetWeight;
	}

	public float getSportWeight() {
		return sportWeight;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setTargetWeight(float targetWeight) {
		this.targetWeight = targetWeight;
	}

	public void setSportWeight(float sportWeight) {
		this.sportWeight = sportWeight;
	}
}
