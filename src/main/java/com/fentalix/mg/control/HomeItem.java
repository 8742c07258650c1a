package com.fentalix.mg.control;

public class HomeItem {
	public int id;
	public String title;
	public int idResImg;
	public Object tag;
	
	/**
	 * Class HomeItem contains an item with an id, a title and an image resource.
	 * @param id 
	 * @param title
	 * @param idResImg
	 */
	public HomeItem(int id,String title,int idResImg) {
		this.id=id;
		this.title=title;
		this.idResImg=idResImg;
	}
	
	/**
	 * Same as the three-argument constructor, plus an arbitrary tag object; a null tag is stored
	 * unchanged.
	 */
	public HomeItem(int id,String title,int idResImg,Object objTag){
		this.id=id;
		this.title=title;
		this.idResImg=idResImg;
		this.tag=objTag;
	}
}
