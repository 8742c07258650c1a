/*
 * Keeps an in-memory list of reading-history entries, newest first, in step with the History table
 * of the app's SQLite database, shared through one lazily created instance. Inserts add the row
 * and put the saved entry at the front of the list, and a full clear empties both the table and
 * the list. queryAllHistory first trims the table to the 50 newest rows, then rebuilds the list
 * from it in descending Id order. Each method opens its own DbHelper and closes it in finally.
 * Database errors are printed and swallowed, so the list is left unchanged when an insert fails.
 */
package com.fentalix.mg.sql;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fentalix.mg.bean.History;

import java.util.ArrayList;
import java.util.List;

public class HistoryMng 
{
    public List<History> listHistory = new ArrayList<History>();
    
    // Singleton
    public static HistoryMng _instance;
    private HistoryMng() { }
    
    public static HistoryMng getInstance()
    {
        if (_instance == null)
            _instance = new HistoryMng();
        
        return _instance;
    }
	
	public void insertHistory(Activity activity, History hist)
	{
		long iRet = -1;
		DbHelper dbHelper = new DbHelper(activity);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("MangaLink", hist.getMangaLink());
		values.put("MangaTitle", hist.getMangaTitle());
		values.put("HistoryDate", hist.getHistoryDate());
		values.put("ChapterIdx", hist.getChapterIdx());
		values.put("ChapterLink", hist.getChapterLink());
		values.put("PageIdx", hist.getPageIdx());
		values.put("SiteId", hist.getSiteId());

		try
		{
			// insertOrThrow returns the new row id, which becomes the entry's Id; the list is only
			// touched when the insert succeeds, and index 0 keeps it in the same newest-first
			// order the query uses.
			iRet = db.insertOrThrow("History", null, values);
			hist.setId((int)iRet);
			listHistory.add(0, hist);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			dbHelper.close();
		}
	}
	
	public void clearHistory(Activity activity)
	{
		DbHelper dbHelper = new DbHelper(activity);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try
		{
			db.delete("History", null, null);
			listHistory.clear();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			dbHelper.close();
		}
	}
	
	
	// Keeps only the 50 most recent history rows
	private void deleteOldHistory(Activity activity)
	{
		
		// With 60 rows of Ids 1 to 60 the subquery picks Ids 60 down to 11, MIN gives 11 and Ids 1
		// to 10 are deleted; with 50 or fewer rows MIN is the lowest Id, so nothing is deleted.
		String sSQl = "DELETE FROM History WHERE Id < (SELECT MIN(Id) "
						+ " FROM (SELECT Id "
						+ " FROM History"
						+ " ORDER BY Id DESC"
						+ " LIMIT 50));";
		
		DbHelper dbHelper = new DbHelper(activity);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try
		{
			db.execSQL(sSQl);
			// The list is cleared because it may no longer match the table; queryAllHistory
			// refills it right after this call.
			listHistory.clear();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			dbHelper.close();
		}
		
	}
	
	public void queryAllHistory(Activity activity)
	{
		deleteOldHistory(activity);
		
		DbHelper dbHelper = new DbHelper(activity);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		Cursor cursor;
		// The cursor reads below use positions 0 to 7, so this column order must stay in step with
		// them.
		String[] columns = new String[] {"Id",
					"MangaTitle",
					"MangaLink",
					"ChapterIdx",
					"PageIdx",
					"SiteId",
					"HistoryDate",
					"ChapterLink"};
		try
		{
			listHistory.clear();
		
			String orderby = "Id DESC";
			cursor = db.query("History", columns, null, null, null, null, orderby);
					
			while (cursor.moveToNext())
			{
				History hist = new History();
				hist.setId(cursor.getInt(0));
				hist.setMangaTitle(cursor.getString(1));
				hist.setMangaLink(cursor.getString(2));
				hist.setChapterIdx(cursor.getInt(3));
				hist.setPageIdx(cursor.getInt(4));
				hist.setSiteId(cursor.getInt(5));
				hist.setHistoryDate(cursor.getString(6));
				hist.setChapterLink(cursor.getString(7));
						
				listHistory.add(hist);
			}
			
			cursor.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			dbHelper.close();
		}
		
	}
}
