// Stand-in for ActiveAndroid's From (com.activeandroid.query.From); ActiveAndroid is served by no
// registry. The FROM part of a SELECT or DELETE: conditions (raw SQL joined with AND, values bound as ?),
// grouping, order, limit/offset, and running it.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {

	private final TableInfo mTableInfo;
	private final String mQueryBase;
	private final boolean mDelete;
	private final StringBuilder mWhere = new StringBuilder();
	private final List<String> mArgs = new ArrayList<String>();
	private String mGroupBy;
	private String mOrderBy;
	private String mLimit;
	private String mOffset;

	From(Class<? extends Model> table, String queryBase, boolean delete) {
		mTableInfo = TableInfo.get(table);
		mQueryBase = queryBase;
		mDelete = delete;
	}

	public From where(String clause, Object... args) {
		mWhere.append(mWhere.length() > 0 ? " AND " : "").append("(").append(clause).append(")");
		for (Object arg : args) {
			mArgs.add(toArg(arg));
		}
		return this;
	}

	public From and(String clause, Object... args) {
		return where(clause, args);
	}

	public From groupBy(String groupBy) {
		mGroupBy = groupBy;
		return this;
	}

	public From orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	public From limit(int limit) {
		mLimit = String.valueOf(limit);
		return this;
	}

	public From offset(int offset) {
		mOffset = String.valueOf(offset);
		return this;
	}

	static String toArg(Object arg) {
		if (arg instanceof Boolean) {
			return (Boolean) arg ? "1" : "0";
		}
		return String.valueOf(arg);
	}

	private String toSql(String queryBase) {
		StringBuilder sql = new StringBuilder(queryBase).append("FROM \"").append(mTableInfo.getTableName()).append("\"");
		if (mWhere.length() > 0) {
			sql.append(" WHERE ").append(mWhere);
		}
		if (mGroupBy != null) {
			sql.append(" GROUP BY ").append(mGroupBy);
		}
		if (mOrderBy != null) {
			sql.append(" ORDER BY ").append(mOrderBy);
		}
		if (mLimit != null) {
			sql.append(" LIMIT ").append(mLimit);
		}
		if (mOffset != null) {
			sql.append(" OFFSET ").append(mOffset);
		}
		return sql.toString();
	}

	/** The rows of a SELECT; a DELETE is run and gives null. */
	public <T extends Model> List<T> execute() {
		SQLiteDatabase db = ActiveAndroid.getDatabase(mTableInfo);
		String[] args = mArgs.toArray(new String[mArgs.size()]);
		if (mDelete) {
			// Notifies no content observers, unlike ActiveAndroid's delete.
			db.execSQL(toSql(mQueryBase), args);
			return null;
		}
		List<T> rows = new ArrayList<T>();
		Cursor cursor = db.rawQuery(toSql(mQueryBase), args);
		try {
			while (cursor.moveToNext()) {
				rows.add(mTableInfo.<T>load(cursor));
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	/** The first row of a SELECT, or null. */
	public <T extends Model> T executeSingle() {
		if (mDelete) {
			execute();
			return null;
		}
		limit(1);
		List<T> rows = execute();
		return rows.isEmpty() ? null : rows.get(0);
	}

	public int count() {
		Cursor cursor = ActiveAndroid.getDatabase(mTableInfo).rawQuery(toSql("SELECT COUNT(*) "),
				mArgs.toArray(new String[mArgs.size()]));
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}
}
