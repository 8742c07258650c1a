/*
 * Typed list of Episode, filled in page order by getListEpisode.
 */
package com.lorbevik.mvdo.crawler.bean;

import java.util.ArrayList;

public class ListEpisode extends ArrayList<Episode> {
	private static final long serialVersionUID = 1L;
}
