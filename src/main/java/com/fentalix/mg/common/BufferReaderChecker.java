package com.fentalix.mg.common;

import java.io.BufferedReader;

/**
 * Watchdog thread that closes br when lastDownloadSuccess is more than 10 seconds old. The
 * downloader must keep that time updated and set downloadDone to stop it.
 */
public class BufferReaderChecker extends Thread {
	private static final long WAIT_TIME = 10000;
	public long lastDownloadSuccess;
	public boolean downloadDone = false;	
	public BufferedReader br;
	
	public void run(){
		while(!downloadDone){
			try{
				if((System.currentTimeMillis() - lastDownloadSuccess) > WAIT_TIME){
					// noi nay download gan nhat lau qua, over time roi, can dong input stream lai
					br.close();
					break;
				}
				else{
					Thread.sleep(2000);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
				break;
			}			
		}		
	}
}
