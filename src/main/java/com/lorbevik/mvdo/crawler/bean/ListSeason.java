/*
 * Typed list of Season, which getListSeason sorts and then renumbers.
 */
package com.lorbevik.mvdo.crawler.bean;

import java.util.ArrayList;

public class ListSeason extends ArrayList<Season> {
	private static final long serialVersionUID = 1L;
}
