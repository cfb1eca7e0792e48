// Stand-in for ActiveAndroid's Update (com.activeandroid.query.Update); ActiveAndroid is served by no
// registry. UPDATE of a model's table, continued by set().
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {

	private final Class<? extends Model> mTable;

	public Update(Class<? extends Model> table) {
		mTable = table;
	}

	public Set set(String set) {
		return new Set(mTable, set);
	}
}
