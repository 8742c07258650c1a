package com.fentalix.mg.scrawler.entities;

import java.io.Serializable;

/**
 * A catalog (genre or letter) of a site: its title and the link to its manga list.
 */
public class Catalog implements Serializable {
	private static final long serialVersionUID = 5052423870286131622L;

	private String title;
	private String link;

	/**
	 * Neither value is checked; a null title or link is kept as it is.
	 */
	public Catalog(String title, String link) {
		this.title = title;
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

}
