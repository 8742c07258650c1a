/*
 * Serializable pairing of a catalog list with a site id; the constructor sets only the list.
 */
package com.fentalix.mg.scrawler.entities;

import java.io.Serializable;

public class CatalogSite implements Serializable {
	private static final long serialVersionUID = -6938387156589784851L;
	private ListCatalog lstCatalog;
	/**
	 * Stays 0 until setSiteId is called.
	 */
	private int siteId;
	
	public CatalogSite(ListCatalog lstCat) {
		lstCatalog = lstCat;
	}
	
	public ListCatalog getLstCatalog() {
		return lstCatalog;
	}
	public void setLstCatalog(ListCatalog lstCatalog) {
		this.lstCatalog = lstCatalog;
	}

	public int getSiteId() {
		return siteId;
	}

	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}
	
	
}
