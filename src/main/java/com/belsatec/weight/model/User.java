/*
 * A plain holder that the forms fill through setters before sending; it is a separate type from
 * com.belsatec.weight.model.result.User, which AppConfig keeps as the current user.
 */
package com.belsatec.weight.model;

/**
 * What the sign-up and family-account forms collect before they are sent: age in years, birthday
 * as "yyyy-MM-dd", height in cm, work 1..4.
 */
public class User {

    private int age;
    private String birthday;
    private int height;
    private int work;

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWork(int work) {
        this.work = work;
    }
}
