/*
 * Caches one page of dynamics on a worker thread; page 1 first clears every stored Dynamic, so
 * later pages append to a fresh cache.
 */
package com.belsatec.weight;

import com.activeandroid.query.Delete;
import com.belsatec.weight.model.result.Dynamic;

import java.util.List;

class DynamicSaveTask implements Runnable {
	final DynamicCacheCallback outer;
	private final int page;
	private final List dynamics;

	DynamicSaveTask(DynamicCacheCallback outer, int page, List dynamics) {
		this.outer=outer;
		this.page = page;
		this.dynamics = dynamics;
	}

	@Override
	public void run() {
		try {
			if (page == 1) {
				new Delete().from(Dynamic.class).execute();
			}
			// An exception stops the remaining saves and is dropped.
			for (Dynamic dynamic : (List<Dynamic>)dynamics) {
				dynamic.fix();
				dynamic.save();
			}
		}catch (Exception e){

		}
	}
}
