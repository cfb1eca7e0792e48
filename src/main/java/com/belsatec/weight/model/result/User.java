/*
 * Carries one user's profile, social counters, weight-task progress and sync times, with an
 * accessor pair per field plus a few derived values: a photo URL, an age in full years and two
 * drawable choices. Instances go through BaseModel.toJson, which writes each field under its Java
 * name, so renaming a field changes its JSON key.
 */
package com.belsatec.weight.model.result;

import com.belsatec.weight.R;
import com.belsatec.weight.model.Date;

import java.util.Calendar;

public class User extends BaseModel {
    /**
     * Values stored in sex. A new User has sex 0, which is SEX_FEMALE.
     */
    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 0;
	private static final long serialVersionUID = 7597487803618854107L;
    private int userId;
    private String username;
    private String password;
    private String nickname;
    private String mobile;
    private String email;
    private int sex;
    private String photo;
    private int work;
    /**
     * birthday is a long passed to Date(long, false) in getAge.
     */
    private long birthday;
    private int height;
    
    private int focusTotal;  //关注数
    
    private int fansTotal;
    
    private int topicsTotal;
    private float totalLostWeight;
    private float  totalEnergy; //总热量
    private int tatalCompletedDuty;  //完成任务数
    
    /**
     * The field keeps its is prefix, so its JSON key is isFollowed while the accessors are
     * isFollowed and setFollowed.
     */
    private boolean isFollowed;
    
    private long lastWeightAt;
    private long lastSyncAt;
    private TargetTask weightTask;
    private int completeDay;  //完成任务天数
    private int  unfinishedDay;   //未完成任务天数
    
    
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	
	
	/**
	 * Prefixes a fixed host to the stored path, so the returned value differs from what setPhoto
	 * stored. Passing it back to setPhoto would prefix it twice. No stored path gives "".
	 */
	public String getPhoto() {
		return photo == null ? "" : com.belsatec.weight.AppData.URLs.URL_API+photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public int getWork() {
		return work;
	}
	public void setWork(int work) {
		this.work = work;
	}
	public long getBirthday() {
		return birthday;
	}
	public void setBirthday(long birthday) {
		this.birthday = birthday;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	
	/**
	 * Full years: current year minus birth year, less one until this year's birthday. Someone
	 * born on 10 December 2000 is 19 until 9 December 2020 and 20 from 10 December.
	 */
	public int getAge(){
		
		// Calendar supplies the current year, while today's month and day come from a new model
		// Date.
		int currentYear=Calendar.getInstance().get(Calendar.YEAR);
		Date birth=new Date(getBirthday(),false), today=new Date();
		int age=currentYear-birth.getYear();
		// Month and day are packed as month*100+day so that one int comparison orders them, e.g.
		// month 3 day 5 is 305 and month 12 day 10 is 1210. A day never reaches 100, so packed
		// values cannot overlap, and both sides use the same Date getters.
		if (today.getMonth()*100+today.getDay() < birth.getMonth()*100+birth.getDay())
			age--;
		return age;
	}
	/**
	 * Returns the same drawable for every user, whatever photo holds.
	 */
	public int getDefaultFace() {
		return R.drawable.default_avater;
	}
	/**
	 * Only SEX_FEMALE selects the female icon; any other value, such as 2, falls to the male icon.
	 */
	public int getSexResourceId() {
		return sex == SEX_FEMALE ? R.drawable.icn_female : R.drawable.icn_male;
	}
	public int getFocusTotal() {
		return focusTotal;
	}
	public void setFocusTotal(int focusTotal) {
		this.focusTotal = focusTotal;
	}
	public int getFansTotal() {
		return fansTotal;
	}
	public void setFansTotal(int fansTotal) {
		this.fansTotal = fansTotal;
	}
	public int getTopicsTotal() {
		return topicsTotal;
	}
	public void setTopicsTotal(int topicsTotal) {
		this.topicsTotal = topicsTotal;
	}
	public float getTotalLostWeight() {
		return totalLostWeight;
	}
	public void setTotalLostWeight(float totalLoseWeight) {
		this.totalLostWeight = totalLoseWeight;
	}
	public float getTotalEnergy() {
		return totalEnergy;
	}
	public void setTotalEnergy(float totalEnergy) {
		this.totalEnergy = totalEnergy;
	}
	public int getTatalCompletedDuty() {
		return tatalCompletedDuty;
	}
	public void setTatalCompletedDuty(int tatalCompletedDuty) {
		this.tatalCompletedDuty = tatalCompletedDuty;
	}
	
	public boolean isFollowed() {
		return isFollowed;
	}
	public void setFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}

	public long getLastWeightAt() {
		return lastWeightAt;
	}

	public void setLastWeightAt(long lastWeightAt) {
		this.lastWeightAt = lastWeightAt;
	}
	public long getLastSyncAt() {
		return lastSyncAt;
	}

	public void setLastSyncAt(long lastSyncAt) {
		this.lastSyncAt = lastSyncAt;
	}

	public TargetTask getWeightTask() {
		return weightTask;
	}

	public void setWeightTask(TargetTask weightTask) {
		this.weightTask = weightTask;
	}

	public int getCompleteDay() {
		return completeDay;
	}

	public void setCompleteDay(int completeDay) {
		this.completeDay = completeDay;
	}
	public int getUnfinishedDay() {
		return unfinishedDay;
	}
	public void setUnfinishedDay(int unfinishedDay) {
		this.unfinishedDay = unfinishedDay;
	}
	
}
