/*
 * Downloads the page images of a list of chapters to external storage on a worker thread. It
 * reports progress to an optional view and raises a notification once every registered downloader
 * has finished. The thread creates the storage folder once, then asks the crawler for each
 * chapter's page links and each page's image URL. It saves each image as a numbered file and
 * merges two images when the link holds the site delimiter. Public methods set mDownloadStatus and
 * the thread polls it. mIndexChapComplete and mIndexCurPage record progress so resumeFromError can
 * start a new thread where the old one stopped.
 */
package com.fentalix.mg.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norravia.app.mg.DownloaderActivity;
import com.norravia.app.mg.MyApplication;
import com.fentalix.manga.reader.R;
import com.fentalix.mg.base.BaseActivity;
import com.fentalix.mg.control.MangaDownloadView;
import com.fentalix.mg.scrawler.BaseCrawler;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.common.HeaderParam;
import com.fentalix.mg.scrawler.entities.Chapter;
import com.fentalix.mg.scrawler.entities.ListChapter;
import com.fentalix.mg.service.MyException;
import com.fentalix.mg.service.SDCardMng;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MangaDownloader {
	public static final int STATE_PAUSE = 1;
	public static final int STATE_DOWNLOAD = 2;
	public static final int STATE_FINISH = 3;
	public static final int STATE_ERROR = 4;

	private MangaDownloadView mView;

	private int mDownloadStatus;
	private float mPercentComplete;
	/**
	 * Stays -1 until a chapter completes; the run counts as finished only when this reaches the
	 * last chapter index.
	 */
	private int mIndexChapComplete;// index of complete chapter
	/**
	 * Set to the last saved page of the chapter in progress and back to -1 when a chapter
	 * completes.
	 */
	private int mIndexCurPage;// index of current page

	private DownloadThread mThread;

	private String mMgTitle;
	private int mSiteId;
	private String mDownloadId;
	private String mPathStore = "";
	private BaseCrawler mCrawler = null;

	private ListChapter mListChapter;
	private String mTextProgress = "";

	final private String OFFLINE_DIR = "QuickManga";
	final private String OFFLINE_FILE = OFFLINE_DIR +  "/.nomedia";
	final private String PATH_SEPR =  File.separator;

	private SDCardMng mSdMng = new SDCardMng();
	/**
	 * The folder id is made once per downloader, so threads started by resumeFromError write into
	 * the same folder.
	 */
	private boolean mGenDownloadId = false;

	private List<HeaderParam> lstParams = null;

	/**
	 * Counts consecutive generic failures across successive threads; it is reset after every page
	 * that completes without an exception.
	 */
	private int countContinuousError = 0;

	public MangaDownloader(String mgTitle, int siteId,
			ListChapter lstChapter) {
		// Both indexes start at -1 so the first resume begins at chapter 0, page 0.
		mIndexChapComplete = -1;
		mIndexCurPage = -1;
		mMgTitle = mgTitle;
		mSiteId = siteId;
		mListChapter = lstChapter;

		if (mSiteId == SiteManager.SITE_MANGA_READER) {
			lstParams = new ArrayList<HeaderParam>();
			lstParams.add(new HeaderParam("Referer", "http://www.mangareader.net"));
		} else if (mSiteId == SiteManager.SITE_CENTRAL_MANGA) {
			lstParams = new ArrayList<HeaderParam>();
			lstParams.add(new HeaderParam("Referer", "http://centraldemangas.com.br"));
		}

		try {
			mCrawler = SiteManager.getCrawler(siteId);
		} catch (Exception e) {
		}
		// Status starts as paused, so a started thread waits in its pause loop until toggleState
		// or setDownloadStatus switches it to downloading.
		mDownloadStatus = MangaDownloader.STATE_PAUSE;
	}

	/**
	 * Example: with chapter index 2 complete and page 4 of the next chapter saved, the new thread
	 * starts at chapter 3, page 5. After a whole chapter completes, mIndexCurPage is -1, so the
	 * next chapter starts at page 0.
	 */
	public void resumeFromError() {
		mThread.stopDownload();

		SysUtil.log("------------------- RESUME DOWNLOAD AT- Chap: "
				+ (mIndexChapComplete + 1) + " - Page:" + (mIndexCurPage + 1));

		// go to next chapter
		mThread = new DownloadThread(mIndexChapComplete + 1, mIndexCurPage + 1);
		mThread.start();
	}

	public void startDownload() {
		// An empty or null list finishes immediately without starting a thread.
		if ( mListChapter == null || mListChapter.size() == 0){
			mDownloadStatus = STATE_FINISH;
			showPercent(100);
		} else {
			mThread = new DownloadThread(0, 0);
			mThread.start();
		}
	}

	public void stopDownload() {
		if (mThread != null)
			mThread.stopDownload();
	}

	private void showPercent(int percent) {
		// Both callers set STATE_FINISH before passing 100, so this downloader counts itself as
		// finished in the scan. The notification fires only when every listed downloader is
		// finished.
		if ( percent == 100){
			List<MangaDownloader> lstDownloader = DownloadMng.getInstance().getListDownloader();
			if ( lstDownloader != null){
				boolean isFullFinished = true;
				MangaDownloader downloader;
	            for (int i = lstDownloader.size() - 1; i >=0; i--) {
	            	downloader = lstDownloader.get(i);
	            	if ( downloader.getDownloadStatus() != MangaDownloader.STATE_FINISH ){
	            		isFullFinished = false;
	            		break;
	            	}
	            }

    			SysUtil.log("------------- Update notification");
	            if ( isFullFinished )
        			setFinishedNotification("Download finished");
			}
		}

		this.mPercentComplete = percent;
		if (mView != null)
			mView.setPercent(percent);
	}

	private void setFinishedNotification(String tickerText) {
		Context context = MyApplication.getContext();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.notification;
		CharSequence text = tickerText; // ticker-text
		long when = System.currentTimeMillis(); // notification time
		CharSequence contentTitle = "Mobi Manga"; // message title
		CharSequence contentText = "Download finished";

		Notification notification = new Notification(icon, text, when);

		Intent notifyIntent = new Intent(context, DownloaderActivity.class);

		PendingIntent intent = PendingIntent.getActivity(context,
				0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Auto-cancel removes the notification when tapped. The fixed id means each finish
		// replaces the previous notification, and the tap opens DownloaderActivity.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.setLatestEventInfo(context, contentTitle,
				contentText, intent);

		notificationManager.notify(BaseActivity.DOWNLOADER_NOTIFICATION_ID, notification);
	}

	private void showProgressText(String text) {
		this.mTextProgress = text;
		if (mView != null) {
			mView.setTextProgress(text);
		}
	}

	/**
	 * A finished downloader is left unchanged; an errored one gets a fresh thread through
	 * resumeFromError.
	 */
	public void toggleState() {
		if (mDownloadStatus == STATE_PAUSE)
			mDownloadStatus = STATE_DOWNLOAD;
		else if (mDownloadStatus == STATE_DOWNLOAD) {
			mDownloadStatus = STATE_PAUSE;
		} else if (mDownloadStatus == STATE_ERROR) {
			mDownloadStatus = MangaDownloader.STATE_DOWNLOAD;
			resumeFromError();
		}
	}

	public void pauseDownload() {
		if (mDownloadStatus == STATE_DOWNLOAD)
			mDownloadStatus = STATE_PAUSE;
	}

	public int getDownloadStatus() {
		return mDownloadStatus;
	}

	public void setDownloadStatus(int mDownloadStatus) {
		this.mDownloadStatus = mDownloadStatus;
	}

	public void setView(MangaDownloadView view) {
		this.mView = view;
	}

	/**
	 * Truncates, so 57.5 percent reports as 57.
	 */
	public int getPercentComplete() {
		return (int)this.mPercentComplete;
	}

	public String getTextProgress() {
		return mTextProgress;
	}

	public String getDownloadId() {
		return mDownloadId;
	}

	public int getSiteId() {
		return mSiteId;
	}

	public String getMangaTitle() {
		return mMgTitle;
	}

	public int getNumChapterDownload() {
		return mListChapter.size();
	}

	public String getPathStore(){
		return this.mPathStore;
	}

	class DownloadThread extends Thread {

		private int iChapIdxFrom;
		private int iPageIdxFrom;
		private boolean mInterupted = false;

		public DownloadThread(int iChapStartIdx, int iPageStartIdx) {
			this.iChapIdxFrom = iChapStartIdx;
			this.iPageIdxFrom = iPageStartIdx;
		}

		@Override
		public void run() {
			// Each chapter's share of the bar; for example, 4 chapters give 25 percent each.
			float shardPercent = 100.0f / mListChapter.size();
			if (shardPercent == 0)
				shardPercent = 1.0f;

			// Runs only in the first thread to reach here, so the id and folder are fixed for
			// later resumes.
			if ( !mGenDownloadId){
				mDownloadId = MangaDownloader.this.genDownloadId();

				mPathStore = OFFLINE_DIR + PATH_SEPR + mDownloadId;
				if ( mView != null )
					mView.setTextDestination(mPathStore);

				mGenDownloadId = true;
				mSdMng.makeDirs(mPathStore);
			}

			for (int i = iChapIdxFrom; i < mListChapter.size(); i++) {
				try {
					// pause download if needed
					if (mDownloadStatus == STATE_PAUSE) {
						// Polls every 200 ms and leaves early when this thread is stopped.
						while (mDownloadStatus == STATE_PAUSE) {
							if ( mInterupted)
								break;
							Thread.sleep(200);
						}
					}

					// a thread stopped before or during its pause ends here
					if ( mInterupted)
						break;

					// Storage problems raise MyException, which ends the thread in the error state
					// with no automatic retry.
					if (!mSdMng.isSdAvail())
						throw new MyException("SDCard is not available");
					if (!mSdMng.canWriteToSd())
						throw new MyException("SDCard is readonly");
					
					Chapter chap = mListChapter.get(i);

					// The chapter's own index plus one, used for the folder and the text; index 0
					// becomes chapter 1.
					int chapStt = chap.getChapterIndex() + 1;

					// download chapter
					mPercentComplete = i * shardPercent;
					float shownPercent = mPercentComplete;
					if ( shownPercent < 2)
						shownPercent = 2;
					showPercent((int) shownPercent);
					showProgressText("Parse chapter " + chapStt);

					List<String> lstPageLink = mCrawler
							.getListChapterPage(chap.getLink());
					// A chapter with no pages counts as complete and is skipped.
					if (lstPageLink == null || lstPageLink.size() == 0) {
						mIndexChapComplete = i;
						continue;
					}
					// With a 25 percent share and 10 pages each page adds 2.5, so page index 3 of
					// that chapter shows 50 + 7.5 = 57.
					float offsetPercent = shardPercent / lstPageLink.size();
					int totalPage = lstPageLink.size();

					// init directory
					String pathChapter = mPathStore + PATH_SEPR + "Chapter_" + SysUtil.formatNumber(chapStt, 3);
					if (!mSdMng.isDirExisted(pathChapter))
						mSdMng.makeDirs(pathChapter);

					// save to storage
					String pathFile = "", fileName = "", pageLink, imgLink, fileExt;
					float tmpPercent = mPercentComplete;

					for (int j = iPageIdxFrom; j <= totalPage - 1; j++) {
						SysUtil.log("--------- Down page:" + j);
						// The start page applies only to the first chapter this thread handles;
						// every later chapter starts at page 0.
						iPageIdxFrom = 0;
						pageLink = lstPageLink.get(j);
						if ( mInterupted)
							break;

						mPercentComplete = tmpPercent + j * offsetPercent;
						showPercent((int)mPercentComplete);
						showProgressText(String.format("Chapter %d-Page %d/%d", chapStt, j+1, totalPage));

						imgLink = mCrawler.getImageUrl(pageLink);
						pathFile = pathChapter + PATH_SEPR;

						byte[] data = null;
						System.gc();

						if (imgLink.contains(SiteManager.URL_DELIMITER)) {
							// A delimited link splits into at most two parts, which are downloaded
							// and merged into one image.
							String[] arrLink = imgLink.split(SiteManager.URL_DELIMITER, 2);
							if (arrLink.length == 2) { // if it is a split img
								data = SysUtil.downImageAndMerge(arrLink[0], arrLink[1], lstParams);
							}
						} else
							data = SysUtil.downImage(imgLink, lstParams);

						// An empty or missing download saves no file and leaves mIndexCurPage
						// unchanged. Files are named by 1-based page number, and an extension not
						// exactly three characters long becomes jpg.
						if (data != null && data.length != 0) {
							fileName = SysUtil.formatNumber(j+1, 3);
							fileExt = SysUtil.getFileExtension(imgLink);
							if (fileExt.length() != 3)
								fileExt = "jpg";
							fileName += "." + fileExt;

							mSdMng.writeBinaryFile(pathFile + fileName, data);

							mIndexCurPage = j;
						}

                	    Thread.sleep(50);

						// pause download if needed
						if (mDownloadStatus == STATE_PAUSE) {
							while (mDownloadStatus == STATE_PAUSE) {
								if ( mInterupted)
									break;
								Thread.sleep(200);
							}
						}

						countContinuousError = 0;
					}
					// a chapter left by a stopped thread is not complete
					if ( mInterupted)
						break;

					// Reached only when the page loop ran to the end, so resume moves on to the
					// next chapter at page 0.
					mIndexChapComplete = i;
					mIndexCurPage = -1;

				} catch (MyException ex) {
					mDownloadStatus = STATE_ERROR;
					showProgressText(ex.getMessage());
					if ( mView != null)
						mView.bindButtonText(STATE_ERROR, (int)mPercentComplete);

					break;
				} catch (Exception ex) {
					ex.printStackTrace();
					countContinuousError++;
					if ( countContinuousError > 3){
						countContinuousError = 0;
						mDownloadStatus = STATE_ERROR;
						showProgressText("Error download chapter");
						if ( mView != null)
							mView.bindButtonText(STATE_ERROR, (int)mPercentComplete);
					} else {
						SysUtil.log("---- Unknown download error - Sleep for a while before resume:" + countContinuousError);
						try{
							Thread.sleep(3000);
						} catch (Exception ex1){
						}
						resumeFromError();
					}
					break;
				}
			}//end for loop

			// Checked after every exit from the loop, so the run is marked finished only when the
			// last chapter index is complete.
			if ( mIndexChapComplete == mListChapter.size() -1 ){
				mDownloadStatus = STATE_FINISH;
				showPercent(100);
				showProgressText("Finish");
				if ( mView != null)
					mView.bindButtonText(STATE_FINISH, 100);
			}

			if ( mInterupted)
				SysUtil.log("------- Interupt download:" + MangaDownloader.this.mMgTitle);
		}

		public void stopDownload() {
			// Only sets a flag, which the thread checks at its pause loops and page boundaries; a
			// download already in progress runs until it returns.
			mInterupted = true;
		}
	}

	public String genCurrentDateTimeId() {
		Calendar cal = Calendar.getInstance();
		// Gives a 14-digit timestamp from the year down to the seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(cal.getTime());
	}

	/**
	 * Makes sure the base folder and its .nomedia marker exist; Android's media scanner skips
	 * folders holding that file. The id is the title cut to 20 characters and passed through
	 * stripBadCharacter, so equal titles share a folder.
	 */
	public String genDownloadId() {
		String tmpDir = OFFLINE_DIR;
		if (!mSdMng.isDirExisted(tmpDir)) {
			mSdMng.makeDirs(tmpDir);
		}

		tmpDir = OFFLINE_FILE;
		if (!mSdMng.isFileExisted(tmpDir)) {
			mSdMng.makeFile(OFFLINE_FILE);

			SysUtil.log("------- create no media file:" + tmpDir);
		} else {
			SysUtil.log("------- no need to create no media file:" + tmpDir);
		}

		String folderName = mMgTitle;
		if ( folderName.length() > 20)
			folderName = folderName.substring(0, 20);

		folderName = mSdMng.stripBadCharacter(folderName);

		return folderName;
	}
}
