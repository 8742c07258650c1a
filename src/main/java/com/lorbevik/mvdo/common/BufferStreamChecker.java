/*
 * Watchdog thread for a BufferedInputStream: every 2 seconds it logs the time since
 * lastDownloadSuccess. It closes bis once that exceeds 10 seconds, and it ends on that close, on
 * any error or when downloadDone is set.
 */
package com.lorbevik.mvdo.common;

import java.io.BufferedInputStream;

public class BufferStreamChecker extends Thread {

	private static final long WAIT_TIME = 10 * 1000;
	public BufferedInputStream bis;
	public long lastDownloadSuccess;
	public boolean downloadDone = false;

	public void run() {
		while (!downloadDone) {
			try {
				// If lastDownloadSuccess was never set it is 0, so the difference is huge and the
				// first check closes the stream at once.
				long tmp = System.currentTimeMillis() - lastDownloadSuccess;
				SysUtil.logDownloader("-------------------------------- Checker buffer:"
						+ tmp);
				// After the close, the downloading thread's next read on bis fails, which ends a
				// stalled transfer; the owner must keep lastDownloadSuccess current after each
				// successful read.
				if (tmp > WAIT_TIME) {
					SysUtil.logDownloader("---------------------------------");
					SysUtil.logDownloader("---------- Close tream cos slow response --");
					SysUtil.logDownloader("---------------------------------");

					bis.close();
					return;
				}
				Thread.sleep(2000);
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
		SysUtil.logDownloader("-------------------------------- Checker done!");
	}
}
