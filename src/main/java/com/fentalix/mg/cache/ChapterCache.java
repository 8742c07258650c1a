package com.fentalix.mg.cache;

import com.fentalix.mg.scrawler.BaseCrawler;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.Chapter;
import com.fentalix.mg.scrawler.entities.ListChapter;

import java.util.List;

/**
 * Background preloader: every 500 ms it takes the first queued chapter, fetches its page links and
 * caches it under the chapter link.
 */
public class ChapterCache extends CacheBase implements Runnable {	
	private ListChapter lstChapter = new ListChapter();
	private volatile boolean interupt = false;

	public ChapterCache(int size) {
		super(size);
	}
	
	public synchronized void addPreloadChapter(Chapter chap) {
		// Chapters already cached by link are not queued again; duplicates already in the queue
		// are skipped later in run().
		if(chap != null && !super.containsKey(chap.getLink())){
			lstChapter.add(chap);
		}
	}
	
	public void stopThread(){
		interupt = true;
	}

	@Override
	public void run() {
		while(!interupt){		
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			if(lstChapter.size() == 0){
				continue;
			}
			// The chapter is removed after the fetch, failed or not, so a failing crawler does not
			// hold up the chapters queued after it; the viewer fetches an uncached chapter itself.
			Chapter chapter = lstChapter.get(0);
			try {
				if (!super.containsKey(chapter.getLink())) {					
					BaseCrawler crawler = SiteManager.getCrawler(chapter.getSiteId());
					List<String> lstPageLink = crawler.getListChapterPage(chapter.getLink());
					chapter.setListPageLink(lstPageLink);
					super.put(chapter.getLink(), chapter);									
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}	
			synchronized (this) {
				lstChapter.remove(0);
			}
		}
	}
}
