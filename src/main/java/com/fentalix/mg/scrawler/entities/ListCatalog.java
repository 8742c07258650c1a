/*
 * Serializable ArrayList of Catalog entries with no added behaviour.
 */
package com.fentalix.mg.scrawler.entities;

import java.util.ArrayList;

public class ListCatalog extends ArrayList<Catalog> {

	private static final long serialVersionUID = 8715863350139332584L;

}
