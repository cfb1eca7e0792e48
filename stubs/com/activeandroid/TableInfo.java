// Stand-in for ActiveAndroid's TableInfo (com.activeandroid.TableInfo); ActiveAndroid is served by no
// registry. The table name and the @Column fields (inherited ones included) of a Model class, and the
// conversions between field values and SQLite values.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TableInfo {

	private static final Map<Class<?>, TableInfo> sInfos = new ConcurrentHashMap<Class<?>, TableInfo>();

	private final Class<? extends Model> mType;
	private final String mTableName;
	/** Column name (lower case) -> field. */
	private final Map<String, Field> mColumns = new LinkedHashMap<String, Field>();

	private TableInfo(Class<? extends Model> type) {
		mType = type;
		Table table = type.getAnnotation(Table.class);
		mTableName = table != null ? table.name() : type.getSimpleName();
		for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column != null) {
					sqlType(field.getType());
					field.setAccessible(true);
					mColumns.put(column.name().toLowerCase(Locale.US), field);
				}
			}
		}
	}

	public static TableInfo get(Class<? extends Model> type) {
		TableInfo info = sInfos.get(type);
		if (info == null) {
			info = new TableInfo(type);
			sInfos.put(type, info);
		}
		return info;
	}

	public String getTableName() {
		return mTableName;
	}

	String getCreateSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(mTableName)
				.append("\" (").append(Model.PK).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Map.Entry<String, Field> e : mColumns.entrySet()) {
			sql.append(", \"").append(e.getKey()).append("\" ").append(sqlType(e.getValue().getType()));
		}
		return sql.append(")").toString();
	}

	private static String sqlType(Class<?> t) {
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		if (t == String.class) {
			return "TEXT";
		}
		// Model references, enums, dates and byte arrays fail here, while ActiveAndroid stores
		// them through foreign keys and its type serializers.
		throw new IllegalArgumentException("Unsupported column type " + t.getName());
	}

	ContentValues toValues(Model model) {
		ContentValues values = new ContentValues();
		try {
			for (Map.Entry<String, Field> e : mColumns.entrySet()) {
				Object value = e.getValue().get(model);
				String name = e.getKey();
				if (value == null) {
					values.putNull(name);
				} else if (value instanceof Boolean) {
					values.put(name, (Boolean) value ? 1 : 0);
				} else if (value instanceof Float || value instanceof Double) {
					values.put(name, ((Number) value).doubleValue());
				} else if (value instanceof Number) {
					values.put(name, ((Number) value).longValue());
				} else {
					values.put(name, value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return values;
	}

	/** A new model from the current cursor row; columns the row lacks (the key too) are left unset. */
	@SuppressWarnings("unchecked")
	public <T extends Model> T load(Cursor cursor) {
		try {
			Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
			constructor.setAccessible(true);
			Model model = constructor.newInstance();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				String name = cursor.getColumnName(i).toLowerCase(Locale.US);
				if (name.equals(Model.PK)) {
					model.setPk(cursor.isNull(i) ? null : cursor.getLong(i));
					continue;
				}
				Field field = mColumns.get(name);
				if (field == null) {
					continue;
				}
				Class<?> t = field.getType();
				if (cursor.isNull(i)) {
					if (!t.isPrimitive()) {
						field.set(model, null);
					}
				} else if (t == int.class || t == Integer.class) {
					field.set(model, cursor.getInt(i));
				} else if (t == long.class || t == Long.class) {
					field.set(model, cursor.getLong(i));
				} else if (t == boolean.class || t == Boolean.class) {
					field.set(model, cursor.getInt(i) != 0);
				} else if (t == float.class || t == Float.class) {
					field.set(model, cursor.getFloat(i));
				} else if (t == double.class || t == Double.class) {
					field.set(model, cursor.getDouble(i));
				} else {
					field.set(model, cursor.getString(i));
				}
			}
			return (T) model;
		} catch (Exception e) {
			throw new RuntimeException("Cannot load " + mType.getName(), e);
		}
	}
}
