/*
 * Holds the table and column names as string constants shared by DbHelper's CREATE TABLE
 * statements and BookmarkMng's queries, so changing a value here changes both the schema text and
 * the queries. Renaming a constant does not rename a column in an existing database file, since
 * DbHelper only creates tables and never alters them.
 */
package com.fentalix.mg.sql;

public class DbDefine {
	public class TableName {
		public static final String TblHistory = "History";
		public static final String TblBookmark = "Bookmark";
		public static final String TblConfig = "Setting";
	}
	
	public class TblHistory {
		public static final String Id = "Id";
		public static final String MangaTitle = "MangaTitle";
		public static final String MangaLink = "MangaLink";
		public static final String ChapterIdx = "ChapterIdx";
		public static final String PageIdx = "PageIdx";
		public static final String SiteId = "SiteId";
		public static final String HistoryDate = "HistoryDate";
		public static final String ChapterLink = "ChapterLink";
	}
	
	public class TblBookmark {
		public static final String Id = "Id";
		public static final String MangaTitle = "MangaTitle";
		public static final String MangaLink = "MangaLink";
		public static final String ChapterIdx = "ChapterIdx";
		public static final String ChapterLink = "ChapterLink";
		public static final String PageIdx = "PageIdx";
		public static final String SiteId = "SiteId";
		public static final String TotalChapter = "TotalChapter";
		public static final String CompletedStatus = "CompletedStatus";
		/**
		 * The Java name Updated maps to the FlagUpdated column.
		 */
		public static final String Updated = "FlagUpdated";
	}

	public class TblConfig {
		public static final String Id = "Id";
		public static final String Value = "Value";
	}
	
	/**
	 * Stored as text in the Bookmark FlagUpdated column.
	 */
	public class FlagDb {
		public static final String YES = "1";
		public static final String NO = "0";
	}
}
