/*
 * Gson fills code, errorMsg and body from a reply, and callers test isSuccess before they use
 * getBody. The type parameter T lets each endpoint name its own body type. Parceling writes code
 * and errorMsg.
 */
package com.belsatec.weight.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.google.gson.Gson;

/**
 * Envelope of the server's replies, {"code":0,"errorMsg":"","body":...}: code 0 is success, any other
 * code is a failure told by errorMsg (401: the login is no longer valid). Also the base of the local
 * tables, which is why it is an ActiveAndroid model.
 */
public class Result<T> extends Model implements Parcelable {

    private int code;
    private String errorMsg;
    private T body;

    public Result() {
    }

    public Result(int code, String errorMsg) {
        this.code = code;
        this.errorMsg = errorMsg;
    }

    /**
     * Generic Gson helper: cls can be any type, not only a Result subclass.
     */
    public static <T> T parse(String json, Class<T> cls) {
        return new Gson().fromJson(json, cls);
    }

    public boolean isSuccess() {
        // A fresh Result() also has code 0 and so counts as success.
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A reader must take the int first and the string second, in this same order.
        dest.writeInt(code);
        dest.writeString(errorMsg);
    }
}
