/*
 * Serializable set of a chapter index, a chapter link and a page index that marks where a reader
 * stands.
 */
package com.fentalix.mg.bean;

import java.io.Serializable;

public class PagePosition  implements Serializable{

	private static final long serialVersionUID = 1L;
	public int chapterIdx;
	public String chapterLink;
	public int pageIdx;

	public PagePosition(int chapIdx, String chapLink, int pageIdx){
		this.chapterIdx = chapIdx;
		this.chapterLink = chapLink;
		this.pageIdx = pageIdx;
	}
}
