/*
 * Uses the helper as an app would: it takes the singleton for the application context, inserts two
 * categories by name, and then walks getAllWallpaperCategory printing each id and name. The cursor
 * is closed before the helper.
 */
package com.jalbenor.galaxys4wallpaper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The caller's part, with Robolectric as the Android host: run it with mvn -B -q test -Dtest=WallpaperListExample */
@RunWith(RobolectricTestRunner.class)
public class WallpaperListExample
{
	@Test
	public void run()
	{
		Context context = RuntimeEnvironment.getApplication();
		WallpaperListDatabaseHelper helper = WallpaperListDatabaseHelper.instance(context);

		for (String name : new String[] {"Nature", "City"})
		{
			// A new ContentValues per name, so only CategoryName is set on each insert.
			ContentValues values = new ContentValues();
			values.put(WallpaperListDatabaseHelper.CATEGORY_COLUMN_CATEGORYNAME, name);
			helper.insert(WallpaperListDatabaseHelper.CATEGORY_TABLE_NAME, values);
		}

		Cursor cursor = helper.getAllWallpaperCategory();
		while (cursor.moveToNext())
		{
			// Column indexes are looked up by name, so the printout does not depend on column
			// order.
			System.out.println(cursor.getInt(cursor.getColumnIndex(WallpaperListDatabaseHelper.CATEGORY_COLUMN_CATEGORYID)) + " "
					+ cursor.getString(cursor.getColumnIndex(WallpaperListDatabaseHelper.CATEGORY_COLUMN_CATEGORYNAME)));
		}
		cursor.close();
		helper.close();
	}
}
