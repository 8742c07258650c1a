/*
 * Watchdog thread that closes the shared stream bis once no download progress has been recorded
 * for more than 10 seconds, polling every 2 seconds until downloadDone is set.
 */
package com.fentalix.mg.common;

import java.io.BufferedInputStream;

public class BufferStreamChecker extends Thread {
	private static final long WAIT_TIME = 10000;
	public long lastDownloadSuccess;
	public boolean downloadDone = false;	
	public BufferedInputStream bis;
	
	@Override
	public void run(){
		while(!downloadDone){
			try{
				// lastDownloadSuccess must be set before start. Left at 0, idleTime is the whole
				// epoch time and the stream is closed on the first pass.
				long idleTime = (System.currentTimeMillis() - lastDownloadSuccess);
				SysUtil.logDownloader("-------------------------------- Checker buffer:" + idleTime);
				if(idleTime > WAIT_TIME){
					// noi nay download gan nhat lau qua, over time roi, can dong input stream lai
					SysUtil.logDownloader("---------------------------------");
					SysUtil.logDownloader("---------- Close tream cos slow response --");
					SysUtil.logDownloader("---------------------------------");
					bis.close();					
					return;
				}
				else{
					Thread.sleep(2000);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
				return;
			}			
		}		
		
		SysUtil.logDownloader("-------------------------------- Checker done!");
	}	
}
