/*
 * Holds one manga's listing and detail data plus its chapter list, and navigates that list.
 * getChapter finds a chapter by list position, getChapterIdx by link, and the neighbour methods by
 * matching chapterIndex. getChapterIdx, the neighbour methods and printChapterList read the
 * listChapter field directly, so they need a list set through setListChapter. setListChapter also
 * refreshes totalChapter, which otherwise changes only through its own setter. The class is
 * Serializable, and cloneNoChapterList gives a copy without chapters.
 */
package com.fentalix.mg.scrawler.entities;

import com.fentalix.mg.common.SysUtil;

import java.io.Serializable;

public class Manga implements Serializable {
	private static final long serialVersionUID = -3181841542086705392L;
	/**
	 * Values for completedStatus; isCompleted is true only for STATUS_COMPLETED.
	 */
	public static final int STATUS_COMPLETED = 1;
	public static final int STATUS_INCOMPLETED = 2;
	public static final int STATUS_UNKNOWN = 3;

	private String title;
	private String altTitle;
	
	private String lastUpdateTime;
	private String mangaId;



	private String link; // link to Manga
	// detailed info
	private String author;
	private String timeReleased;
	private String genre;
	// status: 1=completed, 2=incompleted, 3=unknown
	private int completedStatus = STATUS_UNKNOWN; 
	private int readingDirection;
	private float rating;
	private String description;
	private String chapterInfo;
	private ListChapter listChapter;
	private int siteId;
	private int numChapter;
	private int totalChapter;
	private boolean isLicensed;
	private String urlImgCover;
	
	
	/**
	 * Sets the licensed flag to false; every other detail field keeps its default, and the chapter
	 * list stays null.
	 */
	public Manga(String title, String link, int statusCompleted) {
		this.title = title;
		this.link = link;
		this.isLicensed = false;
		this.completedStatus = statusCompleted;
	}
	
	/**
	 * Leaves all fields at their defaults, with completedStatus at STATUS_UNKNOWN from its
	 * initializer.
	 */
	public Manga() {
		
	}

	/**
	 * Iterates the field rather than getListChapter, so a null chapter list throws
	 * NullPointerException here.
	 */
	public void printChapterList() {
		SysUtil.log("-------------------- Chapter list -----------");
		for (Chapter chap:listChapter) {
			SysUtil.log("--" + chap.getChapterIndex() + ":" + chap.getChapterName());
		}
	}
	
	/**
	 * Copies listing and detail fields by reference. listChapter stays null and totalChapter stays
	 * 0. altTitle, lastUpdateTime and the licensed flag are not copied, so they keep their
	 * defaults, with licensed false.
	 */
	public Manga cloneNoChapterList() {
		Manga mg = new Manga();
		mg.setAuthor(this.author);
		mg.setChapterInfo(this.chapterInfo);
		mg.setCompletedStatus(this.completedStatus);
		mg.setDescription(description);
		mg.setGenre(this.genre);
		mg.setLink(this.link);
		mg.setMangaId(this.mangaId);
		mg.setNumChapter(this.numChapter);
		mg.setRating(this.rating);
		mg.setReadingDirection(this.readingDirection);
		mg.setSiteId(this.siteId);
		mg.setTimeReleased(this.timeReleased);
		mg.setTitle(this.title);
		mg.setUrlImgCover(urlImgCover);

		return mg;
	}
	
	/**
	 * Looks up by list position, not by chapterIndex; a null list or a position outside 0 to
	 * size-1 gives null.
	 */
	public Chapter getChapter(int chapterIdx) {
		if (listChapter == null) {
			return null;
		}
		if (chapterIdx < 0 || chapterIdx >= listChapter.size()) {
			return null;
		}
		return listChapter.get(chapterIdx);
	}

	/**
	 * Returns the matched chapter's chapterIndex rather than its position, or -1 when no link
	 * matches; each chapter's link is dereferenced, so it must be non-null.
	 */
	public int getChapterIdx(String chapterLink) {
		Chapter tmpChap;
		for (int i = 0; i < listChapter.size(); i++) {
			tmpChap = listChapter.get(i);
			if (tmpChap.getLink().equals(chapterLink)) {
				return tmpChap.getChapterIndex();
			}
		}

		return -1;
	}

	/**
	 * Treats the list as newest first. After finding the chapter with the same chapterIndex at
	 * position i, it returns the one at i-1. For [ch10, ch9, ch8] and current ch9 it returns ch10.
	 * A match at position 0, or no match, gives null.
	 */
	public Chapter getNextChapter(Chapter curChapter) {
		Chapter tmpChap;
		int tmpIdx = -1;
		for (int i = 0; i < listChapter.size(); i++) {
			tmpChap = listChapter.get(i);
			if (tmpChap.getChapterIndex() == curChapter.getChapterIndex()) {
				tmpIdx = i - 1;
				break;
			}
		}

		return tmpIdx >= 0 ? listChapter.get(tmpIdx) : null;
	}

	/**
	 * Mirror of getNextChapter that returns the chapter at position i+1, so ch9 in [ch10, ch9,
	 * ch8] gives ch8; a match at the last position, or no match, gives null.
	 */
	public Chapter getPrevChapter(Chapter curChapter) {
		Chapter tmpChap;
		int tmpIdx = -1;
		for (int i = 0; i < listChapter.size(); i++) {
			tmpChap = listChapter.get(i);
			if (tmpChap.getChapterIndex() == curChapter.getChapterIndex()) {
				tmpIdx = i + 1;
				if (tmpIdx >= listChapter.size()) {
					tmpIdx = -1;
				}
				break;
			}
		}

		return tmpIdx >= 0 ? listChapter.get(tmpIdx) : null;
	}
	
	public String getAltTitle() {
		return altTitle;
	}

	public void setAltTitle(String altTitle) {
		this.altTitle = altTitle;
	}
	
	/**
	 * Drops the chapters but leaves totalChapter at its last value.
	 */
	public void removeListChapter() {
		this.listChapter = null;
	}
	
	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public String getMangaId() {
		return mangaId;
	}

	public void setMangaId(String mangaId) {
		this.mangaId = mangaId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getTimeReleased() {
		return timeReleased;
	}

	public void setTimeReleased(String timeReleased) {
		this.timeReleased = timeReleased;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public int getCompletedStatus() {
		return completedStatus;
	}

	public void setCompletedStatus(int completedStatus) {
		this.completedStatus = completedStatus;
	}

	public int getReadingDirection() {
		return readingDirection;
	}

	public void setReadingDirection(int readingDirection) {
		this.readingDirection = readingDirection;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * A null field yields a new empty list that is not stored, so items added to it are lost.
	 */
	public ListChapter getListChapter() {
		if (this.listChapter == null) {
			return new ListChapter();
		}
		return listChapter;
	}

	/**
	 * totalChapter follows the new list's size; passing null keeps the previous total.
	 */
	public void setListChapter(ListChapter listChapter) {
		this.listChapter = listChapter;
		if (this.listChapter != null) {
			this.totalChapter = listChapter.size();
		}
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getChapterInfo() {
		return chapterInfo;
	}

	public void setChapterInfo(String chapterInfo) {
		this.chapterInfo = chapterInfo;
	}

	public int getNumChapter() {
		return numChapter;
	}

	public void setNumChapter(int numChapter) {
		this.numChapter = numChapter;
	}

	public boolean isCompleted() {
		return (this.completedStatus == STATUS_COMPLETED);
	}

	public int getSiteId() {
		return siteId;
	}

	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}

	public int getTotalChapter() {
		return totalChapter;
	}

	public void setTotalChapter(int totalChapter) {
		this.totalChapter = totalChapter;
	}

	public boolean isLicensed() {
		return isLicensed;
	}

	public void setLicensed(boolean isLicensed) {
		this.isLicensed = isLicensed;
	}

	public String getUrlImgCover() {
		return urlImgCover;
	}

	public void setUrlImgCover(String urlImgCover) {
		this.urlImgCover = urlImgCover;
	}

	

}
