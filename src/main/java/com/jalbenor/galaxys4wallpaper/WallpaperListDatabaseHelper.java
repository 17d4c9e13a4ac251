/*
 * Keeps one SQLite database that ships as an app asset and is copied into the app's database
 * directory. The single instance opens the file through an SQLiteOpenHelper, which may flag an
 * upgrade. It then copies the asset again if the file cannot be opened or the Category query
 * fails, reopens it read-write and writes the version number into it. After that, every query and
 * change goes through the shared database field, and close() releases it through the open helper.
 */
package com.jalbenor.galaxys4wallpaper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WallpaperListDatabaseHelper
{
	private static final int DATABASE_VERSION = 12;
	private static final String DATABASE_NAME = "wallpaper.db";

	public static final String CATEGORY_TABLE_NAME = "Category";
	public static final String CATEGORY_COLUMN_CATEGORYID = "_id";
	public static final String CATEGORY_COLUMN_CATEGORYNAME = "CategoryName";
	public static final String CATEGORY_COLUMN_PICTURE = "Picture";
	public static final String CATEGORY_COLUMN_IMAGE_COUNT = "ImageCount";
	public static final String CATEGORY_COLUMN_DESCRIPTION = "Description";
	
	private static WallpaperListDatabaseHelper wallpaperListDatabaseHelper = null;

	/**
	 * Lazily creates the shared helper, so the context passed on the first call is the one kept
	 * for every later call.
	 */
	public static WallpaperListDatabaseHelper instance(Context context)
	{
		if (wallpaperListDatabaseHelper == null)
		{
			wallpaperListDatabaseHelper = new WallpaperListDatabaseHelper(context);
		}
		return wallpaperListDatabaseHelper;
	}
	
	private Context context = null;
	private WallpaperOpenHelper wallpaperOpenHelper = null;
	private SQLiteDatabase database;
	/**
	 * Set by onUpgrade while the open helper's constructor runs, which happens before the check
	 * that reads it in this constructor.
	 */
	private boolean updateDatabase = false;
	private WallpaperListDatabaseHelper(Context context)
	{
		this.context = context;

		wallpaperOpenHelper = new WallpaperOpenHelper(this.context);
		try {
			if(updateDatabase)
			{
				// Closing the helper also closes the database field opened by getReadableDatabase,
				// so the file can be deleted and copied fresh from the asset.
				wallpaperOpenHelper.close();
				deleteDatabaseFile();
				updateDatabase = false;
			}
			createDataBase();
			openDataBase();
			// Writing the current version means the next open sees 12 equal to DATABASE_VERSION,
			// so onUpgrade is not called and the file is not replaced again.
			database.setVersion(DATABASE_VERSION);
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Used only to detect a version change; the schema and data come from the copied asset, so
	 * onCreate does nothing.
	 */
	private class WallpaperOpenHelper extends SQLiteOpenHelper
	{
		public WallpaperOpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			
			database = getReadableDatabase();
		}

		@Override
		public void onCreate(SQLiteDatabase database)
		{
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
		{
			if(newVersion > oldVersion)
				updateDatabase = true;
		}
		
		@Override
		public synchronized void close()
		{
			// Closes the outer class's database field, which openDataBase may have replaced with
			// its read-write handle, before the helper closes its own.
			if (database != null)
				database.close();
			super.close();
		}
	}
	
	private void createDataBase() throws IOException{
		
 		boolean dbExist = checkDataBase();
		
		if(!dbExist)
		{
 			try {
 				copyDataBase();
 			} catch (IOException e) {
 				throw new Error("Error copying database");
 			}
 		}

		// A file that opens but fails the Category query is overwritten from the asset. A database
		// field that is already closed also lands here, through IllegalStateException.
		if(!checkDataBaseContent())
		{
			database.close();
			copyDataBase();
		}
 	}
   
	public void copyDataBase() throws IOException{
    	
    	//Open your local db as the input stream
    	InputStream myInput = context.getAssets().open(DATABASE_NAME);

    	// Path to the target db file
    	String outFileName = context.getDatabasePath(DATABASE_NAME).getPath();

    	//Open the target db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);

    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	// read returns -1 at end of stream, so the loop copies 1024-byte chunks until then and
    	// overwrites any existing file at the target path.
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}

    	//Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();

    }
	
	// The content is considered valid if the category query can be run
	private boolean checkDataBaseContent()
	{
 		boolean db_content_ok = true;
		Cursor cursor = null;
		try
		{
			cursor = getAllWallpaperCategory();
		}
		catch(SQLiteException e)
		{
			db_content_ok = false;
		}
		catch(IllegalStateException e)
		{
			db_content_ok = false;
		}
		if(cursor != null)
			cursor.close();
 		return db_content_ok;
	}
 	private boolean checkDataBase()
 	{
 		SQLiteDatabase checkDB = null;
 
 		try{			
			// A missing or unreadable file throws SQLiteException, which is swallowed so that the
			// method returns false.
			checkDB = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		}catch(SQLiteException e){
		}
 
 		if(checkDB != null){
			checkDB.close();
		}
 
 		return checkDB != null;
	}

 	private void openDataBase() throws SQLException{    	
 		//Open the database
 		String myPath = context.getDatabasePath(DATABASE_NAME).getPath();
 		database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
 
 	}
 	
 	private void deleteDatabaseFile() throws IOException
 	{
		String outFileName = context.getDatabasePath(DATABASE_NAME).getPath();
		File db_file = new File(outFileName);
		// A file that does not exist counts as already deleted; only a failed delete raises
		// IOException.
		if(db_file.exists())
		{
			if(!db_file.delete())
					throw new IOException("File cannot be deleted");
		}
 	}
   
 	public Cursor select(String query) throws SQLException
 	{	
 		// No bind arguments are passed, so any values must already be inside the query text; the
 		// caller must close the returned cursor.
 		return database.rawQuery(query, null);
 	}
 	
 	public void insert(String tableName, ContentValues queryValues) throws SQLException
 	{
 		database.insert(tableName, null, queryValues);
 	}
 	
 	public void delete(String tableName, String whereClause) throws SQLException
 	{
 		database.delete(tableName, whereClause, null);
 	}
 	
 	public void update(String tableName, ContentValues queryValues, String whereClause) 
 	{
 		database.update(tableName, queryValues, whereClause, null);
 	
 	}
 	
	public void sqlCommand(String command) 
 	{
 		database.execSQL(command);
 	}
	
	public Cursor getAllWallpaperCategory() {
		return database.rawQuery("SELECT " + CATEGORY_COLUMN_CATEGORYID + ", " + CATEGORY_COLUMN_CATEGORYNAME + ", " + CATEGORY_COLUMN_PICTURE + ", " + CATEGORY_COLUMN_IMAGE_COUNT + ", " + CATEGORY_COLUMN_DESCRIPTION + " FROM " + CATEGORY_TABLE_NAME, null);
	}
	
	public Cursor getAllWallpaperCategory_EN() {
		// Reads the CategoryName_EN column but aliases it as CategoryName, so callers can read
		// either query's cursor by the same column name.
		return database.rawQuery("SELECT " + CATEGORY_COLUMN_CATEGORYID + ", " + CATEGORY_COLUMN_CATEGORYNAME + "_EN AS " + CATEGORY_COLUMN_CATEGORYNAME + ", " + CATEGORY_COLUMN_PICTURE + ", " + CATEGORY_COLUMN_IMAGE_COUNT + ", " + CATEGORY_COLUMN_DESCRIPTION + " FROM " + CATEGORY_TABLE_NAME, null);
	}
	
 	public synchronized void close()
 	{
 		wallpaperOpenHelper.close();
 	}
}
