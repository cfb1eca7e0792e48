/*
 * Persisted daily activity record with totals for steps, calorie, distance and sleep, a sport date
 * string, four detail strings, a timestamp and an _uploaded marker that starts at 0. The detail
 * getters fill a missing value lazily. When the stored string is empty by StringUtils.isEmpty or
 * is the literal text "null", a getter builds 288 "0" entries, passes them to StringUtils.implode
 * with a comma separator, stores the result in the field and returns it. The setters store values
 * unchanged.
 */
package com.belsatec.weight.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.belsatec.weight.utils.StringUtils;

@Table(name = "Sport")
public class Sport extends Result {

    @Column(name = "id")
    private int id; // 运动ID

    @Column(name = "user_id")
    private int user_id; // 用户ID

    @Column(name = "step_count")
    private int step_count; // 步数

    @Column(name = "calorie")
    private float calorie; // 卡路里

    @Column(name = "distance")
    private float distance; // 距离

    @Column(name = "sleep")
    private int sleep; // 睡眠

    @Column(name = "sport_date")
    private String sport_date; // 运动日期

    @Column(name = "step_detail")
    private String step_detail;

    @Column(name = "calorie_detail")
    private String calorie_detail;

    @Column(name = "distance_detail")
    private String distance_detail;

    @Column(name = "sleep_detail")
    private String sleep_detail;

    @Column(name = "timestamp")
    private long timestamp;

    /**
     * Set to 0 by the constructor; within this class only setUploaded changes it.
     */
    @Column(name = "_uploaded")
    private int _uploaded;

    public Sport() {
        _uploaded = 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return user_id;
    }

    public void setUserId(int user_id) {
        this.user_id = user_id;
    }

    public int getStepCount() {
        return step_count;
    }

    public void setStepCount(int step_count) {
        this.step_count = step_count;
    }

    public float getCalorieCount() {
        return calorie;
    }

    public void setCalorieCount(float calorie) {
        this.calorie = calorie;
    }

    public float getDistanceCount() {
        return distance;
    }

    public void setDistanceCount(float distance) {
        this.distance = distance;
    }

    public int getSleepCount() {
        return sleep;
    }

    public void setSleepCount(int sleep) {
        this.sleep = sleep;
    }

    public String getSportDate() {
        return sport_date;
    }

    public void setSportDate(String sport_date) {
        this.sport_date = sport_date;
    }

    /**
     * This getter writes to the field, so after one call a later read or save of step_detail sees
     * the 288-zero placeholder instead of the empty or "null" value.
     */
    public String getStepDetail() {
        if (StringUtils.isEmpty(step_detail) || step_detail.equals("null")) {
            String[] data = new String[288];
            for(int i=0; i<288; i++) {
                data[i] = "0";
            }
            this.step_detail = StringUtils.implode(",",data);
        }
        return step_detail;
    }

    /**
     * Stores the value as given; an empty or "null" value is replaced again on the next
     * getStepDetail call.
     */
    public void setStepDetail(String step_detail) {
        this.step_detail = step_detail;
    }

    /**
     * Same fallback as getStepDetail, applied to calorie_detail.
     */
    public String getCalorieDetail() {
        if (StringUtils.isEmpty(calorie_detail) || calorie_detail.equals("null")) {
            String[] data = new String[288];
            for(int i=0; i<288; i++) {
                data[i] = "0";
            }
            calorie_detail = StringUtils.implode(",",data);
        }
        return calorie_detail;
    }

    public void setCalorieDetail(String calorie_detail) {
        this.calorie_detail = calorie_detail;
    }

    /**
     * Same fallback as getStepDetail, applied to distance_detail.
     */
    public String getDistanceDetail() {
        if (StringUtils.isEmpty(distance_detail) || distance_detail.equals("null")) {
            String[] data = new String[288];
            for(int i=0; i<288; i++) {
                data[i] = "0";
            }
            distance_detail = StringUtils.implode(",",data);
        }
        return distance_detail;
    }

    public void setDistanceDetail(String distance_detail) {
        this.distance_detail = distance_detail;
    }

    /**
     * Same fallback as getStepDetail, applied to sleep_detail.
     */
    public String getSleepDetail() {
        if (StringUtils.isEmpty(sleep_detail) || sleep_detail.equals("null")) {
            String[] data = new String[288];
            for(int i=0; i<288; i++) {
                data[i] = "0";
            }
            this.sleep_detail = StringUtils.implode(",",data);
        }
        return sleep_detail;
    }

    public void setSleepDetail(String sleep_detail) {
        this.sleep_detail = sleep_detail;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getUploaded() {
        return _uploaded;
    }

    public void setUploaded(int _uploaded) {
        this._uploaded = _uploaded;
    }

}
