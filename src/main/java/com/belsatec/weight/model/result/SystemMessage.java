/*
 * Read-only announcement entry with two fields and no setters. The class keeps lwId and msgTitle
 * exactly as received.
 */
package com.belsatec.weight.model.result;

/**
 * An announcement: its title and the lwId that opens its page.
 */
public class SystemMessage extends BaseModel {

	private static final long serialVersionUID = -1353087062862179047L;
	private int lwId;
	private String msgTitle;

	public int getLwId() {
		return lwId;
	}

	public String getMsgTitle() {
		return msgTitle;
	}
}
