package com.fentalix.mg.cache;

import com.fentalix.mg.bean.PageImage;
import com.fentalix.mg.common.SysUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Page image cache keyed by page index; eviction keeps pages near the newly added index and clears
 * the evicted image's page data.
 */
public class PageCache {
	protected int cacheSize = 0;
    protected Hashtable<Integer, PageImage> htbCache = new Hashtable<Integer, PageImage>();
    private List<Integer> lstKey = new ArrayList<Integer>();
    // Counts the clears, so a download begun before one does not cache its page after it.
    private int clearCount = 0;
    
    
    public PageCache(int size){
    	this.cacheSize = size;
    }
     
	public synchronized void put(Integer key, PageImage value) {
		
		if(!htbCache.containsKey(key) && value != null && key != null){
			if(htbCache.size() >= cacheSize){	
				// remove những item ít sử dụng
				try{
					// Keys are sorted so i becomes the count of cached keys less than or equal to
					// the new key.
					Collections.sort(lstKey);
					int i=0; 
					for(; i < lstKey.size(); i++){
						if(key >= lstKey.get(i)){
							
						}
						else{
							break;
						}
					}
					// chuan bi xoa
					Integer keyRmv = null;
					// If the new key lies in the upper half of the cached keys, the lowest key is
					// dropped, otherwise the highest. Example: keys 1..10, new key 8 gives i = 8,
					// 9 >= 5, so key 1 is evicted.
					if(i + 1 >= (lstKey.size() / 2f)){
						// nghia la index hien tai gan trong nua sau cua cache
						// frontal, remove o dau queue
						keyRmv = lstKey.remove(0);					
					}
					else{
						// nguoc lai background, remove o cuoi queue
						keyRmv = lstKey.remove(lstKey.size() - 1);
					}
					PageImage pageImg = htbCache.get(keyRmv);
					pageImg.clearPage();				
					htbCache.remove(keyRmv);
				}
				catch(Exception ex){
					ex.printStackTrace();
				}		
			}
			
			if(lstKey.add(key)){					
				htbCache.put(key, value);			
			}
		}
		
		// Wakes any thread blocked in wait() on this cache after a put, whether or not anything
		// was stored.
		notifyAll(); // alert all threads waiting for our object
	}

	/**
	 * Puts the page only if the cache was not cleared since clearCount was read.
	 */
	public synchronized void put(Integer key, PageImage value, int clearCount) {
		if (clearCount == this.clearCount) {
			put(key, value);
		}
	}

	public synchronized int getClearCount() {
		return clearCount;
	}
	
	public boolean containsKey(Integer key){
		return htbCache.containsKey(key);
	}

	public PageImage get(Integer key) {
		PageImage item = htbCache.get(key);
		if(item != null){
			// Keys are zero-based, so the log shows the one-based page number.
			SysUtil.log("-------- Found cache page:" + (key + 1));
		}
		
		return item;
	}
	
	public synchronized void clearCache(){
		Iterator<PageImage> itr = htbCache.values().iterator();
		while(itr.hasNext()){
			PageImage pageImg = itr.next();
			pageImg.clearPage();
		}
		
		try{
			htbCache.clear();
			lstKey.clear();
		}
		catch(Exception ex){
			
		}
		clearCount++;
	}
}
