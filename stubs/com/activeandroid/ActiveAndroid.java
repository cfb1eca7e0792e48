// Stand-in for ActiveAndroid's entry point (com.activeandroid.ActiveAndroid); ActiveAndroid is served by no
// registry. Holds the one SQLite database of the app; a model's table is created the first time it is used.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {

	private static final String DATABASE_NAME = "weight.db";

	private static SQLiteDatabase sDatabase;
	private static final Set<String> sCreatedTables = new HashSet<String>();

	private ActiveAndroid() {
	}

	/** Opens (or reopens) the database of this application. */
	public static synchronized void initialize(Context context) {
		if (sDatabase != null && sDatabase.isOpen()) {
			sDatabase.close();
		}
		sDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		sCreatedTables.clear();
	}

	/** The database, with the table of the given model created if it was not yet. */
	public static synchronized SQLiteDatabase getDatabase(TableInfo info) {
		if (sDatabase == null) {
			throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
		}
		// Tables are made on first use here, whereas ActiveAndroid creates every model's table
		// when it creates the database.
		if (sCreatedTables.add(info.getTableName())) {
			sDatabase.execSQL(info.getCreateSql());
		}
		return sDatabase;
	}
}
