/*
 * Keeps card-and-coupon pairs (a card id, a coupon id and an end timestamp) in a SQLite table
 * named cardData. The public class wraps a nested SQLiteOpenHelper that builds the table the first
 * time the file is opened. open() must run before insertCard, deleteCard or queryByCardId, because
 * each of them uses the database field that only open() sets; close() ends the session.
 */
package com.pririria.app.ZeroCard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CardDatabase {
    private final Context context;
    private CardDbHelper helper;
    /**
     * Null until open() runs; every data method uses it without a check, so a call before open()
     * throws NullPointerException.
     */
    private SQLiteDatabase database;

    public CardDatabase(Context context) {
        this.context = context;
        helper = new CardDbHelper(this.context);
    }

    private static class CardDbHelper extends SQLiteOpenHelper {
        CardDbHelper(Context context) {
            // The schema in onCreate is built only when this file does not exist yet.
            super(context, "couponRead_notGet", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(
            	"	create table cardData (" +
                    "	_id integer primary key autoincrement," +
                    "	cardId text," +
                    "	couopnId text," +
                    "	endTs integer" +
                "	);"
            );
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs only when the version passed to super is raised above the one stored in the
            // file, so with version 1 it never runs on a file this class created.
            Log.w("couponReadDB", "Upgrading database from version " + 
            		oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS titles");
            onCreate(db);
        }
    }

    /**
     * create a entry
     */
	public long insertCard(Context context,String account,String couponId,long endTs) {
		// The context parameter is not read; account goes into cardId and couponId into the column
		// named couopnId.
		ContentValues initialValues = new ContentValues();
		initialValues.put("cardId", account);
		initialValues.put("couopnId", couponId);
		initialValues.put("endTs", endTs);
		
		// Returns the new _id, or -1 when SQLite rejects the row.
		return database.insert("cardData", null, initialValues);
	}

	
    /**
     * open the db
     * @return this (self reference, allowing this to be chained in an initialization call)
     */
	public CardDatabase open() {
		database = helper.getWritableDatabase();
		return this;
	}

    /**
     * delete the entry
     */
	public boolean deleteCard(long rowId) {
		// The quoted rowId still matches numerically because SQLite applies the integer affinity
		// of _id to the literal, so '5' finds row 5; true when at least one row went away.
		return database.delete("cardData", "_id='"+rowId+"'", null) > 0;
	}
	
	
    /**
     * close the db
     */
	public void close() {
		database.close();
	}

    /**
     * query by the CardId
     */
	public Cursor queryByCardId(String cardId) {
		// String.valueOf turns a null cardId into the text "null", so a null argument matches only
		// rows holding that text; the caller owns and must close the cursor.
		return database.query("cardData", null, "cardId=?", new String[] { String.valueOf(cardId) }, null, null, null, null);
	}
	
	
}
