package kr.co.brararen.knterm;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

public class DBManager extends SQLiteOpenHelper {
	/**
	 * Version 1, with empty onCreate and onUpgrade, so tables come only from SQL passed to
	 * execute.
	 */
	public DBManager(Context context) {
		super(context, "local.db", null, 1);
	}
	public DBManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns true only when the statement runs without an SQLException.
	 */
	public boolean execute(String _query) {
		boolean result = false;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.execSQL(_query);
			result = true;
		} catch (SQLException e) {
			Cmf._lastMessage = e.getMessage();
		} finally {
			if (db != null) db.close();
		}
		return result;
	}
	/**
	 * Runs the statements in order with no transaction. The first failure stops the loop, and
	 * earlier statements stay applied. The return value is how many ran, for example 2 when the
	 * third of five fails.
	 */
	public int execute(List<String> _query) {
		int result=0;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			for(int i=0; i<_query.size(); i++) {
				db.execSQL(_query.get(i));
				result++;
			}
		} catch (SQLException e) {
			Cmf._lastMessage = e.getMessage();
		} finally {
			if (db != null) db.close();
		}
		return result;
	}
	/**
	 * Every value is read with getString, so numbers come back as text; a failed query returns an
	 * empty ResultSet.
	 */
	public ResultSet query(String sql) {
		ResultSet datas = new ResultSet();
		SQLiteDatabase db = this.getReadableDatabase();
		try {
            boolean isReplace = false;
            Cursor cursor;
            // '#' in select statements is masked so it survives as part of column names; one inside
            // a quoted literal (an even number of quotes follows it) stays as it is
			if (sql.indexOf("select")==0) isReplace = true;
            cursor = db.rawQuery(isReplace ? sql.replaceAll("#(?=(?:[^']*'[^']*')*[^']*$)", "XSHARP") : sql, null);
            while (cursor.moveToNext()) {
                LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
                for(int i=0;i<cursor.getColumnCount();i++) {
                    // XSHARP is turned back into '#' in column names. A repeated column name
                    // overwrites the earlier entry in the row map.
                    row.put(isReplace ? cursor.getColumnName(i).replaceAll("XSHARP", "#") : cursor.getColumnName(i), cursor.getString(i));
                }
                datas.add(row);
            }
            cursor.close();
		} catch (SQLException e) {
            Cmf._lastMessage = e.getMessage();
        } finally {
			if (db != null) db.close();
		}
		return datas;
	}

	/**
	 * Rebuilds a create statement from the table's columns. A declared type of text stays text and
	 * any other type is written as number; pk columns form a primary key clause. Example: id
	 * integer pk and nm TEXT give "create table if not exists t (id number, nm text, primary
	 * key(id))". Returns "" on error.
	 */
	public String getTableScript(String table) {
		String result = "";
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			String source = "";
			String primaries = "";
			Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			while (cursor.moveToNext()) {
				if (source.length() > 0) source += ", ";
				source += cursor.getString(cursor.getColumnIndex("name"));
				source += cursor.getString(cursor.getColumnIndex("type")).toLowerCase().equals("text") ? " text" : " number";
				if (cursor.getInt(cursor.getColumnIndex("pk"))>0) {
					if (primaries.length() > 0) primaries += ", ";
					primaries += cursor.getString(cursor.getColumnIndex("name"));
				}
			}
			cursor.close();
			if (primaries.length() > 0) {
				result = "create table if not exists " + table + " (" + source + ", primary key(" + primaries + "))";
			} else {
				result = "create table if not exists " + table + " (" + source + ")";
			}
		} catch (SQLException e) {
			Cmf._lastMessage = e.getMessage();
		} finally {
			if (db != null) db.close();
		}
		return result;
	}
	/**
	 * Returns five statements in this order: create the table, create table_bk with the same
	 * columns, copy the selected columns into table_bk, copy them back, and drop table_bk. Both
	 * creates use the table's existing columns, and only the keys of new_colums are read. Returns
	 * null on SQLException.
	 */
	public String[] getMigrateScript(String table, Hashtable<String, String> new_colums) {
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			String[] ss = null;
			String source = "";
			String select = "";
			String primaries = "";
			Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			while (cursor.moveToNext()) {
				String alias = cursor.getString(cursor.getColumnIndex("name"));
				// select holds only the columns that exist in the table and also appear as keys of
				// new_colums; if none match, both insert statements have empty column lists.
				if (new_colums.containsKey(alias)) {
					if (select.length() > 0) select += ", ";
					select += alias;
				}
				if (source.length() > 0) source += ", ";
				source += alias;
				source += cursor.getString(cursor.getColumnIndex("type")).toLowerCase().equals("text") ? " text" : " number";
				if (cursor.getInt(cursor.getColumnIndex("pk"))>0) {
					if (primaries.length() > 0) primaries += ", ";
					primaries += alias;
				}
			}
			cursor.close();
			String ddl1, ddl2, ddl3, ddl4, ddl5;
			if (primaries.length() > 0) {
				ddl1 = "create table if not exists " + table + " (" + source + ", primary key(" + primaries + "))";
				ddl2 = "create table if not exists " + table + "_bk (" + source + ", primary key(" + primaries + "))";
			} else {
				ddl1 = "create table if not exists " + table + " (" + source + ")";
				ddl2 = "create table if not exists " + table + "_bk (" + source + ")";
			}
			ddl3 = "insert into " + table + "_bk (" + select + ") select " + select + " from " + table;
			ddl4 = "insert into " + table + " (" + select + ") select " + select + " from " + table + "_bk";
			ddl5 = "drop table " + table + "_bk";
			ss = new String [] { ddl1, ddl2, ddl3, ddl4, ddl5 };
			return ss;
		} catch (SQLException e) {
			Cmf._lastMessage = e.getMessage();
		} finally {
			if (db != null) db.close();
		}
		return null;
	}

	/**
	 * Values are bound in column order, key first and then value, matching the code and value
	 * columns that get reads; String.valueOf stores a null key or value as the text "null".
	 */
	public void set(String key, String value) {
		String sql;
		SQLiteDatabase sdb = this.getReadableDatabase();
		try {
			sql = "insert or replace into cookie values (?,?)";
			sdb.execSQL(sql, new Object[] { String.valueOf(key), String.valueOf(value) });
		} catch (SQLException e) {
			Cmf._lastMessage = e.getMessage();
		} finally {
			if (sdb != null) sdb.close();
		}
	}
	public String get(String key) {
		return this.get(key, null);
	}
	/**
	 * Returns the first matching value. If no row matches, it returns defaults when given and
	 * otherwise the empty string, which is also returned on error.
	 */
	public String get(String key, String defaults) {
		String sql, value = "";
		SQLiteDatabase sdb = this.getReadableDatabase();
		try {
			Cursor cursor;
			sql = "SELECT value FROM cookie where code=?";
			cursor = sdb.rawQuery(sql, new String[] { String.valueOf(key) });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					value = cursor.getString(0);
				} else {
					if (defaults != null)
						value = defaults;
				}
				cursor.close();
			}
		} catch (SQLException e) {
			Cmf._lastMessage = e.getMessage();
		} finally {
			if (sdb != null) sdb.close();
		}
		return value;
	}
	/**
	 * Reads a key as an int through Cmf.parseInt; defaults is passed as text, so a missing key
	 * gives it back.
	 */
	public int i(String key, int defaults) {
		return Cmf.parseInt(get(key, "" + defaults));
	}
}
