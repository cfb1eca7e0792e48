// Stand-in for ActiveAndroid's Select (com.activeandroid.query.Select); ActiveAndroid is served by no
// registry. SELECT * or a list of columns (which may leave the key out), continued by from().
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

	private final String mColumns;

	public Select() {
		mColumns = "*";
	}

	public Select(String... columns) {
		mColumns = join(columns);
	}

	public Select(Column... columns) {
		String[] parts = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			parts[i] = columns[i].mName + " AS " + columns[i].mAlias;
		}
		mColumns = join(parts);
	}

	private static String join(String[] parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(sb.length() > 0 ? ", " : "").append(part);
		}
		return sb.toString();
	}

	public From from(Class<? extends Model> table) {
		return new From(table, "SELECT " + mColumns + " ", false);
	}

	/** An expression with the name it is read back under. */
	public static class Column {
		final String mName;
		final String mAlias;

		public Column(String name, String alias) {
			mName = name;
			mAlias = alias;
		}
	}
}
