/*
 * Stores bookmarks in the Bookmark table and mirrors them in an in-memory list that the read
 * methods use. The list is loaded from the database, newest id first, only when it is empty.
 * Insert, update and remove then change both the row and the matching cached entry, so the two
 * stay in step without a reload. Each database method opens its own DbHelper on a writable
 * database, closes it in a finally block and swallows any exception. One shared instance comes
 * from getInstance, and sortBookmark reorders the cached list in place.
 */
package com.fentalix.mg.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fentalix.mg.bean.Bookmark;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.scrawler.entities.Chapter;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.sql.DbDefine.TableName;
import com.fentalix.mg.sql.DbDefine.TblBookmark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookmarkMng {
	// ------	sort type
	public static final int SORT_BY_DATE = 0;
	/**
	 * The values accepted by sortBookmark; any other value leaves the order unchanged.
	 */
	public static final int SORT_BY_ALPHABETIC = 1;
	public static final int SORT_BY_SITE = 2;

	/**
	 * Set on the first getInstance call and returned by every later one.
	 */
	public static BookmarkMng _instance;

	/**
	 * Cache of all rows; an empty list counts as not loaded, so with no bookmarks saved, every
	 * read queries the database again.
	 */
	private List<Bookmark> listBookmark = new ArrayList<Bookmark>();	// in memory to optimize

	private BookmarkMng() {

	}
	
	/*
	 * get instance of BookmarkMng.
	 */
	public static BookmarkMng getInstance() {
		if (_instance == null) {
			_instance = new BookmarkMng();
		}
		return _instance;
	}

	/**
	 * Add Bookmark
	 */
	public void addBookmark(Context activity, Manga mg) {
		Bookmark bm = new Bookmark();
		bm.setMangaTitle(mg.getTitle());
		bm.setMangaLink(mg.getLink());
		bm.setTotalChapter(mg.getTotalChapter());
		// A new bookmark starts at page 0 of the first chapter and is flagged as not updated.
		bm.setPageIdx(0);
		bm.setSiteId(mg.getSiteId());
		bm.setUpdated(DbDefine.FlagDb.NO);
		bm.setCompletedStatus(mg.getCompletedStatus());

		Chapter chap = mg.getChapter(0);
		// A manga with no first chapter stores an empty chapter link; the chapter index is 0
		// either way.
		bm.setChapterLink(chap == null ? "" : chap.getLink());
		bm.setChapterIdx(0);
		insertBookmark(activity, bm);
	}
	
	/**
	 * Insert Bookmark
	 */
	public void insertBookmark(Context activity, Bookmark bookmark) {
		try {
			DbHelper dbHelper = new DbHelper(activity);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(TblBookmark.MangaLink, bookmark.getMangaLink());
			values.put(TblBookmark.MangaTitle, bookmark.getMangaTitle());
			values.put(TblBookmark.TotalChapter, bookmark.getTotalChapter());
			values.put(TblBookmark.ChapterIdx, bookmark.getChapterIdx());
			values.put(TblBookmark.ChapterLink, bookmark.getChapterLink());
			values.put(TblBookmark.PageIdx, bookmark.getPageIdx());
			values.put(TblBookmark.SiteId, bookmark.getSiteId());
			values.put(TblBookmark.Updated, bookmark.getUpdated());
			values.put(TblBookmark.CompletedStatus, bookmark.getCompletedStatus());

			try {
				// insertOrThrow raises failures such as a NOT NULL violation as exceptions, so the
				// cache is touched only once a row id exists.
				long id = db.insertOrThrow(TableName.TblBookmark, null, values);
				// The long row id is narrowed to int to fit the Bookmark id.
				bookmark.setId((int) id);
				SysUtil.log("----------------- ID of new insert:" + id);
				// Added at the front so the cache keeps the newest-first order that
				// queryAllBookmark loads.
				listBookmark.add(0, bookmark);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				dbHelper.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Is Bookmark ?
	 */
	public boolean isBookmark(Context activity, String mangaLink) {
		boolean ret = false;
		// Loads the cache only when it is empty; a null link still triggers the load but returns
		// false.
		if (listBookmark == null || listBookmark.size() == 0) {
			queryAllBookmark(activity);
		}
		if (mangaLink != null && listBookmark != null) {
			for (Bookmark bm : listBookmark) {
				if (mangaLink.equals(bm.getMangaLink())) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/*
	 * Get bookmark
	 */
	public Bookmark getBookmark(Context activity, String mangaLink) {
		if (listBookmark == null || listBookmark.size() == 0) {
			queryAllBookmark(activity);
		}
		for (Bookmark bm : listBookmark) {
			// Exact, case-sensitive match on the manga link; the first hit wins, and null means no
			// bookmark.
			if (bm.getMangaLink().equals(mangaLink)) {
				return bm;
			}
		}
		return null;
	}

	/**
	 * Remove Bookmark
	 */
	public void removeBookmark(Context activity, String mgLink) {
		int bmId = -1;
		boolean found = false;
		// Looks up the id in the cache only, without loading it, so a link is removed only if the
		// cache already holds it.
		for (Bookmark bm : listBookmark) {
			if (bm.getMangaLink().equals(mgLink)) {
				bmId = bm.getId();
				found = true;
				break;
			}
		}
		SysUtil.log("----- Remove bm:" + mgLink + "    bmId:" + bmId);
		if (found) {
			removeBookmark(activity, bmId);
		}
	}

	/**
	 * Remove Bookmark
	 */
	public void removeBookmark(Context activity, int bmId) {
		try {
			DbHelper dbHelper = new DbHelper(activity);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String whereClause = TblBookmark.Id + "=?";
			String[] args = new String[] { String.valueOf(bmId) };
			try {
				// Deletes by primary key; the cached entry is dropped only after delete returns,
				// and the break right after remove stops iterating over a list that has just
				// changed.
				db.delete(TableName.TblBookmark, whereClause, args);
				for (Bookmark bm : listBookmark) {
					if (bm.getId() == bmId) {
						listBookmark.remove(bm);
						break;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				dbHelper.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Update Bookmark
	 */
	public void updateBookmark(Context activity, int bmId, int pageIdx, int chapterIdx,
		String chapterLink, int totalChap, int completedStatus, String flagUpdated) {
		try {
			DbHelper dbHelper = new DbHelper(activity);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			try {
				// Title, manga link and site are left unchanged; only reading progress and chapter
				// data are written.
				ContentValues cv = new ContentValues();
				cv.put(TblBookmark.ChapterIdx, chapterIdx);
				cv.put(TblBookmark.PageIdx, pageIdx);
				cv.put(TblBookmark.CompletedStatus, completedStatus);
				cv.put(TblBookmark.Updated, flagUpdated);
				cv.put(TblBookmark.TotalChapter, totalChap);
				cv.put(TblBookmark.ChapterLink, chapterLink);

				String whereClause = TblBookmark.Id + "=?";
				String[] args = new String[] { String.valueOf(bmId) };
				SysUtil.log("------------- update chap idx,page idx:" + chapterIdx + "," + pageIdx);
				SysUtil.log("------------- update bm id:" + bmId);
				SysUtil.log("------------- update chapter link:" + chapterLink);
				// The cached Bookmark takes the same values, as the cache is not reloaded while
				// it holds any.
				db.update(TableName.TblBookmark, cv, whereClause, args);
				for (Bookmark bm : listBookmark) {
					if (bm.getId() == bmId) {
						bm.setChapterIdx(chapterIdx);
						bm.setPageIdx(pageIdx);
						bm.setCompletedStatus(completedStatus);
						bm.setUpdated(flagUpdated);
						bm.setTotalChapter(totalChap);
						bm.setChapterLink(chapterLink);
					}
				}
				SysUtil.log("---------- Update success for bm id:" + bmId);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				dbHelper.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sort bookmark
	 */
	public void sortBookmark(Context activity, int sortBy) {
		if (listBookmark == null || listBookmark.size() == 0) {
			queryAllBookmark(activity);
		}

		// Still empty after loading means there are no bookmarks, so there is nothing to sort.
		if (listBookmark.size() == 0) {
			return;
		}

		// Sorts the shared cached list in place, so the order persists for later getListBookmark
		// calls until the cache changes or is reloaded.
		switch (sortBy) {
		case SORT_BY_ALPHABETIC :
			Collections.sort(listBookmark, new BookmarkSortByAphabetic());
			break;
		case SORT_BY_DATE :
			Collections.sort(listBookmark, new BookmarkSortByDate());
			break;
		case SORT_BY_SITE :
			Collections.sort(listBookmark, new BookmarkSortBySite());
			break;
		}
	}
	
	/*
	 * Get all bookmark
	 */
	public List<Bookmark> getListBookmark(Context activity) {
		if (listBookmark == null || listBookmark.size() == 0) {
			queryAllBookmark(activity);
		}
		// Returns the cached list itself, so the caller sees later inserts, removals and sorts.
		return listBookmark;
	}

	/**
	 * Query All Bookmark.
	 */
	private void queryAllBookmark(Context activity) {
		try {
			DbHelper dbHelper = new DbHelper(activity);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			String[] columns = {TblBookmark.Id, TblBookmark.MangaTitle,
					TblBookmark.MangaLink, TblBookmark.ChapterIdx,
					TblBookmark.PageIdx, TblBookmark.TotalChapter,
					TblBookmark.SiteId, TblBookmark.CompletedStatus,
					TblBookmark.Updated, TblBookmark.ChapterLink};
			// Newest ids first, the same order BookmarkSortByDate gives.
			String orderBy = TblBookmark.Id + " DESC";

			Cursor cursor = db.query(DbDefine.TableName.TblBookmark, columns, null, null,
					null, null, orderBy);
			try {
				// A fresh list replaces the cache before the rows are read, so a failure part-way
				// through leaves only the rows read so far.
				listBookmark = new ArrayList<Bookmark>();
				while (cursor.moveToNext()) {
					Bookmark bm = new Bookmark();
					// The column indexes follow the order of the columns array above.
					bm.setId(cursor.getInt(0));
					bm.setMangaTitle(cursor.getString(1));
					bm.setMangaLink(cursor.getString(2));
					bm.setChapterIdx(cursor.getInt(3));
					bm.setPageIdx(cursor.getInt(4));
					bm.setTotalChapter(cursor.getInt(5));
					bm.setSiteId(cursor.getInt(6));
					bm.setCompletedStatus(cursor.getInt(7));
					bm.setUpdated(cursor.getString(8));
					bm.setChapterLink(cursor.getString(9));
					SysUtil.log(String.format("------- Bm:%s - link: %s - idx: %d", 
							bm.getMangaTitle(), bm.getChapterLink(), bm.getChapterIdx()));
					listBookmark.add(bm);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				cursor.close();
				dbHelper.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Compare class BookmarkSortByDate
	 * 
	 */
	class BookmarkSortByDate implements Comparator<Bookmark> {
		@Override
		public int compare(Bookmark o1, Bookmark o2) {
			// Higher id first, so insertion order serves as date order; for ids 3 and 7, compare
			// gives 7 - 3 = 4, which puts 7 first.
			return o2.getId() - o1.getId();
		}
	}

	/**
	 * Compare class BookmarkSortBySite
	 * 
	 */
	class BookmarkSortBySite implements Comparator<Bookmark> {
		@Override
		public int compare(Bookmark o1, Bookmark o2) {
			// Ascending site id; Collections.sort is stable, so bookmarks from the same site keep
			// their previous relative order.
			return o1.getSiteId() - o2.getSiteId();
		}	
	}

	/**
	 * Compare class BookmarkSortByAphabetic
	 * 
	 */
	class BookmarkSortByAphabetic implements Comparator<Bookmark> {
		@Override
		public int compare(Bookmark o1, Bookmark o2) {
			// Case-sensitive title order, so titles starting with an uppercase letter come before
			// those starting with a lowercase one.
			return o1.getMangaTitle().compareTo(o2.getMangaTitle());
		}
	}
}
