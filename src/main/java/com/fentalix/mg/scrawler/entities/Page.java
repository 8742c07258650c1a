package com.fentalix.mg.scrawler.entities;

import java.io.Serializable;

/**
 * A page of a chapter; ListPage holds them.
 */
public class Page implements Serializable {
	/**
	 * A fixed id keeps serialized pages readable when fields are added.
	 */
	private static final long serialVersionUID = -4911541716338519466L;

}
