/*
 * Holds the chapter index, page index and page link of one page image to fetch ahead.
 */
package com.fentalix.mg.bean;

// Going to preload page image
public class PagePreload {
  public int chapterIdx;
  public int pageIdx;
  public String pageLink;

  public PagePreload(int chapIdx, int pageIdx, String pageLink) {
    this.chapterIdx = chapIdx;
    this.pageIdx = pageIdx;
    this.pageLink = pageLink;
  }
}
