/*
 * Fetches a single page image on demand, as a one-shot thread, for a page that is neither cached
 * nor in flight in ImageBuffer's worker. run marks itself loading and downloads. It then passes
 * the result, null on failure, to the listener's loadImageFinish, caches a success under the page
 * index, and finally clears the flag that isLoading reports.
 */
package com.fentalix.mg.service;

import com.fentalix.mg.bean.PageImage;
import com.fentalix.mg.common.SysGlobal;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.scrawler.BaseCrawler;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.common.HeaderParam;

import java.util.ArrayList;
import java.util.List;

//-----------------------------------------------------------------------------
public class ImageLoadThread  extends Thread{
	private String pageUrl		= null;
	private ImageLoadListener listener;
	/**
	 * Read by ImageBuffer on another thread through isLoading. It is false before start and
	 * becomes false again once the bytes are delivered and cached.
	 */
	private volatile boolean onLoading 	= false;
	private BaseCrawler crawler;
	private int pageIdx;
	private int siteId;
	private List<HeaderParam> lstParams = null;
	private int cacheClearCount;
	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public ImageLoadThread(ImageLoadListener _listener, int siteId, String pageUrl, int pageIdx) {
		this.pageUrl			= pageUrl;
		this.listener = _listener;
		this.onLoading	= false;
		this.pageIdx	= pageIdx;
		this.siteId	= siteId;
		// Captured when the thread is built, on the requesting thread, so a cache clear between
		// construction and start also blocks the store.
		this.cacheClearCount	= SysGlobal.getInstance().getCacheImage().getClearCount();
        
        if (this.siteId == SiteManager.SITE_MANGA_READER) {
        	this.lstParams = new ArrayList<HeaderParam>();
        	this.lstParams.add(new HeaderParam("Referer", "http://www.mangareader.net"));
        }if (this.siteId == SiteManager.SITE_CENTRAL_MANGA) {
        	this.lstParams = new ArrayList<HeaderParam>();
        	this.lstParams.add(new HeaderParam("Referer", "http://centraldemangas.com.br"));
        }
        
        try {
			// A failed lookup is only logged and crawler stays null. downImage's call then throws,
			// the exception is caught, and the listener receives null.
			this.crawler		= SiteManager.getCrawler(siteId);
		} catch (Exception ex) {
			SysUtil.log("------------ " + ex.getMessage());
		}
	}	

	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	@Override
	public void run() {
		byte[] bData;
		PageImage	pageImg;
		
		this.onLoading	= true;
		bData	= downImage(this.pageUrl);
		// Delivered before caching, null included, so the waiting reader is released on failure
		// too.
		this.listener.loadImageFinish(bData);
		
		if(bData != null){
			pageImg = new PageImage(bData, bData == null);
			// Not cached once the cache was cleared after this thread was made, as a chapter switch
			// does, so a page of the old chapter is not kept under the new chapter's index.
			SysGlobal.getInstance().getCacheImage().put(pageIdx, pageImg, this.cacheClearCount);
		}else {
			SysUtil.log("------ Down fail in sub thread:" + this.pageUrl);
		}

		this.onLoading	= false;
	}

	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public boolean isLoading(){
		return this.onLoading;
	}
	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	private byte[] downImage(String pageUrl){		
		String imgUrl = "";
		String[] arrLink;
		byte[] mResult = null;
		
		try {
			// Unlike ImageBuffer, which reports progress only for a wanted page, this signals a
			// wait and 10% on every run, since these threads are started from getPageImage for a
			// direct request.
			this.listener.startLoading();
			this.listener.setLoadingPercent(10);

			SysUtil.log("----------- Sub thread -----------");
			SysUtil.log(pageUrl);

			imgUrl = this.crawler.getImageUrl(pageUrl).replace(" ", "%20");

			// Two image links joined by a marker are downloaded and merged
			if (imgUrl.contains(SiteManager.URL_DELIMITER)){
				arrLink = imgUrl.split(SiteManager.URL_DELIMITER, 2);
				if (arrLink.length == 2){
					mResult	= SysUtil.downImageAndMerge(arrLink[0], arrLink[1], 
							this.listener, null, this.lstParams);
				}
			}else{
				mResult	= SysUtil.downImage(imgUrl, this.listener, null, this.lstParams);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			SysUtil.log("-------- Exception sub thread:" + ex.getMessage());
		}
		
		return mResult;
	}	
}
