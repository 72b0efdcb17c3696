/*
 * Opens a SQLite catalogue of stores and store categories that ships as an asset and is copied
 * into the app's database directory, rather than being built by SQL. StoreDatabase is itself the
 * SQLiteOpenHelper, with empty onCreate and onUpgrade, so the tables store and category_list must
 * already exist in the file. The copy has to happen before open(), because opening a missing file
 * makes SQLite create an empty one with no tables. After open(), the query methods select by
 * store_id or store_type with bound arguments and return cursors the caller must close.
 * loadCategories does its own open and query for a file whose name comes from AppConfig.
 */
package com.pririria.app.ZeroCard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.model.CategoryFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class StoreDatabase extends SQLiteOpenHelper {
    private final Context context;
    /**
     * databaseExists and copyDatabaseFromAssets use this field, not the name passed to the
     * constructor; the helper itself opens the constructor's name.
     */
    private String databaseName = "a39da1442e34d59acda3f2ad8de9855c014346bc.db";
    private SQLiteDatabase database;
    
    public StoreDatabase(Context context,String databaseName) {
    	// Version 1; since both callbacks are empty, a version change alters no tables.
    	super(context, databaseName, null, 1);
        this.context = context;
    }

    /**
     * Left empty because the schema and rows come from the copied asset.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	
    }
    
    private void copyDatabaseFromAssets() throws IOException {
        // The asset is looked up under the database name with .mp3 appended.
        InputStream input = context.getAssets().open(databaseName+".mp3");
        
        File databaseFile = context.getDatabasePath(databaseName);
        // mkdir creates only the last directory level and its result is unchecked; createNewFile
        // then throws IOException if the directory is still missing.
        databaseFile.getParentFile().mkdir();
        databaseFile.createNewFile();
        
        OutputStream output = new FileOutputStream(databaseFile);
        
        // Copies in 5120-byte chunks; for example, a 12000-byte asset read in full chunks takes
        // 5120, 5120 and 1760 bytes, after which read returns -1 and the loop stops.
        byte[] buffer = new byte[5*1024];
        int length;
        while ((length = input.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }
        output.flush();
        output.close();
        input.close();
    }

    private boolean databaseExists() {
        return context.getDatabasePath(databaseName).exists();
    }
    
    public void ensureDatabaseCopied() {

    	// Copies only when the file is missing, so an existing file is never replaced even if the
    	// asset changes; an IOException is printed and swallowed, which can leave a partial file
    	// behind.
    	if (!databaseExists()) {
            try {
                if( databaseName.equals("a39da1442e34d59acda3f2ad8de9855c014346bc.db") ) {
                	copyDatabaseFromAssets();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    // open database
    public void open() {
    	// Opens at most once; after a SQLiteException the field stays null, and the query methods,
    	// which use it unchecked, then throw NullPointerException.
    	if(database == null) {
    		try { 
    			database = getReadableDatabase();
    			
    		} catch (SQLiteException ee) {
    			ee.printStackTrace();
    		}
    	}
    }

    @Override
    public synchronized void close() {
	    // Clears the field so open can reopen afterwards.
	    if(database != null) {
	    	database.close();
	    	// Clearing the field lets the null check in open() reopen it, and super.close() then
	    	// releases the helper's own cached connection.
	    	database = null;
	    }
	    super.close();
    }

    public Cursor queryStoresByType(String storeType) {
        // Stores of one type with category and cfg_json; queryStoresByTypeBasic returns the same
        // columns without category.
        return database.query("store", 
        		new String[] { "store_id", "store_name", "store_type","ask_join","join_type","card_str","category","cfg_json" },
        		"store_type=?", 
        		new String[] { String.valueOf(storeType) }, null, null, null, null);
    }
    
    public Cursor queryStoresWithPictures() {
        // All stores with store_picture, but without category or cfg_json.
        return database.query("store", 
        		new String[] { "store_id", "store_name", "store_type","store_picture","ask_join","join_type","card_str" },
        		null, null, null, null, null, null);
    }    
    
    public Cursor queryStoresByTypeBasic(String type) {

    	return database.query("store", new String[] { "store_id", "store_name", "store_type","ask_join","join_type","card_str","cfg_json" },
    		 "store_type=?",
    		new String[] { String.valueOf(type) }, null, null, null, null);
    }

    public Cursor queryStoresWithCategory() {
        // The same all-store listing as queryStoresWithPictures with category added.
        return database.query("store", 
        		new String[] { "store_id", "store_name", "store_type","store_picture","ask_join","join_type","card_str","category" },
        		null, null, null, null, null, null);
    }
    
    public Cursor queryPictureById(String account) {
        // A null account becomes the text "null" through String.valueOf; this holds for every
        // store_id lookup below.
        return database.query("store", 
                new String[] { "store_picture"},
                "store_id=?",
                new String[] { String.valueOf(account) }, null, null, null, null);
    }

    public Cursor queryTypeById(String account) {
        return database.query("store", 
        		new String[] { "store_type" },
        		"store_id=?",
        		new String[] { String.valueOf(account) }, null, null, null, null);
    }

    public Cursor queryStoreById(String account) {
        // A null column list returns every column of the matching store.
        return database.query("store", 
                null,
                "store_id=?",
                new String[] { String.valueOf(account) }, null, null, null, null);
    } 
    
    public Cursor queryConfigById(String account) {
    	
        return database.query("store",new String[] { "cfg_json" },
                "store_id=?", 
                new String[] { String.valueOf(account) }, null, null, null, null);
    }     
    
    public boolean updateStoreConfig(String storeId, String jsonStr) {
    	ContentValues args = new ContentValues();
    	args.put("cfg_json", jsonStr);
    	// True when a store row with this id was updated; an unknown id returns false and inserts
    	// nothing.
    	return database.update("store", args, "store_id = ?", new String[] { String.valueOf(storeId) }) > 0;
    }
    
    public Cursor queryCategories() {
        // Category ids and names with no ordering.
        return database.query("category_list", 
        		new String[] { "c_id", "c_name" },
        		null, null, null, null, null, null);
    }
    
    public Cursor queryCardPicById(String account) {
        return database.query("store", 
        		new String[] { "card_pic" },
                "store_id=?",
                new String[] { String.valueOf(account) }, null, null, null, null);
    } 
    
    public static ArrayList<CategoryFilter> loadCategories(Context context) {
    	// The file name is the value from AppConfig.getStoreNameDbVersion plus .db, so a value of
    	// v7 opens v7.db; this path does not call ensureDatabaseCopied.
    	String defaultDBName = AppConfig.getStoreNameDbVersion(context)+".db";
        StoreDatabase helper = new StoreDatabase(context,defaultDBName);
        helper.open();
	    
        ArrayList<CategoryFilter> categories = null;
        
	    try {	        
	        Cursor cursor = helper.queryCategories();	        
	        categories = new ArrayList<CategoryFilter>();
	        
	        // there has data in database
	        if (cursor.moveToFirst()) {
	            do {
	            	CategoryFilter category = new CategoryFilter();
	            	category.categoryId = cursor.getInt(cursor.getColumnIndex("c_id"));
	            	category.categoryName = cursor.getString(cursor.getColumnIndex("c_name"));
	            	categories.add(category);
	            } while (cursor.moveToNext());
	        }
	    } catch (Exception e) {
	    	// Any exception, including the NullPointerException that follows a failed open, makes
	    	// the method return null, so callers must handle null as well as an empty list.
	    	Log.d("null","null");
	    	categories = null;
	    }
	    
	    return categories;
    }
    
}
