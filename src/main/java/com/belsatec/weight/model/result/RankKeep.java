/*
 * Adds an int persist_days count to Rank; it is 0 until set.
 */
package com.belsatec.weight.model.result;

public class RankKeep extends Rank{
	
	private int persist_days;

	public int getPersist_days() {
		return persist_days;
	}

	public void setPersist_days(int persist_days) {
		this.persist_days = persist_days;
	}
	
	
}
