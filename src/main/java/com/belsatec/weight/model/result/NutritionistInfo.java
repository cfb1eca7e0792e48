/*
 * Bundles a Nutritionist record, a followed flag and a User held in the field cu. There is no
 * logic beyond accessors, and followed stays false until set.
 */
package com.belsatec.weight.model.result;

public class NutritionistInfo extends BaseModel{

	private static final long serialVersionUID = 7597487803618854107L;
	private Nutritionist dietitians;
	private boolean followed;
	private User cu;
	public Nutritionist getDietitians() {
		return dietitians;
	}
	public void setDietitians(Nutritionist dietitians) {
		this.dietitians = dietitians;
	}
	public boolean isFollowed() {
		return followed;
	}
	public void setFollowed(boolean followed) {
		this.followed = followed;
	}
	
	public User getCu() {
		return cu;
	}
	public void setCu(User cu) {
		this.cu = cu;
	}
	
	
}
