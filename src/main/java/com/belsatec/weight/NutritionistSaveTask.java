/*
 * Replaces every stored Nutritionist row with the entries in a result body, run on a worker
 * thread.
 */
package com.belsatec.weight;

import com.activeandroid.query.Delete;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Nutritionist;

import java.util.List;

class NutritionistSaveTask implements Runnable {
	final NutritionistCallback outer;
	private final Result result;

	NutritionistSaveTask(NutritionistCallback outer, Result result) {
		this.outer=outer;
		this.result=result;
	}

	@Override
	public void run() {
		List<Nutritionist> nutritionists = (List<Nutritionist>)result.getBody();
		try {
			// Deleting first leaves only this response's entries; an exception mid-loop is
			// dropped, leaving the table partly filled.
			new Delete().from(Nutritionist.class).execute();
			for (Nutritionist nutritionist:nutritionists) {
				nutritionist.save();
			}
		}catch (Exception e){

		}
	}
}
