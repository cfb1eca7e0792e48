/*
 * Holds one sport record's totals, detail strings and timestamps, and turns it into a Sport
 * through convert. The conversion copies fields one by one, renaming several of them (sportId
 * becomes id, dateMark becomes sportDate, syncAt becomes timestamp). It leaves createdAt out.
 */
package com.belsatec.weight.model.result;

import com.belsatec.weight.model.Sport;

//运动记录
public class SportRecord extends BaseModel{
	private static final long serialVersionUID = -2368699513991237471L;
	private int sportId;
	private int userId;
	private int stepCount;
	private float calorie;
	private String stepDetail;
	private String calorieDetail;
	private long syncAt;
	private long createdAt;
	private String distanceDetail;
	/**
	 * distance has no accessors here, and convert is its only shown reader.
	 */
	private float distance;
	private String dateMark;
	
	
	public int getSportId() {
		return sportId;
	}
	public void setSportId(int sportId) {
		this.sportId = sportId;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public int getStepCount() {
		return stepCount;
	}
	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}
	public float getCalorie() {
		return calorie;
	}
	public void setCalorie(float calorie) {
		this.calorie = calorie;
	}
	public String getStepDetail() {
		return stepDetail;
	}
	public void setStepDetail(String stepDetail) {
		this.stepDetail = stepDetail;
	}
	public String getCalorieDetail() {
		return calorieDetail;
	}
	public void setCalorieDetail(String calorieDetail) {
		this.calorieDetail = calorieDetail;
	}
	public String getDistanceDetail() {
		return distanceDetail;
	}
	public void setDistanceDetail(String distanceDetail) {
		this.distanceDetail = distanceDetail;
	}
	public long getSyncAt() {
		return syncAt;
	}
	public void setSyncAt(long syncAt) {
		this.syncAt = syncAt;
	}
	public long getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
	
	/**
	 * Returns a new Sport on each call, and every converted record gets uploaded set to 1 whatever
	 * its other fields hold.
	 */
	public Sport convert(){
		Sport sport=new Sport();
		sport.setId(sportId);
		sport.setUserId(userId);
		sport.setCalorieCount(calorie);
		sport.setCalorieDetail(calorieDetail);
		sport.setDistanceCount(distance);
		sport.setDistanceDetail(distanceDetail);
		sport.setSportDate(dateMark);
		// Integer division drops the remainder, so a syncAt of 1,699,999 becomes 1,699.
		sport.setTimestamp(syncAt/1000);
		sport.setStepCount(stepCount);
		sport.setStepDetail(stepDetail);
		sport.setUploaded(1);
		
		return sport;
	}
	public String getDateMark() {
		return dateMark;
	}
	public void setDateMark(String dateMark) {
		this.dateMark = dateMark;
	}
}
