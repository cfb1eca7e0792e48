/*
 * Pairs an EMConversation with the Nutritionist it belongs to, so one list row can take message
 * data and profile data from a single item; both fields are set through setters after
 * construction.
 */
package com.belsatec.easymob.db;

import com.easemob.chat.EMConversation;
import com.belsatec.weight.model.result.Nutritionist;

/**
 * One chat conversation with the nutritionist it is held with (null until the server has matched
 * the conversation's user name).
 */
public class WeightConversation {
	private EMConversation em;
	private Nutritionist nutritionist;

	public EMConversation getEm() {
		return em;
	}

	public void setEm(EMConversation em) {
		this.em = em;
	}

	public Nutritionist getNutritionist() {
		return nutritionist;
	}

	public void setNutritionist(Nutritionist nutritionist) {
		this.nutritionist = nutritionist;
	}
}
