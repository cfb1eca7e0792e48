/*
 * Read-only record of one progress period. The class only exposes its dates, weight change and
 * calorie total and derives nothing from them.
 */
package com.belsatec.weight.model.result;

/**
 * One period of the user's progress: start and end in epoch ms, weight lost (kg, negative or 0
 * when lighter than before) and calories burnt.
 */
public class HistoryLine extends BaseModel {

	private static final long serialVersionUID = 3520532623146686110L;
	private long startDate;
	private long endDate;
	private float totalLostweight;
	private float totalCalorie;

	public long getStartDate() {
		return startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public float getTotalLostweight() {
		return totalLostweight;
	}

	public float getTotalCalorie() {
		return totalCalorie;
	}
}
