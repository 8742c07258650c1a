/*
 * Holds one popup menu entry: an id, a title, an image resource id and an optional tag, which the
 * three-argument constructor leaves null.
 */
package com.fentalix.mg.control;

public class PopMenuItem {
	public int id;
	public int idResImg;
	public String title;
	public Object tag;
	
	public PopMenuItem(int id, String title, int idResImg) {
		super();
		this.id = id;
		this.title = title;
		this.idResImg = idResImg;
	}
	
	public PopMenuItem(int id, String title, int idResImg, Object tag) {
		super();
		this.id = id;
		this.title = title;
		this.idResImg = idResImg;
		this.tag = tag;
	}
}
