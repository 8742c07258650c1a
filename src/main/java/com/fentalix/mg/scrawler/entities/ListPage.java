/*
 * Serializable ArrayList of Page entries with no added behaviour.
 */
package com.fentalix.mg.scrawler.entities;

import java.util.ArrayList;

public class ListPage extends ArrayList<Page> {
	private static final long serialVersionUID = 8715863350139332584L;

}
