package com.belsatec.weight.model;

/**
 * Reply of /app/scores (the user's points).
 */
public class MyPoints {
}
