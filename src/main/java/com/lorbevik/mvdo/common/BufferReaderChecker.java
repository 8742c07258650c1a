/*
 * Watchdog thread that checks every 2 seconds and closes br once lastDownloadSuccess is more than
 * 10 seconds old, stopping when downloadDone is set or on any error.
 */
package com.lorbevik.mvdo.common;

import java.io.BufferedReader;

public class BufferReaderChecker extends Thread {

	private static final long WAIT_TIME = 10 * 1000;
	public BufferedReader br;
	public long lastDownloadSuccess;
	public boolean downloadDone = false;

	public void run() {
		while (!downloadDone) {
			try {
				if (System.currentTimeMillis() - lastDownloadSuccess > WAIT_TIME) {

					br.close();
					break;
				}
				Thread.sleep(2000);
			} catch (Exception ex) {
				ex.printStackTrace();
				break;
			}
		}
	}
}
