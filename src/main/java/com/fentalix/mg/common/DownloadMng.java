/*
 * Lazily created singleton that holds the active MangaDownloader list. addDownloader appends a
 * downloader and starts it, pauseAll pauses every one and keeps it listed, stopAll stops every one
 * and empties the list, and isAllFinish checks their states.
 */
package com.fentalix.mg.common;

import java.util.ArrayList;
import java.util.List;

public class DownloadMng {
	private static DownloadMng mInstance;
	private List<MangaDownloader> mListDownloader = new ArrayList<MangaDownloader>();
	
	public static DownloadMng getInstance(){
		if(mInstance == null)
			mInstance = new DownloadMng();
		return mInstance;
	}
	
	private DownloadMng() {
		
	}
	
	public List<MangaDownloader> getListDownloader() {
		return mListDownloader;
	}
	
	public void addDownloader(MangaDownloader downloader){
		if(downloader != null){
			mListDownloader.add(downloader);
			downloader.startDownload();
		}
	}
	
	/* dong va xoa ra khoi danh sach manager*/
	public void stopAll(){
		for(MangaDownloader downloader : mListDownloader){
			downloader.stopDownload();
		}
		mListDownloader.clear();
	}
	
	/* pause ma khong xoa ra khoi danh sach*/
	public void pauseAll(){
		for(MangaDownloader downloader : mListDownloader){
			downloader.pauseDownload();
		}
	}
	
	/**
	 * An empty list counts as finished; otherwise every downloader must report STATE_FINISH.
	 */
	public boolean isAllFinish(){
		if(mListDownloader == null || mListDownloader.size() == 0)
			return true;
		
		for(MangaDownloader downloader : mListDownloader){
			if(downloader.getDownloadStatus() != MangaDownloader.STATE_FINISH)
				return false;
		}
		return true;
	}
}
