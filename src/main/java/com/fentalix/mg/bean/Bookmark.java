/*
 * Serializable record of a saved reading spot in one manga. It holds the manga's title and link,
 * the site id, the chapter link and index, the page index, the chapter total, an update marker and
 * a completion status. It only holds state, with plain getters and setters and no checks, so
 * callers decide what each value means and what range it may take.
 */
package com.fentalix.mg.bean;

import java.io.Serializable;

public class Bookmark implements Serializable {
  /**
   * A fixed version id keeps serialized copies readable for as long as the set of fields stays the
   * same.
   */
  private static final long serialVersionUID = 1776265604905492683L;

  private int id;
  private String mangaTitle;
  private String mangaLink;
  private String chapterLink;
  private int chapterIdx;
  private int pageIdx;
  private int siteId;
  private int totalChapter;
  /**
   * Starts as the string "0" rather than null, so getUpdated returns a value before any setter
   * runs.
   */
  private String updated = "0";
  /**
   * Defaults to 3 until setCompletedStatus is called.
   */
  private int completedStatus = 3;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getMangaTitle() {
    return mangaTitle;
  }

  public void setMangaTitle(String mangaTitle) {
    this.mangaTitle = mangaTitle;
  }

  public String getMangaLink() {
    return mangaLink;
  }

  public void setMangaLink(String mangaLink) {
    this.mangaLink = mangaLink;
  }

  public int getChapterIdx() {
    return chapterIdx;
  }

  public void setChapterIdx(int chapterIdx) {
    this.chapterIdx = chapterIdx;
  }

  public int getPageIdx() {
    return pageIdx;
  }

  public void setPageIdx(int pageIdx) {
    this.pageIdx = pageIdx;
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

  public String getUpdated() {
    return updated;
  }

  public void setUpdated(String updated) {
    this.updated = updated;
  }

  public int getCompletedStatus() {
    return completedStatus;
  }

  public void setCompletedStatus(int completedStatus) {
    this.completedStatus = completedStatus;
  }

  public String getChapterLink() {
    return chapterLink;
  }

  public void setChapterLink(String chapterLink) {
    this.chapterLink = chapterLink;
  }

}
