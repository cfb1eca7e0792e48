/*
 * Adds a float weight to Rank. Both string getters format it to one decimal with Locale.US so the
 * split on '.' always finds a dot, e.g. 9.96 rounds to "10.0" and gives "10" and ".0".
 */
package com.belsatec.weight.model.result;

import java.util.Locale;

public class RankWeight extends Rank{
	private float weight;


	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}
	public String getLoseWeightSigned() {
		return String.format(Locale.US, "%1$.1f", weight).split("\\.")[0];
	}
	
	public String getLoseWeightDecimal() {
		return "."+String.format(Locale.US, "%1$.1f", weight).split("\\.")[1];
	}
}
