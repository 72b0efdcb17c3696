/*
 * Keeps smart-card entries in a SQLite table cardData in its own file: store and barcode details,
 * plus an isReadDiscount flag and a listDiscount text. A nested helper builds the table on first
 * open. open() sets the database field that every other method reads, so it must come first, and
 * close() releases it. Entries are added one StoreInfo2 at a time, read by card id or all
 * together, and removed only all at once through deleteAll; the single per-row change is the read
 * flag.
 */
package com.pririria.app.ZeroCard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SmartCardDatabase {
    private final Context context;
    private SmartCardDbHelper helper;
    private SQLiteDatabase database;

    public SmartCardDatabase(Context context) {
        this.context = context;
        helper = new SmartCardDbHelper(this.context);
    }

    private static class SmartCardDbHelper extends SQLiteOpenHelper {
        SmartCardDbHelper(Context context) {
            // Version 1 of the file named smartCard, separate from the membership card file
            // although both name their table cardData.
            super(context, "smartCard", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // isReadDiscount is the only integer data column, and updateReadDiscount changes it by
            // _id.
            database.execSQL(
             	"	create table cardData (" +
                 "	_id integer primary key autoincrement," +
                 "	cardId text," +
                 "	barcodeNumber text," +
                 "	barcodeFormat text,"+
                 "	storeName text,"+
                 "	storeNote text,"+
                 "	storeAddress text,"+
                 "	storePhone text,"+                  
                 "	storePicture text,"+
                 "	isReadDiscount integer,"+
                 "	listDiscount text"+
                 "	);"
            );
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("SmartCardDatabase", "Upgrading database from version " + 
            		oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS titles");
            onCreate(db);
        }
    }

    /**
     * create a entry
     */
	public long insertCard(com.pririria.app.ZeroCard.model.StoreInfo2 cardInfo) {
		// storeId goes to cardId and note to storeNote; unlike the membership table, there is no
		// storeTime column here.
		ContentValues initialValues = new ContentValues();
		initialValues.put("cardId", cardInfo.storeId);
		initialValues.put("barcodeNumber", cardInfo.barcodeNumber);
		initialValues.put("barcodeFormat", cardInfo.barcodeFormat);
		initialValues.put("storeName", cardInfo.storeName);
		initialValues.put("storeNote", cardInfo.note);
		initialValues.put("storeAddress", cardInfo.storeAddress);
		initialValues.put("storePhone", cardInfo.storePhone);
		initialValues.put("storePicture",cardInfo.storePicture);
		initialValues.put("isReadDiscount", cardInfo.isReadDiscount);
		initialValues.put("listDiscount", cardInfo.listDiscount);
		
		// Returns the new _id, or -1 when SQLite rejects the row.
		return database.insert("cardData", null, initialValues);
	}

    /**
     * query by the CardId
     */
	public Cursor queryByCardId(String cardId) {
		// String.valueOf makes a null cardId the text "null", which matches only rows holding that
		// text; the caller closes the cursor.
		return database.query("cardData", null, "cardId=?", new String[] { String.valueOf(cardId) }, null, null, null, null);
	}

    /**
     * open the db
     * @return this (self reference, allowing this to be chained in an initialization call)
     */
	public SmartCardDatabase open() {
		database = helper.getWritableDatabase();
		return this;
	}

	public boolean updateReadDiscount(int rowId,int isReadDiscount) {
		ContentValues args = new ContentValues();
		args.put("isReadDiscount", isReadDiscount);
		// Only isReadDiscount changes; true when a row with this _id exists and was updated.
		return database.update("cardData", args, "_id="+rowId, null) > 0;
	}
	
    /**
     * close the db
     */
	public void close() {
		database.close();
	}

	/**
     * delete all
     */
	public boolean deleteAll() {
		// Deletes every row; an already empty table returns false, so false here does not mean an
		// error.
		return database.delete("cardData", null, null) > 0;
	}
	
    /**
     * query all
     */
	public Cursor queryAll() {
		// No ordering is requested, so row order is whatever SQLite returns.
		return database.query("cardData", null, null, null, null, null, null);
	}
	

	
}
