/*
 * Serializable list of chapters that can look a chapter up by its own index number.
 */
package com.fentalix.mg.scrawler.entities;

import java.util.ArrayList;
import java.util.Iterator;

public class ListChapter extends ArrayList<Chapter> {


	private static final long serialVersionUID = 8715863350139332584L;

	
	/**
	 * Scans in list order and returns the first chapter whose chapterIndex equals the argument,
	 * which may differ from its position; gives null when none match.
	 */
	public Chapter getChapterByIndex(int chapIdx) {
		Chapter chap = null;
		Iterator<Chapter> itr = this.iterator();
		while (itr.hasNext()) {
			chap = itr.next();
			if (chap.getChapterIndex() == chapIdx) {
				return chap;
			}
		}
		
		return null;
	}
	
}
