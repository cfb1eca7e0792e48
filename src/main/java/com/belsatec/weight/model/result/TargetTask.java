/*
 * Read-only snapshot of the weight plan. status and cycleStatus are separate codes, so a plan can
 * be running while its current cycle is already done. currentCycle and taskCycles are stored
 * separately, and nothing here checks one against the other. keepTask and achieveTarget are flags
 * passed through without logic.
 */
package com.belsatec.weight.model.result;

/**
 * The user's weight plan. status: 2 running, 3 ended; cycleStatus: 0 running, 1 cycle done. A cycle
 * is 35 days and speed the kg to lose in one. startDay/finishedDay in epoch ms.
 */
public class TargetTask extends BaseModel {

	private static final long serialVersionUID = 181731577451066350L;
	private long taskId;
	private int status;
	private int cycleStatus;
	private int currentCycle;
	private int taskCycles;
	private float goalWeight;
	private float startWeight;
	/**
	 * An int, so the rate per cycle is in whole kilograms only; for example, 2 means 2 kg per
	 * cycle, and no fractional speed can be held.
	 */
	private int speed;
	private long startDay;
	private long finishedDay;
	private boolean keepTask;
	private boolean achieveTarget;

	public long getTaskId() {
		return taskId;
	}

	public int getStatus() {
		return status;
	}

	public int getCycleStatus() {
		return cycleStatus;
	}

	public int getCurrentCycle() {
		return currentCycle;
	}

	public int getTaskCycles() {
		return taskCycles;
	}

	public float getGoalWeight() {
		return goalWeight;
	}

	public float getStartWeight() {
		return startWeight;
	}

	public int getSpeed() {
		return speed;
	}

	public long getStartDay() {
		return startDay;
	}

	public long getFinishedDay() {
		return finishedDay;
	}

	public boolean isKeepTask() {
		return keepTask;
	}

	public boolean isAchieveTarget() {
		return achieveTarget;
	}
}
