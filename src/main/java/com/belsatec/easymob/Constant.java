/*
 * Holds two public string constants shared by the easymob package.
 */
package com.belsatec.easymob;

/**
 * constants
 *
 */
public class Constant {
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    public static final String GROUP_USERNAME = "item_groups";
}
