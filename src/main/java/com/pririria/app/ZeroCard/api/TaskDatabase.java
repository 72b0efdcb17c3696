package com.pririria.app.ZeroCard.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wraps the SQLite file "TaskDB_1": the opt_json of a task whose upload is to be redone. Call
 * open() first.
 */
public class TaskDatabase {
	private final TaskDbHelper helper;
	private SQLiteDatabase database;

	public TaskDatabase(Context context) {
		helper = new TaskDbHelper(context);
	}

	private static class TaskDbHelper extends SQLiteOpenHelper {
		TaskDbHelper(Context context) {
			// Version 1. Raising it runs onUpgrade, which drops the table and every stored row.
			super(context, "TaskDB_1", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			// taskId is not unique, so one task can own several rows, and queryTask returns all of
			// them.
			database.execSQL("create table task (_id integer primary key autoincrement, taskId text, optJson text);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS task");
			onCreate(db);
		}
	}

	public TaskDatabase open() {
		database = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Only valid after open().
		database.close();
	}

	public long insertTask(String taskId, String optJson) {
		ContentValues values = new ContentValues();
		values.put("taskId", taskId);
		values.put("optJson", optJson);
		// The new row id, or -1 when the insert fails.
		return database.insert("task", null, values);
	}

	public boolean deleteTask(int rowId) {
		// true only when a row with that id was removed.
		return database.delete("task", "_id=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	public Cursor queryTask(String taskId) {
		// The caller owns the cursor and must close it.
		return database.query("task", null, "taskId=?", new String[] { taskId }, null, null, null);
	}
}
