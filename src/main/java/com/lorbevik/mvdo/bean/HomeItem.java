/*
 * Public-field record of an id, a title, an int image resource id and an optional tag, which the
 * three-argument constructor leaves null.
 */
package com.lorbevik.mvdo.bean;

public class HomeItem {
	public int id;
	public String title;
	public int idResImg;
	public Object tag;

	public HomeItem(int _id, String _title, int _idResImg) {
		this.id = _id;
		this.title = _title;
		this.idResImg = _idResImg;
	}

	public HomeItem(int _id, String _title, int _idResImg, Object tag) {
		this.id = _id;
		this.title = _title;
		this.idResImg = _idResImg;
		this.tag = tag;
	}
}
