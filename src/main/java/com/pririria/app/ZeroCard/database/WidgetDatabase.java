/*
 * Records, for a widget id, which barcode it shows: the barcode number, barcode format and store
 * name, one row per insert, in a SQLite table named widget. A nested helper creates the table on
 * first open. open() must run before insertWidget, deleteWidget and queryAll, and close() releases
 * the connection. Rows are removed by widgetId rather than by _id.
 */
package com.pririria.app.ZeroCard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class WidgetDatabase {
    private final Context context;
    private WidgetDbHelper helper;
    private SQLiteDatabase database;

    public WidgetDatabase(Context context) {
        this.context = context;
        helper = new WidgetDbHelper(this.context);
    }

    private static class WidgetDbHelper extends SQLiteOpenHelper {
    	WidgetDbHelper(Context context) {
            // File WidgetDB_1, kept apart from the WidgetDB_2 file used by WidgetMultiDatabase.
            super(context, "WidgetDB_1", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(
             	"	create table widget (" +
                 "	_id integer primary key autoincrement," +
                 "	widgetId integer," +
                 "	barcodeNumber text," +
                 "	barcodeFormat text,"+
                 "	storeName text"+
                 "	);"
            );
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("WidgetCardDB_1", "Upgrading database from version " + 
            		oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS titles");
            onCreate(db);
        }
    }

    /**
     * create a entry
     */
	public long insertWidget(int wdgtId,String number,String barFormat,String storeName) {
		ContentValues initialValues = new ContentValues();
		// No unique constraint exists, so inserting twice for the same widgetId adds a second row.
		initialValues.put("widgetId", wdgtId);
		initialValues.put("barcodeNumber", number);
		initialValues.put("barcodeFormat", barFormat);
		initialValues.put("storeName", storeName);

		// Returns the new _id, or -1 when the insert fails.
		return database.insert("widget", null, initialValues);
	}
	
    /**
     * open the db
     * @return this (self reference, allowing this to be chained in an initialization call)
     */
	public WidgetDatabase open() {
		database = helper.getWritableDatabase();
		return this;
	}
	
    /**
     * delete the entry
     */
	public boolean deleteWidget(long wdgtId) {
		// Removes every row with this widgetId, not a single _id; the quoted number matches
		// through integer affinity, and the result is false when no row matched.
		return database.delete("widget", "widgetId='"+wdgtId+"'", null) > 0;
	}
	
    /**
     * close the db
     */
	public void close() {
		database.close();
	}
	
    /**
     * query all
     */
	public Cursor queryAll() {
		// No ordering is requested; the caller closes the cursor.
		return database.query("widget", null, null, null, null, null, null);
	}

	

	
}
