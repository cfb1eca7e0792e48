/*
 * Holds the name of the app's custom permission for push messages.
 */
package com.belsatec.weight;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.belsatec.weight.permission.JPUSH_MESSAGE";
    }
}
