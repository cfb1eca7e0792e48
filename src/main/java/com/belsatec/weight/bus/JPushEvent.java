/*
 * Wraps one JPushReceiver.NMessage, supplied at construction or replaced later by setExtra, so it
 * travels as a single event object.
 */
package com.belsatec.weight.bus;

import com.belsatec.weight.notification.JPushReceiver;

public class JPushEvent {

    private JPushReceiver.NMessage extra;

    public JPushReceiver.NMessage getExtra() {
        return extra;
    }

    public void setExtra(JPushReceiver.NMessage extra) {
        this.extra = extra;
    }

    public JPushEvent(JPushReceiver.NMessage extra) {
        this.extra = extra;
    }
}
