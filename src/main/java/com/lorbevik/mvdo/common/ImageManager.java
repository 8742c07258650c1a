/*
 * Loads images into ImageViews in the background. displayImage shows a bitmap already held in
 * memory or queues a request. One loader thread takes requests oldest first, tries the file cache
 * on external storage and then the network, and keeps the result in memory and on disk. It then
 * posts the bitmap to the Handler, which sets it on the view only if the view's tag still equals
 * the URL. Queueing a view drops its earlier pending requests. stopLoading ends the loader for
 * good, while pauseLoading makes it idle in one-second sleeps.
 */
package com.lorbevik.mvdo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ImageManager {

	/**
	 * Bitmaps keyed by URL, filled by the loader thread; this class never removes entries.
	 */
	private Hashtable<String, Bitmap> imageMap = new Hashtable<String, Bitmap>();
	private ImageQueue imageQueue = new ImageQueue();
	/**
	 * Started on the first queued request. A Thread cannot be restarted, so after stopLoading lets
	 * the loop end, queued requests are never served by this manager again.
	 */
	private Thread imageLoaderThread = new Thread(new ImageQueueManager());
	private boolean stop = false;
	private boolean pause = false;
	/**
	 * True only if external storage was mounted at construction; when false, images are always
	 * downloaded and never read from or written to disk.
	 */
	private boolean cacheDirReady = false;

	private File cacheDir;
	private final String DIR_CACHE = "MediaThumbs";

	public ImageManager(Context context) {
		imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			cacheDir = new File(sdDir, DIR_CACHE);
			cacheDirReady = true;
			if (!cacheDir.exists())
				cacheDir.mkdirs();
		}
	}

	// Handler to display images.
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// The Handler was created on the thread that constructed the manager, so this runs
			// there and not on the loader thread.
			BitmapDisplayer bmpDisplayer = (BitmapDisplayer) message.obj;
			bmpDisplayer.imageView.setImageBitmap(bmpDisplayer.bitmap);
		}
	};

	public void displayImage(String url, ImageView imageView) {
		// A hit sets the bitmap right away on the caller's thread and skips the queue; on a miss
		// the view keeps its current image until the loader posts the new one.
		if (imageMap.containsKey(url)) {
			imageView.setImageBitmap(imageMap.get(url));
		} else {
			queueImage(url, imageView);
		}
	}

	public void stopLoading() {
		SysUtil.log("---------- Stop image manager");
		stop = true;
	}
	
	public void pauseLoading(){
		SysUtil.log("---------- Pause image manager");
		pause = true;
	}

	public void resumeLoading(){
		SysUtil.log("---------- Resume image manager");
		pause = false;
	}
	private void queueImage(String url, ImageView imageView) {

		ImageRef p = new ImageRef(url, imageView);
		synchronized (imageQueue.imageRefs) {
			// Clean up the queue so only the newest image to be displayed...
			imageQueue.Clean(imageView);
			imageQueue.imageRefs.add(p);
			// Wakes the loader if it is waiting on an empty queue; this must run while holding the
			// list's monitor, as it does here.
			imageQueue.imageRefs.notifyAll();
		}

		// Start thread if it's not started yet
		if (imageLoaderThread.getState() == Thread.State.NEW)
			imageLoaderThread.start();
	}

	/**
	 * Tries the disk file first and then the network, and returns null if both fail; a downloaded
	 * bitmap is written to disk only when the cache directory was ready.
	 */
	private Bitmap getBitmap(String url) {
		Bitmap bitmap = null;
		File f = null;
		if (cacheDirReady) {
			// Images are identified by the hash code of their URL.
			String filename = String.valueOf(url.hashCode());
			f = new File(cacheDir, filename);
			// decodeFile returns null for a missing or unreadable file, which sends control to the
			// download branch.
			bitmap = BitmapFactory.decodeFile(f.getPath());
		}

		if (bitmap == null) {
			// from web
			SysUtil.log("-------------------------- Download img for url :"
					+ url);
			try {
				InputStream is = new URL(url).openConnection().getInputStream();
				// If the bytes are not an image this is null; writeFile's catch absorbs the
				// resulting failure and getBitmap returns null.
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				if (cacheDirReady)
					writeFile(bitmap, f);
				SysUtil.log("----------------- Got img for url :" + url);
			} catch (Exception ex) {
				ex.printStackTrace();
				bitmap = null;
			}
		}
		return bitmap;
	}

	private void writeFile(Bitmap bmp, File f) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			// PNG is lossless, so the quality value 80 has no effect on the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Close errors are ignored so that a write failure never reaches getBitmap.
			try {
				if (out != null)
					out.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Pairs one requested URL with the view that asked for it.
	 */
	private class ImageRef {
		public String url;
		public ImageView imageView;

		public ImageRef(String u, ImageView i) {
			url = u;
			imageView = i;
		}
	}

	private class ImageQueue {
		private List<ImageRef> imageRefs = new ArrayList<ImageRef>();

		// removes all instances of this imageView
		public void Clean(ImageView view) {
			// The index advances only when nothing was removed, so the element shifted into place
			// after a removal is still checked; the caller holds the list's monitor.
			for (int i = 0; i < imageRefs.size();) {
				if (imageRefs.get(i).imageView == view)
					imageRefs.remove(i);
				else
					++i;
			}
		}
	}

	private class ImageQueueManager implements Runnable {
		/**
		 * Each pass sleeps while paused, waits for work, takes the oldest request, loads it and
		 * hands it to the Handler if the view still wants that URL. The loop ends on the stop
		 * flag, an interrupt, or an uncaught runtime exception.
		 */
		public void run() {
			try {
				while (!stop) {
					
					//Sleep if pause
					if (pause)
						try{
							Thread.sleep(1000);
							
							continue;
						}catch (Exception ex){
							
						}
					
					// thread waits until there are images in the
					// queue to be retrieved
					synchronized (imageQueue.imageRefs) {
						// stop is read only at the top of the loop, so a thread waiting here ends
						// only after the next queued request or an interrupt, which leaves through
						// the outer catch.
						if (imageQueue.imageRefs.size() == 0) {
							imageQueue.imageRefs.wait();
						}
					}

					// when we have images to be loaded
					if (imageQueue.imageRefs.size() != 0) {
						ImageRef imageToLoad;

						synchronized (imageQueue.imageRefs) {
							imageToLoad = imageQueue.imageRefs.remove(0);
						}
						Bitmap bmp = getBitmap(imageToLoad.url);

						// A failed load is dropped and not retried; the view keeps its previous
						// image.
						if (bmp != null) {
							// Stored even when the view no longer wants this URL, so a later
							// displayImage for it hits memory.
							imageMap.put(imageToLoad.url, bmp);
							// Only a view whose tag is a String equal to this URL gets the bitmap,
							// which discards results for views reused for another URL. A tag of
							// another type throws ClassCastException, which ends the loader
							// because only InterruptedException is caught.
							Object tag = imageToLoad.imageView.getTag();

							// Make sure the view still wants this image
							if (tag != null
									&& ((String) tag).equals(imageToLoad.url)) {
								SysUtil.log("--------- set image view for url:"
										+ imageToLoad.url);
								BitmapDisplayer bmpDisplayer = new BitmapDisplayer(
										bmp, imageToLoad.imageView);
								// The message carries the bitmap and view to the Handler, which
								// sets the image on its own thread.
								Message message = handler.obtainMessage(1,
										bmpDisplayer);
								
								handler.sendMessage(message);
							}
						}
					}

					// Thread.interrupted clears the flag as it checks it, so an interrupt arriving
					// between requests ends the loop here.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	// Used to display bitmap in the UI thread
	private class BitmapDisplayer {
		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}
	}
}
