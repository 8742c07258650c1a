/*
 * Stores app settings as text values in the Setting table, one row per integer key given by the
 * KEY_ constants, reached through one lazily created instance. The typed getters and savers wrap
 * two private helpers. getConfigValue reads a row and creates it with the default when it is
 * missing, while saveConfigValue only updates an existing row. Booleans are kept as "1" or "0".
 * Each helper opens and closes its own DbHelper on the application context, and a failed read
 * returns the default.
 */
package com.fentalix.mg.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norravia.app.mg.MyApplication;
import com.fentalix.mg.common.SysUtil;

public class SettingMng 
{
	public static final int KEY_AD_ENABLE = 1;
	public static final int KEY_AD_ID = 2;
	public static final int KEY_FORCE_BIG_AD = 10;
	public static final int KEY_AD_ENTRY = 11;
	public static final int KEY_AD_EXIT = 12;
	public static final int KEY_AD_BANNER = 13;
	public static final int KEY_SITE_FILTER = 14;
	
    // Singleton
    public static SettingMng _instance;
    private SettingMng() { }
    
    public static SettingMng getInstance()
    {
        if (_instance == null)
        	_instance = new SettingMng();
        
        return _instance;
    }
	
	public String getAdEntry()
	{		
		return getConfigValue(KEY_AD_ENTRY, "");
	}
	
	public void saveAdEntry(String adEntry)
	{
		saveConfigValue(KEY_AD_ENTRY, adEntry);
	}
	
	public String getAdExit()
	{		
		return getConfigValue(KEY_AD_EXIT, "");
	}
	
	public void saveAdExit(String adExit)
	{
		saveConfigValue(KEY_AD_EXIT, adExit);
	}
	
	public String getAdBanner()
	{		
		return getConfigValue(KEY_AD_BANNER, "");
	}
	
	public void saveAdBanner(String adBanner)
	{
		saveConfigValue(KEY_AD_BANNER, adBanner);
	}
	
	public String getSiteIdFilter()
	{		
		return getConfigValue(KEY_SITE_FILTER, "");
	}
	
	public void saveSiteIdFilter(String lstSiteId)
	{
		saveConfigValue(KEY_SITE_FILTER, lstSiteId);
	}
	
	/**
	 * The default is "1", so a missing row reads as true; any stored text other than "1" reads as
	 * false.
	 */
	public boolean isForceBigAd()
	{		
		String ret = getConfigValue(KEY_FORCE_BIG_AD, "1");
		return "1".equals(ret);
	}
	
	public void saveForceBigAd(boolean adBig)
	{
		saveConfigValue(KEY_FORCE_BIG_AD, adBig ? "1" : "0");
	}
	
	/**
	 * Unlike isForceBigAd, the default here is "0", so ads count as disabled until "1" is saved.
	 */
	public boolean isAdEnable()
	{		
		String ret = getConfigValue(KEY_AD_ENABLE, "0");
		return "1".equals(ret);
	}
	
	public String getAdId()
	{		
		return getConfigValue(KEY_AD_ID, "");
	}
	
	public void saveAdEnable(boolean adEnable)
	{
		saveConfigValue(KEY_AD_ENABLE, adEnable ? "1" : "0");
	}
	
	public void saveAdId(String sAdId)
	{
		saveConfigValue(KEY_AD_ID, sAdId);
	}
	
	/**
	 * An update with no matching Id changes nothing, so a key's row must already exist before a
	 * save takes effect; reading the key once through getConfigValue inserts that row.
	 */
	private void saveConfigValue(int id, String sValue)
	{
		DbHelper dbHelper = null;
		try
		{
			dbHelper = new DbHelper(MyApplication.getContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
	
			ContentValues values = new ContentValues();
			values.put("Value", sValue);
			db.update("Setting",
					values,
					"Id=?",
					new String[]{id + ""});
			
			SysUtil.log(" --------- Save config " + id + ":" + sValue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{		     
			if (dbHelper != null)
				dbHelper.close();
		}
	}
	
	// Reads a setting; inserts the default value if the row does not exist yet
	private String getConfigValue(int id, String defautValue)
	{		
		DbHelper dbHelper = null;
		boolean isExisted = false;
		String ret = defautValue;
		
		String sSql = "SELECT Value FROM Setting WHERE Id = " + id;
		try
		{
			dbHelper = new DbHelper(MyApplication.getContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
	
	
			Cursor cursor = db.rawQuery(sSql, null);
			if (cursor.moveToNext())
			{
				isExisted = true;
				ret = cursor.getString(0);
				SysUtil.log(" --------- Read config " + id + ":" + ret);
			}
			cursor.close();
			
			// Writing the default on a miss creates the row that later saveConfigValue updates
			// rely on.
			if (!isExisted)
			{			
				ContentValues values = new ContentValues();
				values.put("Id", id);
				values.put("Value", ret);
				db.insertOrThrow("Setting", null, values);	
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure, even one after a value was read, makes the method return the default.
			ret = defautValue;
		}
		finally
		{		     
			if (dbHelper != null)
				dbHelper.close();
		}
		
		return ret;
	}
}
