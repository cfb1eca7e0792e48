/*
 * Immutable once built: both codes are set only in the constructors and read through getters, so
 * one event carries a single outcome.
 */
package com.belsatec.weight.bus;

/**
 * Bus event about the pedometer band (Shadow). requestCode names what happened: 99 Bluetooth was
 * enabled, 100 binding finished, 101 the band was unbound, 102 push the profile to the band.
 * resultCode is the Activity result of the step (-1 RESULT_OK, 0 cancelled); it stays 0 when the
 * one-argument constructor is used.
 */
public class ShadowEvent {
    private int requestCode;
    private int resultCode;

    public ShadowEvent(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Used when the step ends with an Activity result; for example new ShadowEvent(100, -1)
     * reports a finished binding.
     */
    public ShadowEvent(int requestCode, int resultCode) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
