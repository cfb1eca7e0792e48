/*
 * Wraps a Retrofit callback for paged dynamics: successful pages are cached to the database on a
 * new thread, and every result or failure still reaches the wrapped callback.
 */
package com.belsatec.weight;

import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.result.BasePageModel;
import com.belsatec.weight.model.result.Dynamic;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class DynamicCacheCallback implements Callback<Result<BasePageModel<Dynamic>>> {
	private final Callback callback;
	private final int page;

	DynamicCacheCallback(Callback callback, int page) {
		this.callback = callback;
		this.page = page;
	}

	@Override
	public void success(Result<BasePageModel<Dynamic>> result, Response response) {
		// A failed result has no body: it is only passed on.
		if (!result.isSuccess()) {
			callback.success(result, response);
			return;
		}
		final List<Dynamic> dynamics = result.getBody().getItems();
		// The wrapped callback runs without waiting for the save, so the cache may lag behind.
		new Thread(new DynamicSaveTask(this, page, dynamics)).start();
		callback.success(result, response);
	}

	@Override
	public void failure(RetrofitError error){
		callback.failure(error);
	}
}
