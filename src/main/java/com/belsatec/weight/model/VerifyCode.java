/*
 * Holds one verification code string in a class mapped to a VerifyCode table; unlike the other
 * models here, its field carries no @Column annotation.
 */
package com.belsatec.weight.model;

import com.activeandroid.annotation.Table;

@Table(name = "VerifyCode")
public class VerifyCode extends Result {

    private String verify_code;

    public String getVerifyCode() {
        return verify_code;
    }

    public void setVerifyCode(String verify_code) {
        this.verify_code = verify_code;
    }

}
