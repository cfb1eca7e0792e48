// Stand-in for ActiveAndroid's Set (com.activeandroid.query.Set); ActiveAndroid is served by no registry.
// The SET and WHERE parts of an UPDATE (raw SQL, values bound as ?), and running it.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class Set {

	private final TableInfo mTableInfo;
	private final String mSet;
	private String mWhere;
	private final List<String> mArgs = new ArrayList<String>();

	Set(Class<? extends Model> table, String set) {
		mTableInfo = TableInfo.get(table);
		mSet = set;
	}

	public Set where(String where, Object... args) {
		mWhere = where;
		mArgs.clear();
		for (Object arg : args) {
			mArgs.add(From.toArg(arg));
		}
		return this;
	}

	public void execute() {
		String sql = "UPDATE \"" + mTableInfo.getTableName() + "\" SET " + mSet + (mWhere != null ? " WHERE " + mWhere : "");
		// Notifies no content observers, unlike ActiveAndroid's Set.execute().
		ActiveAndroid.getDatabase(mTableInfo).execSQL(sql, mArgs.toArray(new String[mArgs.size()]));
	}
}
