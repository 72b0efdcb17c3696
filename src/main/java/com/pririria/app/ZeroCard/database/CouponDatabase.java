/*
 * Keeps a local list of coupons in a SQLite table named couponData, one row per CouponInfo holding
 * store, serial, HTML, validity window, state, use time and list display fields. A nested helper
 * creates the table on first open. open() sets the database field that insertCoupon, deleteCoupon,
 * both update methods and queryAll need, and close() releases it. Rows are addressed by the
 * autoincrement _id that insertCoupon returns, and the two update methods each change a single
 * column of one row.
 */
package com.pririria.app.ZeroCard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CouponDatabase {
    private final Context context;
    private CouponDbHelper helper;
    private SQLiteDatabase database;

    public CouponDatabase(Context context) {
        this.context = context;
        helper = new CouponDbHelper(this.context);
    }

    private static class CouponDbHelper extends SQLiteOpenHelper {
        CouponDbHelper(Context context) {
            // Version 1 of the file named coupon; onCreate runs only when that file is first
            // created.
            super(context, "coupon", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
        	// startTs, endTs, usedTs and couponState are integer columns; every other data column
        	// is text.
        	String sql = 
        	"	create table couponData (" +
            	"	_id integer primary key autoincrement," +
        		"	storeId text," +
        		"	couponId text," +
        		"	couponSerial text," +
        		"	couponHtml text," +
        		"	startTs integer," +
        		"	endTs integer," +
        		"	usedText text," +
        		"	couponState integer," +
        		"	listPictureHtml text,"+
        		"	usedTs integer,"+
        		"	listTitle text"+
    		"	);";
            database.execSQL(sql);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("CouponDatabase", "Upgrading database from version " + 
            		oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS titles");
            onCreate(db);
        }
    }

    /**
     * create a entry
     */
	public long insertCoupon(com.pririria.app.ZeroCard.model.CouponInfo coupon) {
		// Each CouponInfo field goes to the column of the same name, so a new column needs both
		// the create statement and this list; a file created earlier keeps its old columns,
		// because onCreate does not run again for it.
		ContentValues initialValues = new ContentValues();
		initialValues.put("storeId", coupon.storeId);
		initialValues.put("couponId", coupon.couponId);
		initialValues.put("couponSerial", coupon.couponSerial);
		initialValues.put("couponHtml", coupon.couponHtml);
		initialValues.put("startTs", coupon.startTs);
		initialValues.put("endTs", coupon.endTs);
		initialValues.put("usedText", coupon.usedText);
		initialValues.put("couponState", coupon.couponState);
		initialValues.put("listPictureHtml",coupon.listPictureHtml);
		initialValues.put("listTitle", coupon.listTitle);
		initialValues.put("usedTs", coupon.usedTs);
		
		// Returns the new _id, or -1 on failure; that id is what deleteCoupon, updateCouponState
		// and updateUsedTime expect.
		return database.insert("couponData", null, initialValues);
	}
	
    /**
     * open the db
     * @return this (self reference, allowing this to be chained in an initialization call)
     */
	public CouponDatabase open() {
		database = helper.getWritableDatabase();
		return this;
	}

    /**
     * delete the entry
     */
	public boolean deleteCoupon(long rowId) {
		// True only when a row with this _id existed and was removed.
		return database.delete("couponData", "_id="+rowId, null) > 0;
	}
	
	/**
     * update "couponState"
     */
	public boolean updateCouponState(long rowId,int couponState)
	{
		// Only couponState is written; the other columns keep their values, and false means no row
		// has this _id.
		ContentValues args = new ContentValues();
		args.put("couponState", couponState);
    	return database.update("couponData", args, "_id=" + rowId, null) > 0;
	}
	
	/**
     * update "usedTs"
     */
	public boolean updateUsedTime(long rowId,long usedTime)
	{
		ContentValues args = new ContentValues();
		// Only usedTs is written; setting couponState as well takes a separate updateCouponState
		// call, and the two calls do not share a transaction.
		args.put("usedTs", usedTime);
    	return database.update("couponData", args, "_id=" + rowId, null) > 0;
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
		// No selection and no ordering, so rows come back in whatever order SQLite returns them;
		// the caller closes the cursor.
		return database.query("couponData", null, null, null, null, null, null);
	}
	
	
}
