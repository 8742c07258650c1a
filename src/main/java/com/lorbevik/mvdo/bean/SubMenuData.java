/*
 * Public-field pair of an integer id and a title.
 */
package com.lorbevik.mvdo.bean;

public class SubMenuData {
	public int id;
	public String title;

	public SubMenuData(int id, String title) {
		this.id = id;
		this.title = title;
	}

}
