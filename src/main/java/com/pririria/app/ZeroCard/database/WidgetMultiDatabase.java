/*
 * Stores three barcode slots for each widget id in a SQLite table named widget, with columns
 * suffixed _1 to _3. Each slot holds a row id, number, format and store name taken from a
 * MemberCard, and slot numbers follow the order of the card1, card2 and card3 arguments. A nested
 * helper creates the table on first open; open() must come before every other call, and close()
 * ends the session. insertWidget adds a row, updateWidget rewrites all slots of the rows with a
 * widget id, and queryByWidgetId, queryAll and deleteWidget read or remove rows.
 */
package com.pririria.app.ZeroCard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pririria.app.ZeroCard.Widget.MemberCard;

public class WidgetMultiDatabase {
    private final Context context;
    private WidgetMultiDbHelper helper;
    private SQLiteDatabase database;

    public WidgetMultiDatabase(Context context) {
        this.context = context;
        helper = new WidgetMultiDbHelper(this.context);
    }

    private static class WidgetMultiDbHelper extends SQLiteOpenHelper {
    	WidgetMultiDbHelper(Context context) {
            // File WidgetDB_2, separate from the single-card WidgetDB_1.
            super(context, "WidgetDB_2", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(
             	"	create table widget (" +
                 "	_id integer primary key autoincrement," +
                 "	widgetId integer," +
                 "	barcodeRowid_1 integer," +
                 "	barcodeRowid_2 integer,"+
                 "	barcodeRowid_3 integer,"+
                 "	barcodeNumber_1 text,"+
                 "	barcodeNumber_2 text,"+
                 "	barcodeNumber_3 text,"+
                 "	barcodeFormat_1 text,"+
                 "	barcodeFormat_2 text,"+
                 "	barcodeFormat_3 text,"+
                 "	storeName_1 text,"+
                 "	storeName_2 text,"+
                 "	storeName_3 text"+
                 "	);"
            );
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("WidgetCardDB_2", "Upgrading database from version " + 
            		oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS titles");
            onCreate(db);
        }
    }

    /**
     * create a entry
     */
	public long insertWidget(int wdgtId,
							 MemberCard card1,MemberCard card2,MemberCard card3) {
		ContentValues initialValues = new ContentValues();
		// All three cards must be non-null: each slot reads fields from its card, so a null card
		// throws NullPointerException before anything is written.
		initialValues.put("widgetId", wdgtId);
		
		initialValues.put("barcodeRowid_1",card1.barcodeRowId);
		initialValues.put("barcodeRowid_2",card2.barcodeRowId);
		initialValues.put("barcodeRowid_3",card3.barcodeRowId);
		
		initialValues.put("barcodeNumber_1",card1.barcodeNumber);
		initialValues.put("barcodeNumber_2",card2.barcodeNumber);
		initialValues.put("barcodeNumber_3",card3.barcodeNumber);
		
		initialValues.put("barcodeFormat_1",card1.barcodeFormat);
		initialValues.put("barcodeFormat_2",card2.barcodeFormat);
		initialValues.put("barcodeFormat_3",card3.barcodeFormat);
		
		initialValues.put("storeName_1",card1.storeName);
		initialValues.put("storeName_2",card2.storeName);
		initialValues.put("storeName_3",card3.storeName);

		// Returns the new _id, or -1; a second insert for the same widgetId makes queryByWidgetId
		// return both rows.
		return database.insert("widget", null, initialValues);
	}
	
    /**
     * query by the widgetId
     */
	public Cursor queryByWidgetId(int wdgtId) {
		// The quoted widget id matches through integer affinity and returns every row with that
		// id, possibly more than one.
		return database.query("widget", null, "widgetId='"+wdgtId+"'", null, null, null, null, null);
	}
	
    /**
     * open the db
     * @return this (self reference, allowing this to be chained in an initialization call)
     */
	public WidgetMultiDatabase open() {
		database = helper.getWritableDatabase();
		return this;
	}
	
    /**
     * delete the entry
     */
	public boolean deleteWidget(long wdgtId) {
		// Removes all rows for this widget id; false when none existed.
		return database.delete("widget", "widgetId='"+wdgtId+"'", null) > 0;
	}
	
    /**
     * close the db
     */
	public void close() {
		database.close();
	}
	
	public boolean updateWidget(int wdgtId,
							 MemberCard card1,MemberCard card2,MemberCard card3)
	{
		ContentValues args = new ContentValues();
		// widgetId is written back with the same value it is matched on, so it never changes here.
		args.put("widgetId", wdgtId);
		
		args.put("barcodeRowid_1",card1.barcodeRowId);
		args.put("barcodeRowid_2",card2.barcodeRowId);
		args.put("barcodeRowid_3",card3.barcodeRowId);
		
		args.put("barcodeNumber_1",card1.barcodeNumber);
		args.put("barcodeNumber_2",card2.barcodeNumber);
		args.put("barcodeNumber_3",card3.barcodeNumber);
		
		args.put("barcodeFormat_1",card1.barcodeFormat);
		args.put("barcodeFormat_2",card2.barcodeFormat);
		args.put("barcodeFormat_3",card3.barcodeFormat);
		
		args.put("storeName_1",card1.storeName);
		args.put("storeName_2",card2.storeName);
		args.put("storeName_3",card3.storeName);
		
		// Updates every row with this widgetId; false means nothing was written, since this method
		// never inserts a missing row.
		return database.update("widget", args, "widgetId=" + wdgtId, null) > 0;
	}
    /**
     * query all
     */
	public Cursor queryAll() {
		// Returns all widgets' rows in no particular order; the caller closes the cursor.
		return database.query("widget", null, null, null, null, null, null);
	}

	

	
}
