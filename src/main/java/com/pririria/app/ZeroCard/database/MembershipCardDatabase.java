/*
 * Stores the user's membership cards in a SQLite table cardData at schema version 2: barcode
 * number and format, plus store name, note, address, phone, picture and hours. insertCard and
 * updateCard map a StoreInfo2 onto the columns, writing storeId as cardId and note as storeNote.
 * open() must be called first to set the database field, and close() releases it. countAll and
 * countByCardId close the cursors they use, while queryAll and queryByCardId hand their cursors to
 * the caller. A file created at version 1 is migrated in place by adding the storeTime column.
 */
package com.pririria.app.ZeroCard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;

public class MembershipCardDatabase {
    private final Context context;
    private MembershipCardDbHelper helper;
    private SQLiteDatabase database;

    public MembershipCardDatabase(Context context) {
        this.context = context;
        helper = new MembershipCardDbHelper(this.context);
    }

    private static class MembershipCardDbHelper extends SQLiteOpenHelper {
    	MembershipCardDbHelper(Context context) {
            // A file created at version 1 makes the next open call onUpgrade with 1 and 2.
            super(context, "membershipCard", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // New files get storeTime directly from this statement; files created at version 1
            // gain it through onUpgrade.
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
                 "	storeTime text"+
                 "	);"
            );
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (newVersion > oldVersion) {
                db.beginTransaction();
                boolean changed = false;
                // Going from 1 to 2 hits case 1 and adds storeTime as nvarchar(300), a type name
                // that SQLite accepts and gives text affinity; any other old version matches no
                // case, so changed stays false.
                switch (oldVersion) {
                case 1 :
                    db.execSQL("alter table [cardData] add [storeTime] nvarchar(300)");
                    oldVersion++;
                    changed = true;
                    break;
                }
                //complete this upgrade
                if (changed) {
                    // The transaction is marked successful only when a step ran; otherwise
                    // endTransaction rolls it back, which here undoes nothing.
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
            } else {
                this.onCreate(db);
            }
        }
    }

    /**
     * create a entry
     */
	public long insertCard(Context context,com.pririria.app.ZeroCard.model.StoreInfo2 cardInfo) {
		//put this storeId in local share
		if(DialogHelper.isCardPrefix(cardInfo.storeId))
			ZeroCardApi.updateLocalShopIds(context,true,cardInfo.storeId);
		
		// Before this point a storeId accepted by DialogHelper.isCardPrefix is passed to
		// ZeroCardApi.updateLocalShopIds with true and the context argument; that happens even if
		// the insert below then fails.
		ContentValues initialValues = new ContentValues();
		initialValues.put("cardId", cardInfo.storeId);
		initialValues.put("barcodeNumber", cardInfo.barcodeNumber);
		initialValues.put("barcodeFormat", cardInfo.barcodeFormat);
		initialValues.put("storeName", cardInfo.storeName);
		initialValues.put("storeNote", cardInfo.note);
		initialValues.put("storeAddress", cardInfo.storeAddress);
		initialValues.put("storePhone", cardInfo.storePhone);
		initialValues.put("storePicture",cardInfo.storePicture);
		initialValues.put("storeTime",cardInfo.storeTime);
		// Returns the new _id, or -1 when the insert fails.
		return database.insert("cardData", null, initialValues);
	}
	
    /**
     * open the db
     * @return this (self reference, allowing this to be chained in an initialization call)
     */
	public MembershipCardDatabase open() {
		database = helper.getWritableDatabase();
		return this;
	}
	
    /**
     * delete the entry
     */
	public boolean deleteCard(long rowId) {
		// The quoted rowId still matches the integer _id through SQLite's column affinity; true
		// when a row was removed.
		return database.delete("cardData", "_id='"+rowId+"'", null) > 0;
	}
	
    /**
     * update the entry
     */
	public boolean updateCard(com.pririria.app.ZeroCard.model.StoreInfo2 cardInfo) {
		ContentValues args = new ContentValues();
		args.put("cardId", cardInfo.storeId);
		args.put("barcodeNumber", cardInfo.barcodeNumber);
		args.put("barcodeFormat", cardInfo.barcodeFormat);
		args.put("storeName", cardInfo.storeName);
		args.put("storeNote", cardInfo.note);
		args.put("storeAddress", cardInfo.storeAddress);
		args.put("storePhone", cardInfo.storePhone);
		args.put("storePicture",cardInfo.storePicture);
		args.put("storeTime",cardInfo.storeTime);
		// Matches on cardInfo.rowId and overwrites all nine data columns, cardId included; false
		// when no row has that _id.
		return database.update("cardData", args, "_id="+cardInfo.rowId, null) > 0;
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
		return database.query("cardData", null, null, null, null, null, null);
	}
	
	public int countAll() {
		// Runs the full query only to count its rows and then closes the cursor, so an empty table
		// gives 0.
		return countAndClose(queryAll());
	}

    /**
     * query by the CardId
     */
	public Cursor queryByCardId(String cardId) {
		// A null cardId becomes the text "null" through String.valueOf and matches only rows
		// holding that text.
		return database.query("cardData", null, "cardId=?", new String[] { String.valueOf(cardId) }, null, null, null, null);
	}
	
	public int countByCardId(String cardId) {
		// Returns the number of rows for this cardId.
		return countAndClose(queryByCardId(cardId));
	}

	private static int countAndClose(Cursor cursor) {
		// Reads the count before closing so the cursor never leaks from the count helpers; the
		// cursor passed in must not be null.
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	

	
}
