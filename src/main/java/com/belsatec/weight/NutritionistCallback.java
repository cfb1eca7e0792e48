/*
 * Wraps a Retrofit callback for the nutritionist list: each success replaces the stored list on a
 * new thread while the wrapped callback gets the result at once, and failures pass straight
 * through.
 */
package com.belsatec.weight;

import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.Nutritionist;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class NutritionistCallback implements Callback<Result<List<Nutritionist>>> {
	private final Callback callback;

	NutritionistCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void success(Result<List<Nutritionist>> result, Response response) {
		new Thread(new NutritionistSaveTask(this, result)).start();
		callback.success(result, response);
	}

	@Override
	public void failure(RetrofitError retrofitError) {
		callback.failure(retrofitError);
	}
}
