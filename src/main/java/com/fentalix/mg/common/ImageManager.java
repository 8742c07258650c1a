/*
 * Loads bitmaps for image views on one background thread. It looks first in an in-memory map, then
 * in a file cache on external storage, then downloads over the network. displayImage shows a
 * cached bitmap at once and otherwise queues a request; a new request replaces any pending one for
 * the same view. The loader thread uses the queue list as its monitor and takes requests oldest
 * first. It stores each bitmap in the map and posts it to the handler, but only while the view's
 * tag still equals the URL.
 */
package com.fentalix.mg.common;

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
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ImageManager {

	/**
	 * Loaded bitmaps keyed by URL; the loader thread writes them and displayImage reads them, and
	 * Hashtable synchronizes each single call.
	 */
	private Hashtable<String, Bitmap> imageMap = new Hashtable<String, Bitmap>();

	private ImageQueue imageQueue = new ImageQueue();
	/**
	 * Only one worker exists; queueImage starts it on the first request because a Thread can be
	 * started only once.
	 */
	private Thread imageLoaderThread = new Thread(new ImageQueueManager());
	private boolean stop = false;
	private boolean pause = false;
	private File cacheDir;
	/**
	 * Set only when external storage was mounted at construction; otherwise getBitmap neither
	 * reads nor writes cache files.
	 */
	private boolean cacheDirReady = false;

	private final String DIR_CACHE = "MediaThumbs";

	public ImageManager(Context context) {
		// One step below normal priority, so loading yields to normal-priority threads such as the
		// one creating the views.
		imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			File sdir = Environment.getExternalStorageDirectory();
			cacheDir = new File(sdir, DIR_CACHE);
			cacheDirReady = true;
			if (!cacheDir.exists()){
				cacheDir.mkdirs();
			}
		}
	}

	public void displayImage(String url, ImageView imageView) {
		if (imageMap.containsKey(url))
			imageView.setImageBitmap(imageMap.get(url));
		else
			queueImage(url, imageView);
	}

	public void stopLoading() {
		SysUtil.log("---------- Stop image manager");
		this.stop = true;
	}

	public void pauseLoading() {
		SysUtil.log("---------- Pause image manager");
		this.pause = true;
	}

	public void resumeLoading() {
		SysUtil.log("---------- Resume image manager");
		this.pause = false;
	}

	/**
	 * Runs under the list lock so the loader never sees the list between Clean and add; notifyAll
	 * wakes the loader if it is waiting on an empty queue.
	 */
	private void queueImage(String url, ImageView imageView) {

		{
			ImageRef p = new ImageRef(url, imageView);
			synchronized (imageQueue.imageRefs) {
				// A view that asks for a new URL drops its older pending request, so only the
				// latest request per view is loaded.
				imageQueue.Clean(imageView);
				imageQueue.imageRefs.add(p);
				imageQueue.imageRefs.notifyAll();
			}
		}

		if (imageLoaderThread.getState() == Thread.State.NEW)
			imageLoaderThread.start();
	}

	private Bitmap getBitmap(String url) {

		Bitmap bitmap = null;
		// from cache dir
		File f = null;
		if (cacheDirReady) {
			// The cache file name is the URL's hash code as text, so a URL hashing to -12345 is
			// read from and written to MediaThumbs/-12345.
			String filename = String.valueOf(url.hashCode());
			f = new File(cacheDir, filename);
			try{
				Thread.sleep(100);
			} catch (Exception ex){
				ex.printStackTrace();
			}

			bitmap = BitmapFactory.decodeFile(f.getPath());
		}

		// A missing or undecodable cache file yields null here and falls through to the download.
		if (bitmap != null) {
			return bitmap;
		}

		// download from server
		SysUtil.log("-------------------------- Download img for url :" + url);
		try {
			URL iurl = new URL(url);
			URLConnection conn = iurl.openConnection();
			InputStream is = conn.getInputStream();

			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			if (cacheDirReady) {
				writeFile(bitmap, f);
			}
			SysUtil.log("----------------- Got img for url :" + url);
			return bitmap;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure in opening, reading or caching makes the caller skip this request.
			return null;
		}
	}

	private void writeFile(Bitmap bmp, File f) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			// PNG is lossless, so Android ignores the quality value 80.
			bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception ex) {
			}
		}
	}

	private class ImageQueue {
		private List<ImageRef> imageRefs = new ArrayList<ImageRef>();

		/**
		 * The index moves on only when nothing is removed, since a removal shifts the next element
		 * into slot i. Callers must hold the list lock.
		 */
		public void Clean(ImageView view) {
			for (int i = 0; i < imageRefs.size();) {
				if (imageRefs.get(i).imageView == view)
					imageRefs.remove(i);
				else
					++i;
			}
		}
	}

	private class ImageQueueManager implements Runnable {
		@Override
		public void run() {

			try {
				while (!ImageManager.this.stop) {
					// While paused the loader only sleeps in one-second steps, so queued requests
					// wait.
					if (pause) {
						try {
							Thread.sleep(1000);
							continue;
						} catch (Exception ex) {
						}
					}
					// The size is checked under the lock, so a request added before wait() is seen
					// and one added after it wakes the thread through notifyAll.
					ImageRef toLoad = null;
					synchronized (imageQueue.imageRefs) {
						if (imageQueue.imageRefs.size() == 0)
							imageQueue.imageRefs.wait();
						// Checked again after wait returns, since the thread can wake with the
						// list still empty.
						if (imageQueue.imageRefs.size() != 0)
							toLoad = imageQueue.imageRefs.remove(0);
					}

					if (toLoad != null) {

						Bitmap bmp = getBitmap(toLoad.url);
						if (bmp != null) {
							imageMap.put(toLoad.url, bmp);
							Object tag = toLoad.imageView.getTag();
							// A view reused for another URL since the request was queued keeps its
							// current image; the cast expects every tag to be a String.
							if (tag != null && ((String) tag).equals(toLoad.url)) {
								SysUtil.log("--------- set image view for url:"
										+ toLoad.url);

								BitmapDisplayer bmpDisplayer = new BitmapDisplayer(
										bmp, toLoad.imageView);
								// The displayer travels as the message object, so setImageBitmap
								// runs on the handler's thread instead of this worker.
								Message message = handler.obtainMessage(1, bmpDisplayer);
								handler.sendMessage(message);
							}
						}

					}

					// Clears the interrupt flag and ends the loop; an interrupt during wait or
					// sleep ends it through the catch below.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}

		}
	}

	private class ImageRef {
		public String url;
		public ImageView imageView;

		public ImageRef(String u, ImageView i) {
			url = u;
			imageView = i;
		}
	}

	private class BitmapDisplayer {
		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}
	}

	/**
	 * Created with no looper argument, so it is bound to the looper of the thread that constructs
	 * this ImageManager.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			BitmapDisplayer bmpDisplayer = (BitmapDisplayer) msg.obj;
			bmpDisplayer.imageView.setImageBitmap(bmpDisplayer.bitmap);
		}
	};
}
