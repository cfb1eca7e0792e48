// Stand-in for ActiveAndroid's Delete (com.activeandroid.query.Delete); ActiveAndroid is served by no
// registry. DELETE, continued by from().
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

	public From from(Class<? extends Model> table) {
		return new From(table, "DELETE ", true);
	}
}
