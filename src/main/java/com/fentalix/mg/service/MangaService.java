/*
 * Shows a progress dialog while it runs site loads and deletions in the background, and reports
 * back through IServiceListener. Each public method shows the dialog, sets a message and starts a
 * thread. The thread pauses briefly, asks the site's crawler (or SDCardMng), may store the result
 * in a SysGlobal cache, and then calls serviceLoadCompleted with the serviceID and a
 * method-specific Object[], or serviceLoadError with a message. It then dismisses the dialog.
 * Stopping the dialog clears the listener, so results that arrive later go nowhere.
 */
package com.fentalix.mg.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.fentalix.mg.common.SysGlobal;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.scrawler.BaseCrawler;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.Chapter;
import com.fentalix.mg.scrawler.entities.ListCatalog;
import com.fentalix.mg.scrawler.entities.ListChapter;
import com.fentalix.mg.scrawler.entities.ListManga;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.scrawler.entities.MangaPaging;

import java.util.List;

//-----------------------------------------------------------------------------
public class MangaService extends ProgressDialog {
	/**
	 * Becomes null in onStop, and every callback checks for that first.
	 */
	private IServiceListener listener;
	private BaseCrawler crawler = null;
	private ProgressBar mProgress;
	private int siteId;
	
	public MangaService(Context context, IServiceListener _listener, int siteId) {
		super(context);
		this.listener			= _listener;
		// Cancelable, so a back press dismisses the dialog while its thread keeps running. The
		// thread's outcome is then dropped, because onStop has cleared the listener.
		this.setCancelable(true);
		this.siteId		= siteId;
		// A failed lookup is swallowed and crawler stays null. Each crawler-based load then throws
		// NullPointerException inside its try and reports it through serviceLoadError.
		try {
			this.crawler	= SiteManager.getCrawler(siteId);
		} catch (Exception ex) {
		}
		
		this.setMessage("Loading ...");
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up the framework's progress view by its standard id. If that view is not a
        // ProgressBar, mProgress stays null and onStart does nothing extra.
        View progressBar = findViewById(android.R.id.progress);

        if (progressBar instanceof ProgressBar) {
            mProgress = (ProgressBar) progressBar;
        }
    }
	
    @Override
    public void onStart() {
        super.onStart();

        // Switches an indeterminate bar's visibility off and on each time the dialog starts;
        // determinate bars are left alone.
        if (isIndeterminate() && mProgress != null) {
            mProgress.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        SysUtil.log("----------- On stop dialog");
        this.listener	= null;
    }

	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public void loadCatalog(final int serviceID) {
		this.show();
		
		// All fetching and caching run off the calling thread, and the dialog stays up until that
		// thread dismisses it.
		new Thread() {
			public void run() {
				try {
					// Every load is delayed by this pause; an interrupt only cuts the pause short.
					Thread.sleep(500);
				} catch (Exception e) {
				}
				
				try {
					ListCatalog lstCat;
					// The catalog is cached per site id and only when it is non-empty, so an empty
					// or null list is fetched again next time. The result array is {siteId,
					// catalog}.
					Object cache	= SysGlobal.getInstance().getCacheSiteCatalog().get(siteId);
					if (cache != null){
						lstCat	= (ListCatalog)cache;
					}else{
						lstCat	= crawler.getListCatalog();
						if (lstCat != null && lstCat.size() > 0){
							SysGlobal.getInstance().getCacheSiteCatalog().put(siteId, lstCat);
						}
					}
					
					if (listener != null){
						listener.serviceLoadCompleted(serviceID, new Object[] {siteId, lstCat});
					}
					dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
					// Some exceptions carry no message, and toString then gives at least the class
					// name. The other methods report errors the same way.
					String s	= ex.getMessage() == null ? ex.toString() : ex.getMessage();
					if (listener != null){
						listener.serviceLoadError(serviceID, s);
					}
					
					dismiss();
				}				
			}
		}.start();
	}
	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public void loadSearchPaging(final int serviceID, final String input) {
		this.show();
		this.setMessage(String.format("Search %s ...", input));
		
		new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				
				try {
					MangaPaging tmpPaging;
					Object cache	= null;
					if (cache != null){
						tmpPaging	= (MangaPaging)cache;
					}else{
						tmpPaging	= crawler.getMangaSearchPaging(input);
						// Records the query on the result as its tag. A null result throws here
						// and is reported as an error. The result array holds only the paging.
						tmpPaging.setTag(input);
					}
					
					if (listener != null){
						listener.serviceLoadCompleted(serviceID, new Object[] {tmpPaging});
					}
					dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
					String s	= ex.getMessage() == null ? ex.toString() : ex.getMessage();
					if (listener != null){
						listener.serviceLoadError(serviceID, s);
					}
					
					dismiss();
				}				
			}
		}.start();
	}
	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public void loadPopular(final int serviceID) {
		this.show();
		this.setMessage(String.format("Most popular ..."));
		
		new Thread() {
			public void run() {
				try {
					// The popular and latest-update lists pause 100 ms instead of 500 and are
					// never cached. Their result array holds only the list.
					Thread.sleep(100);
				} catch (Exception e) {
				}
				
				try {
					ListManga lstManga	= crawler.getListMostPopular();
					
					if (listener != null){
						listener.serviceLoadCompleted(serviceID, new Object[] {lstManga});
					}
					dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
					String s	= ex.getMessage() == null ? ex.toString() : ex.getMessage();
					if (listener != null){
						listener.serviceLoadError(serviceID, s);
					}
					
					dismiss();
				}				
			}
		}.start();
	}
	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public void loadTodayManga(final int serviceID) {
		this.show();
		this.setMessage(String.format("Last updates..."));
		
		new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				
				try {
					ListManga lstManga	= crawler.getListToday();
					
					if (listener != null){
						listener.serviceLoadCompleted(serviceID, new Object[] {lstManga});
					}
					dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
					String s	= ex.getMessage() == null ? ex.toString() : ex.getMessage();
					if (listener != null){
						listener.serviceLoadError(serviceID, s);
					}
					
					dismiss();
				}				
			}
		}.start();
	}

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public void loadSearchPage(final int serviceID, final String input, final int page) {
		this.show();
		this.setMessage(String.format("Search %s - Page %d ...", input, page));
		
		new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				
				try {
					ListManga lstManga;
					Object cache	= null;
					if (cache != null){
						lstManga	= (ListManga)cache;
					}else{
						// Search pages are never cached. The result array puts the page number
						// first: {page, list}.
						lstManga	= crawler.getListMangaBySearch(input, page);
					}
					
					if (listener != null){
						listener.serviceLoadCompleted(serviceID, new Object[] {page, lstManga});
					}
					dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
					String s	= ex.getMessage() == null ? ex.toString() : ex.getMessage();
					if (listener != null){
						listener.serviceLoadError(serviceID, s);
					}
					
					dismiss();
				}				
			}
		}.start();
	}

	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public void loadMangaCatalogPaging(final int serviceID, final String link, final String catTitle) {
		this.show();
		// An empty title shows the generic message. Any other title, null included, goes through
		// format, so null shows "Category null ...".
		if ("".equals(catTitle)){
			this.setMessage("Loading ...");
		}else{
			this.setMessage(String.format("Category %s ...", catTitle));
		}
		
		new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				
				try {
					MangaPaging mgPaging;
					Object cache	= SysGlobal.getInstance().getCacheCatalog().get(link);
					// Pagings are cached by link, and the offline site's pagings are never stored.
					// The result array is {paging, catTitle}.
					if (cache != null){
						mgPaging	= (MangaPaging)cache;
					}else{
						mgPaging	= crawler.getMangaCatalogPaging(link);
						// A null result is passed on uncached, as the callers check for it.
						if (mgPaging != null){
							mgPaging.setTag(link);
						}
						if (mgPaging != null && siteId != SiteManager.SITE_MANGA_OFFLINE) {
							SysGlobal.getInstance().getCacheCatalog().put(link, mgPaging);
						}
					}
					
					if (listener != null){
						listener.serviceLoadCompleted(serviceID, new Object[] {mgPaging, catTitle});
					}
					dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
					String s	= ex.getMessage() == null ? ex.toString() : ex.getMessage();
					if (listener != null){
						listener.serviceLoadError(serviceID, s);
					}
					
					dismiss();
				}				
			}
		}.start();
	}
	
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public void loadMangaCatalogPage(final int serviceID, final String link, 
			final String catTitle, final int page) {
		this.show();
		this.setMessage(String.format("Category %s - Page %d ...", catTitle, page));
		
		new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				
				try {
					ListManga lstManga;
					// Key is link and page joined by "|", e.g. "x/cat" with page 2 gives "x/cat|2",
					// so "x/cat1" with page 12 and "x/cat11" with page 2 stay apart.
					String key	= link + "|" + page;
					// Only non-empty page lists are stored, so an empty page is requested again on
					// the next call. The result array is {page, list}.
					Object cache	= SysGlobal.getInstance().getCacheCatalogPage().get(key);	// page
					if (cache != null){
						lstManga	= (ListManga)cache;
					}else{
						lstManga	= crawler.getListMangaByCatalog(link, page);
						if (lstManga != null && lstManga.size() > 0) {
							SysGlobal.getInstance().getCacheCatalogPage().put(key, lstManga);
						}
					}
					
					if (listener != null){
						listener.serviceLoadCompleted(serviceID, new Object[] {page, lstManga});
					}
					dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
					String s	= ex.getMessage() == null ? ex.toString() : ex.getMessage();
					if (listener != null){
						listener.serviceLoadError(serviceID, s);
					}
					
					dismiss();
				}				
			}
		}.start();
	}
	
    //-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public void loadMangaDetail(final int serviceID, final String linkMg, final String mangaTitle) {
		this.show();
		this.setMessage(String.format("%s ...", mangaTitle));
		
		new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				
				try {
					Manga tmpManga;
					// The key is the manga link alone. The title goes to the crawler but not into
					// the key, so two titles with the same link share one entry.
					Object cache	= SysGlobal.getInstance().getCacheManga().get(linkMg);
					if (cache != null){
						tmpManga	= (Manga)cache;
					}else{
						tmpManga	= crawler.getMangaDetail(linkMg, mangaTitle);
						if (tmpManga != null && siteId != SiteManager.SITE_MANGA_OFFLINE) {
							SysGlobal.getInstance().getCacheManga().put(linkMg, tmpManga);
						}
					}
					
					if (listener != null){
						listener.serviceLoadCompleted(serviceID, new Object[] {tmpManga});
					}
					dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
					String s	= ex.getMessage() == null ? ex.toString() : ex.getMessage();
					if (listener != null){
						listener.serviceLoadError(serviceID, s);
					}
					
					dismiss();
				}				
			}
		}.start();
	}

	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public void loadPagesOfChapter(final int serviceID, final Chapter chapter) {
		this.show();
		// chapter must be non-null. getChapterName runs on the calling thread before the worker
		// starts, so a null throws here instead of reaching serviceLoadError.
		this.setMessage(String.format("%s ...", chapter.getChapterName()));
		
		new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				
				try {
					Chapter tmpChap;
					Object cache	= SysGlobal.getInstance().getCacheChapter().get(chapter.getLink());
					if (cache != null){
						tmpChap	= (Chapter)cache;
					}else{
						List<String> lstPageLink	= crawler.getListChapterPage(chapter.getLink());
						// Fills the caller's Chapter with its page links and returns that same
						// object, so the caller's chapter is modified and, once cached, shared
						// with the cache. It is stored only when it has at least one page link and
						// the site is not the offline one.
						chapter.setListPageLink(lstPageLink);
						tmpChap	= chapter;
						
						if (lstPageLink != null && lstPageLink.size() > 0 
								&& siteId != SiteManager.SITE_MANGA_OFFLINE) {
							SysGlobal.getInstance().getCacheChapter().put(chapter.getLink(), tmpChap);
						}
					}
					
					if (listener != null){
						listener.serviceLoadCompleted(serviceID, new Object[] {tmpChap});
					}
					dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
					String s	= ex.getMessage() == null ? ex.toString() : ex.getMessage();
					if (listener != null){
						listener.serviceLoadError(serviceID, s);
					}
					
					dismiss();
				}				
			}
		}.start();
	}
	
	
	/**
	 * Passes each chapter's link to deleteDirectory, with no pause. A false result from
	 * deleteDirectory is ignored, and completion carries null instead of an array.
	 */
	public void deleteOfflineChapters(final int serviceID, final ListChapter lstChapter) {
		this.show();
		this.setMessage(String.format("Delete chapters ..."));
		
		new Thread() {
			public void run() {
				try {					
					SDCardMng sdMng = new SDCardMng();
					Chapter chap;
					for (int i = 0; i < lstChapter.size(); i++){
						chap			= lstChapter.get(i);
						sdMng.deleteDirectory(chap.getLink());
					}
					
					if (listener != null){
						listener.serviceLoadCompleted(serviceID, null);
					}
					dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
					String s	= ex.getMessage() == null ? ex.toString() : ex.getMessage();
					if (listener != null){
						listener.serviceLoadError(serviceID, s);
					}
					
					dismiss();
				}				
			}
		}.start();
	}

	public void deleteOfflineManga(final int serviceID, final Manga manga) {
		this.show();
		this.setMessage(String.format("Delete %s ...", manga.getTitle()));
		
		new Thread() {
			public void run() {
				try {					
					SDCardMng sdMng = new SDCardMng();
					// Here a false result becomes an exception, so the listener gets
					// serviceLoadError with "Error delete folder". Success returns {manga}.
					boolean success = sdMng.deleteDirectory(manga.getLink());
					if (!success) {
						throw new Exception("Error delete folder");
					}
					
					if (listener != null){
						listener.serviceLoadCompleted(serviceID, new Object[] {manga});
					}
					dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
					String s	= ex.getMessage() == null ? ex.toString() : ex.getMessage();
					if (listener != null){
						listener.serviceLoadError(serviceID, s);
					}
					
					dismiss();
				}				
			}
		}.start();
	}
}
