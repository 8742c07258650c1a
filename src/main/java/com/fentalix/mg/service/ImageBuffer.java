/*
 * Downloads queued page images of one chapter into the shared page cache on a background loop, and
 * also serves direct page requests. Callers queue links with addPreloadPage. run takes them one at
 * a time, has the site's crawler resolve each page link to an image URL, and stores the bytes
 * under the page index. getPageImage answers from the cache. On a miss it either marks the page
 * the worker is already fetching as wanted or starts an ImageLoadThread for it, and in both cases
 * the bytes reach the listener's loadImageFinish. stopBuffer ends the loop, and cleanBuffer drops
 * the queue and the cache.
 */
package com.fentalix.mg.service;

import android.graphics.BitmapFactory;

import com.fentalix.mg.bean.PageImage;
import com.fentalix.mg.bean.PagePreload;
import com.fentalix.mg.cache.PageCache;
import com.fentalix.mg.common.SysGlobal;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.scrawler.BaseCrawler;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.common.HeaderParam;

import java.util.ArrayList;
import java.util.List;

//-----------------------------------------------------------------------------
public class ImageBuffer extends Thread {
	/**
	 * Once the count passes six, that is on the seventh download, run resets it and asks for
	 * garbage collection. Cached pages that are skipped don't count; failed downloads do.
	 */
	private final int CLEAN_GABAGE_PAGE 	= 6; // Kieu gi sau 6 lan down hinh,
												// cung dc clear bo nho thua mot tai
	private int mChapterBufferIdx 			= -1;
	
	private ImageLoadListener listener;
	private PageCache imageCache;
	
	private BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
	/**
	 * Referer header sent with image downloads for two sites; it is null for every other site.
	 */
	private List<HeaderParam> lstParams		= null;
	private BaseCrawler crawler;
	private int siteId;
	/**
	 * Page index the worker is downloading, or -1 when it is idle. getPageImage reads it from
	 * another thread, hence volatile.
	 */
	private volatile int curLoadingPageIdx = -1;
	private int pageLoadCount = 0;
	private ImageLoadThread imgLoadSubThread;

	/**
	 * Set when a reader asked for the page the worker has in flight. run then hands the bytes to
	 * the listener and clears the flag, and downImage reports progress only while it is set.
	 */
	public volatile boolean onLoadWantedPage = false;
	private List<PagePreload> lstPagePreload = new ArrayList<PagePreload>();
	/**
	 * Loop condition of run. stopBuffer makes it false, and the loop ends at the next check after
	 * the current pass.
	 */
	private volatile boolean keepBuffer = true;

	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public ImageBuffer(ImageLoadListener _listener, int siteId) throws Exception {
		imageCache = SysGlobal.getInstance().getCacheImage();
		this.listener = _listener;
		this.siteId	=	siteId;
		this.crawler = SiteManager.getCrawler(siteId);
		this.bmpOptions.inSampleSize = 2;
        
        if (this.siteId == SiteManager.SITE_MANGA_READER) {
        	this.lstParams = new ArrayList<HeaderParam>();
        	this.lstParams.add(new HeaderParam("Referer", "http://www.mangareader.net"));
        }else if (this.siteId == SiteManager.SITE_CENTRAL_MANGA) {
        	this.lstParams = new ArrayList<HeaderParam>();
        	this.lstParams.add(new HeaderParam("Referer", "http://centraldemangas.com.br"));
        }
	}
	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public void stopBuffer(){
		this.keepBuffer = false;
	}
	

	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public synchronized void addPreloadPage(int chapterIdx, int pageIdx, String pageLink){
		// Each call moves the buffer to the given chapter, so pages of an earlier chapter still in
		// the queue are downloaded but no longer cached.
		this.mChapterBufferIdx	= chapterIdx;
		if (!this.lstPagePreload.contains(pageLink)){
			this.lstPagePreload.add(new PagePreload(chapterIdx, pageIdx, pageLink));
		}
	}
	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public synchronized PageImage getPageImage(int pageIdx, String pageUrl){
		// Returns the cached image, or null after starting a load, in which case the caller waits
		// for loadImageFinish. A page the worker already has in flight is not fetched a second
		// time, because the flag makes run deliver it. Any other miss gets its own thread, which
		// caches the result itself.
		PageImage pageImg = imageCache.get(pageIdx);
		
		if(pageImg == null){
			if (this.curLoadingPageIdx == pageIdx){
				SysUtil.log("--------- On load at main thread. Please wait ...");
				
				this.onLoadWantedPage	= true;
				this.listener.startLoading();
			}else{
				SysUtil.log("--------- Create sub thread. Please wait ...");

				// Only the latest sub thread is kept, so isOnLoadingWantedPage reflects the last
				// request only.
				this.imgLoadSubThread = new ImageLoadThread(this.listener, this.siteId, pageUrl, pageIdx);
				this.imgLoadSubThread.start();
			}
		}
			
		return pageImg;
	}
	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public boolean isOnLoadingWantedPage(){
		// True while the latest sub thread runs; otherwise tells whether the worker still owes a
		// wanted page.
		return (this.imgLoadSubThread != null && this.imgLoadSubThread.isLoading()) ? 
				true : this.onLoadWantedPage;
	}
	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public synchronized void cleanBuffer(){
		this.lstPagePreload.clear();
		imageCache.clearCache();
		this.mChapterBufferIdx	= -1;
		System.gc();
	}
	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	@Override
	public void run() {
		PagePreload pageLoad;
		byte[] bData;
		PageImage	pageImg;
		
		// Each pass sleeps 300 ms and then takes the oldest queued page under the lock, so at most
		// one page is fetched per pass.
		while (keepBuffer) {
			try {
				Thread.sleep(300);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			synchronized (this) {
				pageLoad = lstPagePreload.size() > 0 ? lstPagePreload.remove(0) : null;
			}
			if (pageLoad != null){
				// A page that is already cached, for example by a sub thread, is skipped with no
				// download and no count.
				if (imageCache == null || imageCache.containsKey(pageLoad.pageIdx)){
					continue;
				}
				
				this.curLoadingPageIdx			= pageLoad.pageIdx;
					
				bData	= downImage(pageLoad.pageLink);
				
				if(bData != null){
					pageImg = new PageImage(bData, bData == null);
					if (pageLoad.chapterIdx == this.mChapterBufferIdx){
						imageCache.put(pageLoad.pageIdx, pageImg);						
					}
					SysUtil.log("------ Down finish:" + pageLoad.pageLink);
				}else {
					SysUtil.log("------ Down fail:" + pageLoad.pageLink);
				}
				// The listener gets the data even when it is null, so a waiting reader is released
				// on failure too. The check and the reset are under getPageImage's lock, so a reader
				// asking for this page either is told here or finds it no longer in flight.
				synchronized (this) {
					if (this.onLoadWantedPage) {
						this.listener.loadImageFinish(bData);		// NEU trong luc down page boi main thread ma page nay chua tai
						this.onLoadWantedPage	= false;			//	xong, hien man hinh cho !!!
					}
					this.curLoadingPageIdx	= -1;
				}
				this.pageLoadCount++;
				if (this.pageLoadCount > CLEAN_GABAGE_PAGE){
					this.pageLoadCount	= 0;
					System.gc();
				}
			}
		}
	}
	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	private byte[] downImage(String pageUrl){		
		String imgUrl = "";
		String[] arrLink;
		byte[] mResult = null;
		
		try {
			if (this.onLoadWantedPage){
				this.listener.setLoadingPercent(10);
			}
			
			SysUtil.log("---------------------------");
			SysUtil.log(pageUrl);

			// Any exception here, from the crawler or from the download, is caught and null is
			// returned, which run logs as a failed download.
			imgUrl = this.crawler.getImageUrl(pageUrl).replace(" ", "%20");
			
			// Two image links joined by a marker are downloaded and merged
			if (imgUrl.contains(SiteManager.URL_DELIMITER)){
				arrLink = imgUrl.split(SiteManager.URL_DELIMITER, 2);
				if (arrLink.length == 2){
					mResult	= SysUtil.downImageAndMerge(arrLink[0], arrLink[1], 
							this.listener, this, this.lstParams);
				}
			}else{
				mResult	= SysUtil.downImage(imgUrl, this.listener, this, this.lstParams);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			SysUtil.log("----- Exception down image:" + ex.getMessage());
		}
		
		return mResult;
	}

}
