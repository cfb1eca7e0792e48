/*
 * Holds a Date with a target step count and an achieved step count. The class only stores them,
 * and both counts are 0 until set.
 */
package com.belsatec.weight.model.result;

import com.belsatec.weight.model.Date;

public class SportDailyTask extends BaseModel{
	
	private static final long serialVersionUID = 371529061564249130L;
	private Date date;
	private int targetStep;
	private int sportStep;
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public int getTargetStep() {
		return targetStep;
	}
	public void setTargetStep(int targetStep) {
		this.targetStep = targetStep;
	}
	public int getSportStep() {
		return sportStep;
	}
	public void setSportStep(int sportStep) {
		this.sportStep = sportStep;
	}
	
	
	
}
