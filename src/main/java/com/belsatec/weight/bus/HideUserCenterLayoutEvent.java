/*
 * Event carrying one boolean flag, set in the constructor and changeable afterwards through
 * setHide.
 */
package com.belsatec.weight.bus;

public class HideUserCenterLayoutEvent {
    private boolean isHide;
    public HideUserCenterLayoutEvent(boolean isHide) {
        this.isHide = isHide;
    }

    public boolean isHide() {
        return isHide;
    }

    public void setHide(boolean hide) {
        isHide = hide;
    }
}
