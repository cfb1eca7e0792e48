/*
 * Filled by Gson from the reply. Afterwards only status and the three countdown fields can change
 * through setters, so the client can keep the state and the countdown current while names, ids and
 * schedule stay as received.
 */
package com.belsatec.weight.model.result;

/**
 * A challenge of the user. status: 0 not started, 1 running, 2 ended. Times in epoch ms;
 * fromStartTime/fromEndTime are the ms left until start/end, nowSencond the seconds shown by the
 * countdown (kept on the client). timeType 0: timeValue days of sport tasks in a row.
 */
public class Challenge extends BaseModel {

	private static final long serialVersionUID = -2846695337977893255L;
	private int ucId;
	private String challengeName;
	private int status;
	/**
	 * Example: fromStartTime 3,600,000 means one hour until the start.
	 */
	private long fromStartTime;
	private long fromEndTime;
	private long beginTime;
	private long endTime;
	/**
	 * Example: timeType 0 with timeValue 7 asks for seven days of sport tasks in a row.
	 */
	private int timeType;
	private int timeValue;
	private long nowSencond;

	public int getUcId() {
		return ucId;
	}

	public String getChallengeName() {
		return challengeName;
	}

	public int getStatus() {
		return status;
	}

	public long getFromStartTime() {
		return fromStartTime;
	}

	public long getFromEndTime() {
		return fromEndTime;
	}

	public long getBeginTime() {
		return beginTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getTimeType() {
		return timeType;
	}

	public int getTimeValue() {
		return timeValue;
	}

	public long getNowSencond() {
		return nowSencond;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setFromStartTime(long fromStartTime) {
		this.fromStartTime = fromStartTime;
	}

	public void setFromEndTime(long fromEndTime) {
		this.fromEndTime = fromEndTime;
	}

	public void setNowSencond(long nowSencond) {
		this.nowSencond = nowSencond;
	}
}
