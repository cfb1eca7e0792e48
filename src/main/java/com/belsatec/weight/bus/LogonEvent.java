/*
 * Marker event with no fields; its type alone carries the signal.
 */
package com.belsatec.weight.bus;

public class LogonEvent {
}
