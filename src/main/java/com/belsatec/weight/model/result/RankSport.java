/*
 * Adds an int stepCount to Rank; it is 0 until set.
 */
package com.belsatec.weight.model.result;

public class RankSport extends Rank{

	private int stepCount;

	public int getStepCount() {
		return stepCount;
	}

	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}

	
}
