/*
 * Holds one chapter's name, link, site id, index and page links as a plain serializable bean.
 * Ordering compares chapter indexes in reverse, so sorting puts the highest index first.
 */
package com.fentalix.mg.scrawler.entities;

import java.io.Serializable;
import java.util.List;

/**
 * A chapter of a manga; lists sort newest first, by descending chapter index.
 */
public class Chapter implements Serializable, Comparable<Chapter> {
	private static final long serialVersionUID = -2436612087322366432L;

	private String chapterName;
	private String link;
	private int siteId;
	private int chapterIndex;
	private List<String> listPageLink;

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getSiteId() {
		return siteId;
	}

	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public List<String> getListPageLink() {
		return listPageLink;
	}

	public void setListPageLink(List<String> listPageLink) {
		this.listPageLink = listPageLink;
	}

	@Override
	public int compareTo(Chapter another) {
		// The arguments are swapped so that the order is descending. Example: this index 1 and
		// another index 0 gives Integer.compare(0, 1) = -1, so chapter 1 sorts before chapter 0.
		// Integer.compare also avoids the overflow a subtraction could hit.
		return Integer.compare(another.chapterIndex, chapterIndex);
	}

}
