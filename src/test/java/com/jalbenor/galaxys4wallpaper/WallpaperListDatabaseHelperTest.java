package com.jalbenor.galaxys4wallpaper;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WallpaperListDatabaseHelperTest
{
	private WallpaperListDatabaseHelper helper;

	/** A new launch of the process: the singleton forgets its instance. */
	private static WallpaperListDatabaseHelper launch() throws Exception
	{
		// The name must match the helper's static field exactly, or getDeclaredField throws
		// NoSuchFieldException and every test fails in setUp.
		Field field = WallpaperListDatabaseHelper.class.getDeclaredField("wallpaperListDatabaseHelper");
		field.setAccessible(true);
		// The null target only works because the field is static.
		field.set(null, null);
		return WallpaperListDatabaseHelper.instance(RuntimeEnvironment.getApplication());
	}

	private static void addTwoCategories(WallpaperListDatabaseHelper helper)
	{
		// One multi-row INSERT adds two rows, each with a German and an English name, so the tests
		// can count 2 and read both languages.
		helper.sqlCommand("INSERT INTO Category (CategoryName, CategoryName_EN) VALUES ('Natur', 'Nature'), ('Stadt', 'City')");
	}

	private static int count(WallpaperListDatabaseHelper helper, String query)
	{
		Cursor cursor = helper.select(query);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/** Changes the database file at the helper's path before the next launch. */
	private static void writeDatabaseFile(int version, String... commands)
	{
		// Opens the file directly, bypassing the helper, so callers close the helper first.
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("wallpaper.db"), null);
		for (String command : commands)
			database.execSQL(command);
		database.setVersion(version);
		database.close();
	}

	@Before
	public void setUp() throws Exception
	{
		helper = launch();
	}

	@Test
	public void firstLaunchCopiesTheBundledDatabase()
	{
		Cursor cursor = helper.getAllWallpaperCategory();
		assertArrayEquals(new String[] {WallpaperListDatabaseHelper.CATEGORY_COLUMN_CATEGORYID,
				WallpaperListDatabaseHelper.CATEGORY_COLUMN_CATEGORYNAME, WallpaperListDatabaseHelper.CATEGORY_COLUMN_PICTURE,
				WallpaperListDatabaseHelper.CATEGORY_COLUMN_IMAGE_COUNT, WallpaperListDatabaseHelper.CATEGORY_COLUMN_DESCRIPTION},
				cursor.getColumnNames());
		cursor.close();
		// 12 is the version the freshly copied database is expected to carry.
		assertEquals(12, count(helper, "PRAGMA user_version"));
	}

	@Test
	public void laterLaunchOfTheSameVersionKeepsTheRows() throws Exception
	{
		addTwoCategories(helper);
		helper.close();
		// Same version on relaunch: both inserted rows survive.
		assertEquals(2, count(launch(), "SELECT COUNT(*) FROM Category"));
	}

	@Test
	public void olderVersionIsReplacedByTheBundledDatabase() throws Exception
	{
		helper.close();
		// Version 11 with two rows; finding 0 rows and version 12 afterwards shows the file was
		// replaced.
		writeDatabaseFile(11, "INSERT INTO Category (CategoryName) VALUES ('Alt'), ('Älter')");
		helper = launch();
		assertEquals(0, count(helper, "SELECT COUNT(*) FROM Category"));
		assertEquals(12, count(helper, "PRAGMA user_version"));
	}

	@Test
	public void fileWithoutTheCategoryTableIsReplaced() throws Exception
	{
		helper.close();
		// Version is current but the Category table is gone; an empty Category table after launch
		// shows the file was still replaced.
		writeDatabaseFile(12, "DROP TABLE Category", "CREATE TABLE Other (x)");
		helper = launch();
		assertEquals(0, count(helper, "SELECT COUNT(*) FROM Category"));
	}

	@Test
	public void insertUpdateDeleteAndSqlCommandChangeRows()
	{
		ContentValues values = new ContentValues();
		values.put(WallpaperListDatabaseHelper.CATEGORY_COLUMN_CATEGORYNAME, "Natur");
		helper.insert(WallpaperListDatabaseHelper.CATEGORY_TABLE_NAME, values);
		values.put(WallpaperListDatabaseHelper.CATEGORY_COLUMN_CATEGORYNAME, "Stadt");
		helper.insert(WallpaperListDatabaseHelper.CATEGORY_TABLE_NAME, values);
		values.put(WallpaperListDatabaseHelper.CATEGORY_COLUMN_CATEGORYNAME, "Meer");
		// Trace: Natur and Stadt are inserted, Stadt becomes Meer, Natur is deleted, leaving one
		// row, whose ImageCount is then set to 7.
		helper.update(WallpaperListDatabaseHelper.CATEGORY_TABLE_NAME, values, "CategoryName = 'Stadt'");
		helper.delete(WallpaperListDatabaseHelper.CATEGORY_TABLE_NAME, "CategoryName = 'Natur'");
		helper.sqlCommand("UPDATE Category SET ImageCount = 7");

		Cursor cursor = helper.select("SELECT CategoryName, ImageCount FROM Category");
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("Meer", cursor.getString(0));
		assertEquals(7, cursor.getInt(1));
		cursor.close();
	}

	@Test
	public void copyDataBasePutsTheBundledFileBack() throws Exception
	{
		addTwoCategories(helper);
		// Called while the helper is open; after relaunch the two added rows are gone.
		helper.copyDataBase();
		helper.close();
		assertEquals(0, count(launch(), "SELECT COUNT(*) FROM Category"));
	}

	@Test(expected = IllegalStateException.class)
	public void closedDatabaseNoLongerAnswers()
	{
		helper.close();
		helper.select("SELECT 1");
	}

	@Test
	public void bothListsReadTheirNamesByTheSameColumn()
	{
		addTwoCategories(helper);
		// Both lists are read through CATEGORY_COLUMN_CATEGORYNAME, so the English list must
		// expose its names under that same column name.
		assertEquals("Natur Stadt", names(helper.getAllWallpaperCategory()));
		assertEquals("Nature City", names(helper.getAllWallpaperCategory_EN()));
	}

	private static String names(Cursor cursor)
	{
		StringBuilder names = new StringBuilder();
		int column = cursor.getColumnIndex(WallpaperListDatabaseHelper.CATEGORY_COLUMN_CATEGORYNAME);
		while (cursor.moveToNext())
			names.append(names.length() == 0 ? "" : " ").append(cursor.getString(column));
		cursor.close();
		return names.toString();
	}
}
