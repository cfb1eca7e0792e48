// Stand-in for ActiveAndroid's Model (com.activeandroid.Model); ActiveAndroid is served by no registry.
// A row of the table of its class. The primary key lives in the column "_pk" (not "Id": Weight and Sport
// have their own "id" column and getId()), so this class has no getId().
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {

	/** Name of the primary-key column. */
	public static final String PK = "_pk";

	private transient TableInfo mTableInfo;
	private transient Long mPk;

	public Model() {
		mTableInfo = TableInfo.get(getClass());
	}

	/** Inserts this row, or replaces it when it has a key; returns the row id (-1 on failure). */
	public final Long save() {
		if (mTableInfo == null) {
			mTableInfo = TableInfo.get(getClass());
		}
		ContentValues values = mTableInfo.toValues(this);
		if (mPk != null) {
			values.put(PK, mPk);
		}
		// No content observers are notified here, unlike ActiveAndroid's save().
		long pk = ActiveAndroid.getDatabase(mTableInfo).insertWithOnConflict(
				"\"" + mTableInfo.getTableName() + "\"", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		if (pk >= 0) {
			mPk = pk;
		}
		return pk;
	}

	/** Forgets the primary key, so that the next save() inserts a new row. */
	public void clearPk() {
		mPk = null;
	}

	void setPk(Long pk) {
		mPk = pk;
	}
}
