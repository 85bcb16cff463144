/*
 * Opens a version 2 SQLite database under a fixed path, creating every table from SQL string
 * resources on first creation and adding a GridID column when upgrading from version 1. The query
 * helpers run raw SQL and turn the results into a string, an int, a flat list or a list of
 * column-name maps. Failures are logged through baseinfo and recorded in iserror and lasterror,
 * and the methods return false, an empty value or zero instead of throwing. Every execute and
 * scalar method synchronizes on one static lock, so threads using separate helper instances run
 * their calls one after another.
 */
package com.mimetra.common;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mimetra.wtgrid2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * A zero-length array used only as a monitor; being static, it is shared by every instance.
	 */
	private static final byte[] _writeLock = new byte[0];
	private static final String TAG = "SQLiteHelper";
	private static final String dbFileName = "/sdcard/kbstar/grid/gridmng.db";
	private static final int dbVersion = 2;
	/**
	 * Becomes true when onCreate runs on this instance, and also when CheckCreateStatus fails.
	 */
	public boolean isInit = false;
	private Context mContext;
	private boolean iserror = false;
	private String lasterror = "";

	public DatabaseHelper(Context context) {
		// Create or open the database.
		super(context, dbFileName, null, dbVersion);
		mContext = context;
	}

	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	public boolean CheckCreateStatus() {
		// executeScalarInt yields 0 for a failed query, an empty result or a non-numeric value, so
		// a missing BaseInfo table also reads as 0.
		Integer IsInit = executeScalarInt("Select IsInit from BaseInfo");
		if (IsInit > 0)
			return true;

		isInit = true;
		iserror = true;
		// Zero selects the first message and a negative value the second.
		if (IsInit == 0)
			lasterror = "新建数据库失败.";
		else
			lasterror = "系统未初始化.";
		Log.i(TAG, lasterror);
		return false;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		isInit = true;
		try {
			// Create tables if necessary.

			// base data table // 基础数据
			String sqlBaseInfo = mContext.getString(R.string.sqlBaseInfo);
			String sqlBaseInsert = mContext
					.getString(R.string.sqlBaseInfoInsert);
			String sqlDepartment = mContext
					.getString(R.string.sqlDepartment);
			String sqlUsers = mContext.getString(R.string.sqlUsers);
			String sqlGrid = mContext.getString(R.string.sqlGrid);
			String sqlNotify = mContext.getString(R.string.sqlNotify);
			String sqlOnlineQueue = mContext.getString(R.string.sqlOnlineQueue);

			// detail data table // 业务数据
			String sqlCell = mContext.getString(R.string.sqlGridCell);
			String sqlBuilding = mContext.getString(R.string.sqlGridBuilding);
			String sqlRoom = mContext.getString(R.string.sqlGridRoom);
			String sqlPersonal = mContext.getString(R.string.sqlGridPersonal);
			String sqlComplaints = mContext
					.getString(R.string.sqlComplaints);
			String sqlSysCode = mContext.getString(R.string.sqlSysCode);
			String sqlWorkLog = mContext.getString(R.string.sqlWorkLog);
			String sqlEvent = mContext.getString(R.string.sqlEvent);
			String sqlEventCheck = mContext.getString(R.string.sqlEventCheck);
			String sqlInterView = mContext.getString(R.string.sqlInterView);
			String sqlSocietyService = mContext.getString(R.string.sqlSocietyService);

			Log.i(TAG, "数据库初始化:建立数据库文件及数据表结构");

			// 基础数据表
			db.execSQL(sqlBaseInfo);
			db.execSQL(sqlBaseInsert);
			db.execSQL(sqlDepartment);
			db.execSQL(sqlUsers);
			db.execSQL(sqlGrid);
			db.execSQL(sqlNotify);
			db.execSQL(sqlOnlineQueue);

			// 业务数据表
			db.execSQL(sqlCell);
			db.execSQL(sqlBuilding);
			db.execSQL(sqlRoom);
			db.execSQL(sqlPersonal);
			db.execSQL(sqlComplaints);
			db.execSQL(sqlSysCode);
			db.execSQL(sqlWorkLog);
			db.execSQL(sqlEvent);
			db.execSQL(sqlEventCheck);
			db.execSQL(sqlInterView);
			db.execSQL(sqlSocietyService);

			Log.i(TAG, "数据库初始化完成");
		} catch (SQLException se) {
			se.printStackTrace();
			iserror = true;
			lasterror = se.getMessage();
			// Rethrown so the open helper rolls the creation back and runs it again at the next open.
			throw se;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 gets the new column; any other old version leaves the schema unchanged.
		if (oldVersion == 1) {
			String sql = "alter table BaseInfo add GridID integer";
			db.execSQL(sql);
		}
	}

	@Override
	public synchronized void close() {
		super.close();
	}

	// 执行数据库操作，参数：SQL语句
	public boolean executeSQL(String sql) {
		return executeSQL(sql, new Object[0]);
	}

	// 执行数据库操作，参数：SQL语句及其参数（?）
	public boolean executeSQL(String sql, Object[] args) {
		// Arguments are bound to ? placeholders in order; on failure the method returns false and
		// records the message.
		synchronized (_writeLock) {
			if (baseinfo.databasedebug == 1)
				baseinfo.log(sql, "database");
			boolean execsql = true;
			try {
				getWritableDatabase().execSQL(sql, args);
			} catch (Exception e) {
				baseinfo.log("执行数据库命令失败:(" + sql + ") " + e.getMessage(),
						"database");
				iserror = true;
				lasterror = e.getMessage();
				execsql = false;
			}
			return execsql;
		}
	}

	private Cursor executeSQLwithCursorReturn(String sql) {
		if (baseinfo.databasedebug == 1)
			baseinfo.log(sql, "database");
		Cursor retCursor = null;
		try {
			// The cursor is returned open and belongs to the caller, which must close it; this
			// method takes no lock itself, and each of its callers holds _writeLock around the
			// call.
			retCursor = getReadableDatabase().rawQuery(sql, null);
		} catch (Exception e) {
			baseinfo.log("执行数据库命令失败:(" + sql + ") " + e.getMessage(),
					"database");
			iserror = true;
			lasterror = e.getMessage();
		}
		return retCursor;
	}

	public String executeScalarString(String sql) {
		synchronized (_writeLock) {
			// Stays empty when the query fails or returns no rows; a SQL NULL in the first column
			// gives null.
			String s = "";
			Cursor cursors = executeSQLwithCursorReturn(sql);
			if (cursors != null) {
				if (cursors.getCount() > 0) {
					cursors.moveToFirst();
					s = cursors.getString(0);
				}
				cursors.close();
			}
			return s;
		}
	}

	public int executeScalarInt(String sql) {
		synchronized (_writeLock) {
			// Re-entering the same lock inside executeScalarString is allowed, since Java monitors
			// are reentrant.
			String s = executeScalarString(sql);
			int i = 0;
			if (s != null) {
				try {
					// An empty string from a failed query throws here and is caught, so it also
					// gives 0, as does text such as abc.
					i = Integer.parseInt(s);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return i;
		}
	}

	public List<String> executeScalarArray(String sql) {
		synchronized (_writeLock) {
			List<String> list = new ArrayList<String>();
			Cursor cursors = executeSQLwithCursorReturn(sql);
			if (cursors != null) {
				if (cursors.getCount() > 0) {
					cursors.moveToFirst();
					int cols = cursors.getColumnCount();
					// Values are added row by row: two rows of two columns give r0c0, r0c1, r1c0,
					// r1c1.
					for (int row = 0; row < cursors.getCount(); row++) {
						for (int i = 0; i < cols; i++) {
							String s = cursors.getString(i);
							list.add(s);
						}
						cursors.moveToNext();
					}
				}
				cursors.close();
			}
			return list;
		}
	}

	public List<Map<String, Object>> executeScalarTable(String sql) {
		synchronized (_writeLock) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			Cursor cursors = executeSQLwithCursorReturn(sql);
			if (cursors != null) {
				if (cursors.getCount() > 0) {
					cursors.moveToFirst();
					int cols = cursors.getColumnCount();
					for (int row = 0; row < cursors.getCount(); row++) {
						Map<String, Object> map = new HashMap<String, Object>();
						for (int i = 0; i < cols; i++) {
							String s = cursors.getString(i);
							// Every value is stored as a string; a repeated column name keeps only
							// the last value.
							map.put(cursors.getColumnName(i), s);
						}
						list.add(map);
						cursors.moveToNext();
					}
				}
				cursors.close();
			}
			return list;
		}
	}

	public String getLastError() {
		return lasterror;
	}

	public boolean getIsError() {
		// Reading the flag clears it, so a second call returns false until another failure occurs.
		if (iserror) {
			iserror = false;
			return true;
		}
		return false;
	}
}
