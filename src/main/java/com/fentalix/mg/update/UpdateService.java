/*
 * Checks bookmarked manga for new chapters in the background and posts one notification listing
 * them. Each start command runs an UpdateTask. Its doInBackground loads bookmarks from BookmarkMng
 * and asks the crawler for each bookmark's site for the manga detail. When the site reports more
 * chapters than the stored total, it saves the new total with the updated flag set to "1". It
 * returns a short message naming up to two updated titles, and onPostExecute shows it as a
 * notification that opens ListFavoriteActivity, then stops the service for that start.
 */
package com.fentalix.mg.update;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.norravia.app.mg.ListFavoriteActivity;
import com.fentalix.manga.reader.R;
import com.fentalix.mg.bean.Bookmark;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.scrawler.BaseCrawler;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.sql.BookmarkMng;

import java.util.List;

public class UpdateService extends IntentService
{
	private NotificationManager mManager;
	
	public UpdateService() {
		super("MyService");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
		
	@Override
	public void onCreate() 
	{	
		super.onCreate(); 
	}
	
	/**
	 * Passing startId lets the task's stopSelf(startId) stop the service only if no newer start
	 * arrived meanwhile; START_STICKY asks the system to recreate the service if it is killed.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) 
	{	
		UpdateTask task = new UpdateTask(startId);
		task.execute();
		// The work runs in an AsyncTask rather than onHandleIntent, which is left empty; the task
		// stops the service when it is done.
		return START_STICKY;
	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy(); 
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
	}
	
	private class UpdateTask extends AsyncTask<Void, Void, String>
	{
		private final int startId;

		UpdateTask(int startId) {
			this.startId = startId;
		}

		@Override
		protected String doInBackground(Void... params) 
		{
			List<Bookmark> lstBm = BookmarkMng.getInstance().getListBookmark(getApplicationContext());
			int iLoop = lstBm.size();
			int countUpdate  = 0;
			String strLstTitle = "";
			// At most this many titles are named in the message; further updates only add an
			// ellipsis.
			int iMaxTitle = 2;
			Manga mgUpdate;
			Bookmark bm;
			
			for (int i = 0; i < iLoop; i++ )
			{
				try
				{
					bm= lstBm.get(i);
					int iSiteId = bm.getSiteId();
					// Site id 1 is not checked for updates
					if (iSiteId == SiteManager.SITE_MANGA_OFFLINE)
						continue;
					
					BaseCrawler crawler = SiteManager.getCrawler(iSiteId);
					
					mgUpdate = crawler.getMangaDetail(bm.getMangaLink(), bm.getMangaTitle());
					SysUtil.log("--- Update:" + mgUpdate.getTitle());
					if (mgUpdate == null || mgUpdate.isLicensed())
						continue;
					
					boolean isUpdate = false;
					int iTotalChapterOnwebsite = mgUpdate.getTotalChapter();
					// A stored total of 0 is never flagged; for example, a stored 10 against 12 on
					// the site marks the bookmark updated and stores 12.
					if (iTotalChapterOnwebsite > bm.getTotalChapter()
						&& bm.getTotalChapter() > 0)
					{
						bm.setTotalChapter(iTotalChapterOnwebsite);
						bm.setUpdated("1");
						isUpdate = true;
						++countUpdate;
						if (countUpdate == 1)
							strLstTitle += bm.getMangaTitle();
						else if (countUpdate <= iMaxTitle)
							strLstTitle += ", " + bm.getMangaTitle();
					}
					
					if (isUpdate)
					{
						BookmarkMng.getInstance().updateBookmark(getApplicationContext(),
								bm.getId(),
								bm.getPageIdx(), 
								bm.getChapterIdx(), 
								bm.getChapterLink(),
								bm.getTotalChapter(), 
								bm.getCompletedStatus(),
								bm.getUpdated());
					}
					
					// Pauses one second between site requests; bookmarks skipped by continue or
					// failing with an exception move on without the pause.
					Thread.sleep(1000);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}	
			
			// With updated titles A, B and C this gives "A, B ... has released new chapters"; with
			// none the result is empty and no notification follows.
			String ret = strLstTitle == "" ? "" : (strLstTitle 
					+ (countUpdate > iMaxTitle ? " ..." : "")
					+ " has released new chapters");
			
			return ret;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			
			if (result != null && result != "")
			{	
				Context context = getApplicationContext();
				mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
								
				Intent intent = new Intent(context, ListFavoriteActivity.class);
				
				//display notification
				Notification noti = new Notification(R.drawable.notification_bm, result,System.currentTimeMillis());			
		        // These flags bring an existing ListFavoriteActivity to the top instead of
		        // stacking a new copy of it.
		        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);		                
		        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(),
		                0, intent,PendingIntent.FLAG_UPDATE_CURRENT); 
		        noti.flags |= Notification.FLAG_AUTO_CANCEL;
		        noti.setLatestEventInfo(context, "Pocket Manga", result, pendingNotificationIntent);
		                
		        // A fixed id of 0 means each new notification replaces the previous one.
		        int SERVER_DATA_RECEIVED = 0; 
		        mManager.notify(SERVER_DATA_RECEIVED, noti); 
			}
			// Runs whether or not a notification was shown, ending this start's work.
			stopSelf(startId);
		}		
	}	
}
