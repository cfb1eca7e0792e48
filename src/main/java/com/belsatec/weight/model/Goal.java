/*
 * Persisted weight goal holding a target weight, a length counted in weeks and a start time.
 * Helpers turn the start into day-aligned start and end Dates and test whether a weight meets the
 * target. Parcelable carries the same three fields.
 */
package com.belsatec.weight.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name="Goal")
public class Goal extends Result {

    @Column(name = "start_date")
    private long start_date;
    @Column(name = "goal_weight")
    private int goal_weight;
    @Column(name = "goal_length")
    private int goal_length;

    public Goal() {
    }

    public Goal(int goal_weight, int goal_length, long start_date) {
        this.goal_weight = goal_weight;
        this.goal_length = goal_length;
        this.start_date = start_date;
    }

    public long getStart_date() {
        return start_date;
    }

    public void setStart_date(long start_date) {
        this.start_date = start_date;
    }

    public int getGoal_weight() {
        return goal_weight;
    }

    public void setGoal_weight(int goal_weight) {
        this.goal_weight = goal_weight;
    }

    public int getGoal_length() {
        return goal_length;
    }

    public void setGoal_length(int goal_length) {
        this.goal_length = goal_length;
    }

    public Date getStartDate() {
        // Formats the start time as yyyyMMdd and parses that back with Date.valueOf, so the result
        // keeps only the day.
        return Date.valueOf((new Date(this.getStart_date(), true)).getYyyyMMddDate());
    }

    public Date getEndDate() {
        // End is the day-aligned start plus goal_length * 7 days; for example, goal_length 4 puts
        // the end 28 days after the start day.
        return Date.valueOf((new Date(this.getStart_date(),true)).getYyyyMMddDate()).addDay(this.getGoal_length() * 7);
    }

    public boolean isCompleted(float weight) {
        // Reaching the target exactly counts: with goal 60, weight 60.0 returns true and 60.1
        // returns false.
        return (weight - this.getGoal_weight()) <= 0;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(goal_weight);
        dest.writeInt(goal_length);
        dest.writeLong(start_date);
    }

    public static final Parcelable.Creator<Goal> CREATOR = new Parcelable.Creator<Goal>() {
        public Goal createFromParcel(Parcel in) {
            return new Goal(in);
        }

        public Goal[] newArray(int size) {
            return new Goal[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes: goal_weight, goal_length, start_date.
     */
    private Goal(Parcel in) {
        goal_weight = in.readInt();
        goal_length = in.readInt();
        start_date = in.readLong();
    }
}
