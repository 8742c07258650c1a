/*
 * Keeps two values for a rating prompt, an access count and a rate-action state, as a small JSON
 * object in a file under the QuickManga folder through SDCardMng. The singleton loads the file
 * when it is created; callers change the public fields and call writeConfig to save them. clear
 * drops the instance, so the next getInstance rereads the file.
 */
package com.fentalix.mg.common;

import com.fentalix.mg.service.SDCardMng;

import java.io.File;

import org.json.JSONObject;

public class RateMng {
	public static final int RATE_NOT_DETERMINE = 0;
	public static final int RATE_DONE = 1;
	private static final String OFFLINE_FOLDER = "QuickManga";
	private static final String SEPR = File.separator;
	private static final String FILE_NAME = "rate.dat";
	private static final String PATH_FILE_RATE = OFFLINE_FOLDER + SEPR + FILE_NAME;
	
	public int countAccess;
	public int rateAction;
	
	public static RateMng instance; 

	public static RateMng getInstance() {
		if(instance == null){
			instance = new RateMng();
		}
		return instance;
	}
	
	public static void clear(){
		instance = null;
	}
	
	private RateMng(){
		countAccess = 0;
		rateAction = RATE_NOT_DETERMINE;
		readConfig();
	}
	
	/**
	 * With no file, creates the folder if needed and writes a fresh count 0 and
	 * RATE_NOT_DETERMINE; if that write throws, or an existing file cannot be read or parsed, the
	 * state becomes count 0 and RATE_DONE.
	 */
	public void readConfig(){
		SDCardMng sdMng = new SDCardMng();
		SysUtil.log("----------- Start read config" );	
		if(!sdMng.isFileExisted(PATH_FILE_RATE)){
			if(!sdMng.isDirExisted(OFFLINE_FOLDER)){
				// Make offline folder
				sdMng.makeDirs(OFFLINE_FOLDER);
			}
			
			try{
				initRateState();
				countAccess = 0;
				rateAction = RATE_NOT_DETERMINE;
			}catch(Exception ex){
				ex.printStackTrace();
				countAccess = 0;
				rateAction = RATE_DONE;
			}
			
		}else {
			try {
				String json = sdMng.readTextFile(PATH_FILE_RATE);
				JSONObject jsonObj = new JSONObject(json);	
				
				// Both keys must be present as ints; a missing "action" or "count" throws and
				// sends control to the RATE_DONE fallback.
				rateAction = jsonObj.getInt("action");
				countAccess = jsonObj.getInt("count");
				SysUtil.log("----------- Read rate file success - count:" + countAccess + " - action:" + rateAction );	
				
			} catch (Exception e) {
				e.printStackTrace();
				countAccess = 0;
				rateAction = RATE_DONE;
			}
		}		
	}
	
	/**
	 * Rethrows any failure so readConfig can pick the RATE_DONE fallback instead of assuming the
	 * file was written.
	 */
	private void initRateState() throws Exception{
		try{
			JSONObject json = new JSONObject();
			json.put("count", 0);
			json.put("action", RATE_NOT_DETERMINE);
			String data = json.toString();
			
			SDCardMng sdMng = new SDCardMng();
			sdMng.writeTextFile(data, PATH_FILE_RATE);
			
			SysUtil.log("----------- Init rate file success");			
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Replaces the whole file with the current field values; failures are only printed, so the
	 * values in memory can then differ from the file.
	 */
	public void writeConfig(){
		String json = "";
		try {
			JSONObject jsonObj = new JSONObject();			
			jsonObj.put("count", countAccess);
			jsonObj.put("action", rateAction);
			json = jsonObj.toString();
			
			SDCardMng sdMng = new SDCardMng();
			sdMng.writeTextFile(json, PATH_FILE_RATE);
			
			SysUtil.log("----------- Write config file success - count:" + countAccess + " - action:" + rateAction);	
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}
	
}
