/*
 * Opens the app's SQLite file through SQLiteOpenHelper, which calls onCreate on a database that
 * has no tables yet and onUpgrade when the stored schema version is lower than DB_VERSION.
 * onCreate builds the History, Bookmark and Setting tables from the DbDefine names, and onUpgrade
 * adds the Setting table when moving to version 2.
 */
package com.fentalix.mg.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fentalix.mg.common.SysUtil;

public class DbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "emanga.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	private static final int DB_VERSION = 2;

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The names are joined with extra spaces, which SQLite ignores; ChapterLink is the only
		// nullable column in this table.
		String sql = "CREATE  TABLE  "
				+ DbDefine.TableName.TblHistory
				+ "  ("
				+ DbDefine.TblHistory.Id
				+ "  INTEGER  PRIMARY"
				+ "  KEY  AUTOINCREMENT, "
				+ " "
				+ DbDefine.TblHistory.MangaTitle
				+ " TEXT NOT NULL, "
				+ DbDefine.TblHistory.MangaLink
				+ " TEXT NOT NULL, "
				+ DbDefine.TblHistory.ChapterIdx
				+ " INTEGER NOT NULL, "
				+ DbDefine.TblHistory.ChapterLink
				+ " TEXT, "
				+ DbDefine.TblHistory.PageIdx
				+ " INTEGER NOT NULL, "
				+ DbDefine.TblHistory.SiteId
				+ " INTEGER NOT NULL, "
				+ DbDefine.TblHistory.HistoryDate + " TEXT NOT NULL);";
		db.execSQL(sql);

		sql = "CREATE  TABLE  "
				+ DbDefine.TableName.TblBookmark
				+ "  ("
				+ DbDefine.TblBookmark.Id
				+ "  INTEGER  PRIMARY"
				+ "  KEY  AUTOINCREMENT, "
				+ " "
				+ DbDefine.TblBookmark.MangaTitle
				+ " TEXT NOT NULL, "
				+ DbDefine.TblBookmark.MangaLink
				+ " TEXT NOT NULL, "
				+ DbDefine.TblBookmark.ChapterIdx
				+ " INTEGER NOT NULL, "
				+ DbDefine.TblBookmark.ChapterLink
				+ " TEXT, "
				+ DbDefine.TblBookmark.PageIdx
				+ " INTEGER NOT NULL, "
				+ DbDefine.TblBookmark.SiteId
				+ " INTEGER NOT NULL, "
				+ DbDefine.TblBookmark.TotalChapter
				+ " INTEGER NOT NULL, "
				+ DbDefine.TblBookmark.CompletedStatus
				+ " INTEGER NOT NULL, " + DbDefine.TblBookmark.Updated
				+ " TEXT NOT NULL);";

		db.execSQL(sql);

		// Setting's Id is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, so rows can be
		// written with ids the caller chooses.
		sql = "CREATE  TABLE  "
				+ DbDefine.TableName.TblConfig
				+ "  (" + DbDefine.TblConfig.Id + "  INTEGER"
				+ "  PRIMARY  KEY,  "+ DbDefine.TblConfig.Value + " TEXT NOT NULL); ";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		SysUtil.log("---------- On upgrade db to version: " 
				+ newVersion + " from: " + oldVersion);
		// Upgrading to version 2 only creates the Setting table; the History and Bookmark tables
		// and their rows stay untouched, and any other target version does nothing.
		if (newVersion == 2) {
			String sql = "CREATE  TABLE  "
					+ DbDefine.TableName.TblConfig
					+ "  (" + DbDefine.TblConfig.Id + "  INTEGER"
					+ "  PRIMARY  KEY,  "+ DbDefine.TblConfig.Value + " TEXT NOT NULL); ";
			db.execSQL(sql);
		}
	}
}
