/*
 * Plain record of one visited reading spot in a manga: title, links, chapter and page indexes,
 * site id and a date string. Unlike Bookmark it is not Serializable and has no total or status
 * fields. Every reference starts null and every number starts at zero until a setter runs.
 */
package com.fentalix.mg.bean;

public class History {
  private int id;
  private String mangaTitle;
  private String mangaLink;
  private String chapterLink;
  private int chapterIdx;
  private int pageIdx;
  private int siteId;
  /**
   * Kept as text exactly as given; nothing here parses or checks its format.
   */
  private String historyDate;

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

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getSiteId() {
    return siteId;
  }

  public void setSiteId(int siteId) {
    this.siteId = siteId;
  }

  public String getHistoryDate() {
    return historyDate;
  }

  public void setHistoryDate(String date) {
    this.historyDate = date;
  }

  public String getChapterLink() {
    return chapterLink;
  }

  public void setChapterLink(String chapterLink) {
    this.chapterLink = chapterLink;
  }

}
