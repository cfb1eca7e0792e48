/*
 * Server-side weight reading. convert() turns it into the app's own Weight model, copying every
 * measurement unchanged.
 */
package com.belsatec.weight.model.result;

/**
 * A weight stored on the server (/app/getWeights.imybest): the fields of the upload form, the
 * server's weightId and the user, and weightAt in epoch ms.
 */
public class Weight extends BaseModel {

	private static final long serialVersionUID = 6217583649055387452L;
	private int weightId;
	private int userId;
	private float weight;
	private float bone;
	private float bodyFat;
	private int vfat;
	private float bodyWater;
	private int hot;
	private float bmi;
	private float muscle;
	private long weightAt;

	/**
	 * Builds a local Weight: weightId becomes its id, weightAt its timestamp in seconds, and it is
	 * marked uploaded.
	 */
	public com.belsatec.weight.model.Weight convert() {
		com.belsatec.weight.model.Weight w = new com.belsatec.weight.model.Weight();
		w.setId(weightId);
		w.setUserId(userId);
		w.setWeight(weight);
		w.setBone(bone);
		w.setBodyFat(bodyFat);
		w.setVfat(vfat);
		w.setBodyWater(bodyWater);
		w.setHot(hot);
		w.setBmi(bmi);
		w.setMuscle(muscle);
		// Integer division turns milliseconds into whole seconds, dropping the sub-second part:
		// 1500000000999 becomes 1500000000.
		w.setTimestamp(weightAt / 1000);
		// Set to 1 because this reading already exists on the server.
		w.setUploaded(1);
		return w;
	}
}
