/*
 * Copies one band record from a PedoMeter into an ActiveAndroid row. The fields map one-to-one
 * onto the named columns, and the table name comes from the annotation, not from the class name.
 * Being a Result makes it an ActiveAndroid Model, which is what lets rows be saved.
 */
package com.belsatec.weight.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import me.wellevex.shadow.model.PedoMeter;

/**
 * One 5-minute record of the band in the LocalSport table, kept until it is merged into the
 * day's Sport row (_converted 1 then). month and day are 1-based, timestamp in epoch seconds.
 */
@Table(name = "LocalSport")
public class LocalSport extends Result {

    @Column(name = "year")
    private int year;

    @Column(name = "month")
    private int month;

    @Column(name = "day")
    private int day;

    @Column(name = "hour")
    private int hour;

    @Column(name = "minute")
    private int minute;

    @Column(name = "minute_steps")
    private int minute_steps;

    @Column(name = "minute_distance")
    private float minute_distance;

    @Column(name = "minute_calorie")
    private float minute_calorie;

    @Column(name = "timestamp")
    private long timestamp;

    /**
     * New rows start at 0, not yet merged, whether they come from parse or are built another way.
     */
    @Column(name = "_converted")
    private int _converted = 0;

    /**
     * Copies the time fields and the three per-record amounts only; timestamp stays 0 and
     * _converted stays 0 until setTimestamp and setConverted are called.
     */
    public static LocalSport parse(PedoMeter p) {
        LocalSport s = new LocalSport();
        s.year = p.getYear();
        s.month = p.getMonth();
        s.day = p.getDay();
        s.hour = p.getHour();
        s.minute = p.getMinute();
        s.minute_steps = p.getMinuteSteps();
        s.minute_distance = p.getMinuteDistance();
        s.minute_calorie = p.getMinuteCalorie();
        return s;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getMinuteSteps() {
        return minute_steps;
    }

    public float getMinuteDistance() {
        return minute_distance;
    }

    public float getMinuteCalorie() {
        return minute_calorie;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setConverted(int _converted) {
        this._converted = _converted;
    }
}
