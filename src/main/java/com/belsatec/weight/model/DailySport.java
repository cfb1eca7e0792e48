/*
 * Persisted daily step record built from a pedometer reading. parse copies the reading's fields,
 * stamps a yyyyMMdd day string and the parse time, and isTempData flags records whose length or
 * date fields mark them as not tied to a finished day. The ActiveAndroid column annotations map
 * the fields to the DailySport table. The Parcelable side carries only steps, distance, calorie,
 * timestamp and _converted, so the other fields come back at their defaults after a parcel round
 * trip.
 */
package com.belsatec.weight.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import me.wellevex.shadow.model.DayPedoMeter;

@Table(name = "DailySport")
public class DailySport extends Result {

    @Column(name = "length")
    private int length;

    @Column(name = "live")
    private boolean live;

    @Column(name = "bcc")
    private int bcc;

    @Column(name = "year")
    private int year;

    @Column(name = "month")
    private int month;

    @Column(name = "day")
    private int day;

    @Column(name = "steps")
    private int steps;

    @Column(name = "distance")
    private float distance;

    @Column(name = "calorie")
    private float calorie;

    @Column(name = "daily_date")
    private String daily_date;

    @Column(name = "timestamp")
    private long timestamp;

    /**
     * Set to 0 by the public constructor; within this class only set_converted changes it.
     */
    @Column(name = "_converted")
    private int _converted;

    public DailySport() {
        _converted = 0;
    }

    /**
     * Reads in the same order writeToParcel writes: steps, distance, calorie, timestamp,
     * _converted. Changing one side without the other shifts every later value.
     */
    private DailySport(Parcel in) {
        steps = in.readInt();
        distance = in.readFloat();
        calorie = in.readFloat();
        timestamp = in.readLong();
        _converted = in.readInt();
    }

    /**
     * live is copied from the reading's own isTempData, while the branch below uses this class's
     * isTempData, which looks only at length and the three date fields, so the two flags are
     * computed independently.
     */
    public static DailySport parse(DayPedoMeter pedoMeter) {
        DailySport sport = new DailySport();
        sport.setLength(pedoMeter.getLength());
        sport.setLive(pedoMeter.isTempData());
        sport.setBcc(pedoMeter.getBcc());
        sport.setYear(pedoMeter.getYear());
        sport.setMonth(pedoMeter.getMonth());
        sport.setDay(pedoMeter.getDay());
        sport.setSteps(pedoMeter.getSteps());
        sport.setDistance(pedoMeter.getDistance());
        sport.setCalorie(pedoMeter.getCalorie());

        // A record with length 12, or with year, month and day all 255, gets today's date; any
        // other record passes its stored year, month and day to Date unchanged.
        if (sport.isTempData()) {
            sport.setDaily_date((new Date()).getYyyyMMddDate());
        } else {
            sport.setDaily_date((new Date(sport.getYear(), sport.getMonth(), sport.getDay())).getYyyyMMddDate());
        }
        // The timestamp is always the moment of parsing, not the time of the measurement.
        sport.setTimestamp((new Date()).getUnixTimestamp());

        return sport;
    }

    public boolean isTempData() {
        // True if either test holds: length 14 with year, month and day all 255 counts, and so
        // does length 12 with an ordinary date.
        return this.length == 12 || (this.day == 255 && this.month == 255 && this.year == 255);
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public int getBcc() {
        return bcc;
    }

    public void setBcc(int bcc) {
        this.bcc = bcc;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getCalorie() {
        return calorie;
    }

    public void setCalorie(float calorie) {
        this.calorie = calorie;
    }

    public String getDaily_date() {
        return daily_date;
    }

    public void setDaily_date(String daily_date) {
        this.daily_date = daily_date;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int get_converted() {
        return _converted;
    }

    public void set_converted(int _converted) {
        this._converted = _converted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(steps);
        dest.writeFloat(distance);
        dest.writeFloat(calorie);
        dest.writeLong(timestamp);
        dest.writeInt(_converted);
    }

    /**
     * Android rebuilds DailySport from a Parcel through this static CREATOR field, using the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<DailySport> CREATOR = new Parcelable.Creator<DailySport>() {
        public DailySport createFromParcel(Parcel in) {
            return new DailySport(in);
        }

        public DailySport[] newArray(int size) {
            return new DailySport[size];
        }
    };

}
