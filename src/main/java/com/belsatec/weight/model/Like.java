package com.belsatec.weight.model;

/**
 * Reply of /app/likePost.imybest, sent without a body: only the envelope's success is read.
 */
public class Like extends Result {
}
