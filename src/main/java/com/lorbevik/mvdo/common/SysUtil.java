/*
 * Static helpers for string checks, logging, raw resources and HTTP fetches. getHtmlContent and
 * downImage share the same request steps. Each first passes the URL through
 * escapeUrlSpecialCharacters, sends the same browser User-Agent and a gzip/deflate
 * Accept-Encoding, then wraps the response in a decompressor chosen from Content-Encoding.
 * downImage collects the body bytes in 5 KB reads. Alongside the reads, a BufferStreamChecker is
 * given the stream, the time of each successful read and a done flag. downImageBitmap decodes
 * those bytes. Both fetches block the calling thread.
 */
package com.lorbevik.mvdo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lorbevik.mvdo.crawler.bean.HeaderParam;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.util.ByteArrayBuffer;

public class SysUtil {
	private static final String DATE_FORMAT = "E, MMM-dd";
	
	/**
	 * Returns true for null or for a string equal to SysGlobal.NULL_STRING. A string of only
	 * spaces returns false.
	 */
	public static boolean isStringNull(String str){
		return ((str == null) || str.equals(SysGlobal.NULL_STRING));
	}
	/**
	 * Left-pads with zeros up to len. For example, (7, 3) gives "007", while (1234, 2) stays
	 * "1234" because the loop never runs.
	 */
	public static String formatNumber(int no, int len){
		String strNo = String.valueOf(no);
		while (strNo.length() < len){
			strNo = "0" + strNo;			
		}		
		return strNo;
	}
	public static void saveSharedPreferences(String key, int value){
	}
	public static int getIntSharedPreferences(String key, int defaultVal){
		return 0;
	}
	/**
	 * Blocks while the request runs. It returns true only if getContent finishes without an
	 * IOException, which covers DNS failures too.
	 */
	public static boolean isInternetReachable()
	{
	    try {
	        //make a URL to a known source
	        URL url = new URL("http://www.google.com");	        
	        HttpURLConnection urlConnect = (HttpURLConnection)url.openConnection();
	        Object objData = urlConnect.getContent();	        
	        System.out.println(objData);
	        return true;
	    } catch (UnknownHostException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return false;
	}
	/**
	 * Joins lines with no separator, so line breaks in the resource are dropped. If an IOException
	 * occurs while reading, it returns an empty string.
	 */
	public static String readTextRes(Context context, int id){
		InputStream is = context.getResources().openRawResource(id);		
		BufferedReader br = new BufferedReader(new InputStreamReader(is));		
		StringBuffer buff = new StringBuffer();		
		try {
			String s;
			while ((s = br.readLine()) != null){
				buff.append(s);
			}
			is.close();
			br.close();
			return buff.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Encodes extra, a space, the trimmed title and ",video" as one query. For example, extra
	 * "Show" and title " Pilot " give "Show+Pilot%2Cvideo". If anything throws, the raw title is
	 * appended unencoded.
	 */
	public static String genUrlYoutube(String title, String extra){
		String url = "https://www.youtube.com/results?search_query=";		
		try {
			title = title.trim();
			String q = new StringBuilder().append(extra).append(" ").append(title).append(",video").toString();
			url += URLEncoder.encode(q, "UTF-8");
			return url;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new StringBuilder().append(url).append(title).toString();
	}	
	/**
	 * Throws if the status is not 200. Lines are joined without newlines. Gzip and deflate bodies
	 * are decompressed according to Content-Encoding.
	 */
	public static String getHtmlContent(String strUrl) throws Exception{
		// Escaping runs before URL parsing, so spaces and other unsafe characters in the input do
		// not break the request.
		String escapedUrl = escapeUrlSpecialCharacters(strUrl);
		URL url = new URL(escapedUrl);
		URLConnection conn = url.openConnection();		
		// A scheme such as file: gives a connection that is not HTTP, and it is rejected before
		// any request is made.
		if (!(conn instanceof HttpURLConnection)) {
            throw new IOException("Invalid url or connection error");
		}
		String ret = "";
		InputStream in = null;
		try {
			//---- Set connection params ----
			HttpURLConnection httpConn = (HttpURLConnection) conn;			
			httpConn.setAllowUserInteraction(false);
	        httpConn.setInstanceFollowRedirects(true);
	        httpConn.setRequestMethod("GET");
	        // Compressed bodies are requested here, so the response must be unwrapped below
	        // according to Content-Encoding.
	        httpConn.setRequestProperty("Accept-Encoding", "gzip,deflate");
	        httpConn.setRequestProperty("User-Agent",
	                "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.3) Gecko/20101026 Firefox/3.6.12");
	        //---- Read data ----
	        httpConn.connect();	        
	        int response = httpConn.getResponseCode();
	        // Redirects are followed, so this is the final response's code. A 200 is the only
	        // status accepted.
	        if (response != HttpURLConnection.HTTP_OK){
	        	throw new IOException("Http error code:" + response);
	        }
	        String encoding = httpConn.getContentEncoding();
	        if ((encoding != null) && (encoding.equalsIgnoreCase("gzip"))){
	        	in = new GZIPInputStream(httpConn.getInputStream());
	        } else if ((encoding != null) && (encoding.equalsIgnoreCase("deflate"))){
	        	in = new InflaterInputStream(httpConn.getInputStream(), new Inflater());
	        } else {
	        	in = httpConn.getInputStream();
	        }
	        if (in == null){
	        	throw new IOException("Null http input stream");
	        }
		} catch (UnknownHostException uhEx){
			uhEx.printStackTrace();
			throw new Exception("Unable to reach host. Please check your internet connection");
		} catch (Exception ex){
			// The non-200 IOException thrown above also lands here, so the caller gets this
			// generic connection message instead of the status code.
			ex.printStackTrace();
			throw new Exception("Error in making connection. Please check your internet connection");
		}		
		BufferedReader buffReader;
		try {
			// Decodes with the platform default charset, whatever charset the response declares.
			buffReader = new BufferedReader(new InputStreamReader(in), 8192);
			StringBuffer result = new StringBuffer();			
			while (true){
				String inputLine = buffReader.readLine();
				if (inputLine == null){
					break;
				}
				result.append(inputLine);
			}
			in.close();
			buffReader.close();
			ret = result.toString();
		} catch (Exception ex) {
			// Any failure while reading or closing is reported as this one message.
			throw new Exception("Error in reading data");
		}
		return ret;
	}
	/**
	 * Requires a dot that is not the first character and at least two characters after it. For
	 * example, "a.mp4" gives "mp4" and "v.ts" gives "ts", but "a.b" and ".mp4" give "".
	 */
	public static String getFileExtension(String filePath){
		int dotPos = filePath.lastIndexOf(".");
		if ((dotPos > 0) && (dotPos < filePath.length()-2)){
			return filePath.substring(dotPos+1);
		} else {
			return "";
		}
	}
	/**
	 * Writes under the downloader tag no matter what SysConfig.LOG_ON is set to.
	 */
	public static void logDownloader(String msg){
		Log.v(SysGlobal.DOWNLOADER_LOG, msg);
	}
	public static void log(String msg){		
		if (SysConfig.LOG_ON){
			Log.v(SysGlobal.MY_LOG,msg);		
		}
	}
	
	/**
	 * Logs with the ad tag.
	 */
	public static void logAd(String msg){		
		if (SysConfig.LOG_ON){
			Log.v(SysGlobal.AD_LOG,msg);		
		}
	}
	
	/**
	 * 
	 * @return with format "E, MMM-dd" (ex: Sun, Jan-01)
	 */
	public static String getCurrentDate(){
		// Builds a new formatter on each call, using the default locale and time zone.
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		Date date = new Date();
		return dateFormat.format(date);		
	}
	/**
	 * Each character that is not allowed is encoded on its own as UTF-8, e.g. a space becomes "%20".
	 * On any exception the input is returned unchanged.
	 */
	public static String escapeUrlSpecialCharacters(String input){
		//---- Keep letters, digits and - _ . : / ? % & = ; encode everything else
		StringBuilder resultStr = new StringBuilder();		
		// '%' counts as allowed, so an escape already present, such as "%20", passes through
		// unchanged.
		try {
			for (char ch: input.toCharArray()) {
			    if (isSafe(ch)) {
			        resultStr.append(ch);
			    } else {
			        // URLEncoder turns a space into '+', and the replace turns that into "%20". A
			        // literal '+' becomes "%2B" first, so the replace does not touch it. For
			        // example, "a b+c" becomes "a%20b%2Bc".
			        resultStr.append(URLEncoder.encode("" + ch, "UTF-8").replace("+", "%20"));
			    }
			}
			input = resultStr.toString();		
		} catch (Exception e) {
		}
		return input;
	}
	/**
	 * Only ASCII letters, digits and the seven listed symbols count as allowed. Every other
	 * character, including '#' and non-ASCII letters, gets encoded.
	 */
	private static boolean isSafe(char ch) {
        return	(ch >= 'A' && ch <= 'Z') ||
            	(ch >= 'a' && ch <= 'z') ||
            	(ch >= '0' && ch <= '9') ||
            	("-_.:/?%&=").indexOf(ch) >= 0;
	}
	
	/**
	 * BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so callers must
	 * handle a null bitmap as well as exceptions.
	 */
	public static Bitmap downImageBitmap(String imgUrl, List<HeaderParam> lstParams) throws Exception {
		byte[] data = downImage(imgUrl, lstParams);
		if (data != null){
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			return bm;
		}
		return null;
	}
	
	/**
	 * Returns the whole decompressed response body. It logs to the downloader tag and rethrows any
	 * exception after marking the checker done.
	 */
	public static byte[] downImage(String imageUrl, List<HeaderParam> lstParams) throws Exception {
		BufferStreamChecker checker = new BufferStreamChecker();
		try {			
			String escapedImageUrl = escapeUrlSpecialCharacters(imageUrl);
			logDownloader("====================================");
			logDownloader("url:" + escapedImageUrl);
		    URL url = new URL(escapedImageUrl);
		    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		    
		    urlConnection.setRequestMethod("GET");
		    urlConnection.setDoOutput(false);
		    // Only the connection phase has a 10-second limit. No read timeout is set on the
		    // connection.
		    urlConnection.setConnectTimeout(10000);
		    urlConnection.setAllowUserInteraction(false);
		    urlConnection.setRequestProperty("Accept-Encoding", "gzip,deflate");
		    urlConnection.setRequestProperty("User-Agent",
	                "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.3) Gecko/20101026 Firefox/3.6.12");
		    //Add more request properties
		    if ((lstParams != null) && (lstParams.size()>0)){
		    	// Extra headers are applied after the defaults, so a parameter named User-Agent or
		    	// Accept-Encoding replaces the default value.
		    	for (HeaderParam p: lstParams){
		    		urlConnection.setRequestProperty(p.param, p.value);
		    	}
		    }		    
		    urlConnection.connect();
		    
		    logDownloader("Connect success!");
		    
		    // For 404 or 410 responses, HttpURLConnection throws FileNotFoundException here, which
		    // the first catch handles.
		    InputStream is = urlConnection.getInputStream();
		    if ("gzip".equalsIgnoreCase(urlConnection.getContentEncoding())) {
		    	is = new GZIPInputStream(is);
		    } else if ("deflate".equalsIgnoreCase(urlConnection.getContentEncoding())) {
		    	is = new InflaterInputStream(is, new Inflater());
		    }
		    BufferedInputStream bis = new BufferedInputStream(is);
		 
		    // Starts with 51200 bytes of capacity and grows as blocks are appended.
		    ByteArrayBuffer baf = new ByteArrayBuffer(51200);
		    int buffSize = 5*1024;
		    byte[] buff = new byte[buffSize];
		    int totalRead = 0;
		    // The stream and the starting timestamp are set before start, so the checker has both
		    // from the moment it begins.
		    checker.bis = bis;
		    checker.lastDownloadSuccess = System.currentTimeMillis();
		    checker.start();
		    while (true){
		    	//---- Try to read in buff
		    	int nBlock = bis.read(buff, 0, buff.length);
		    	if (nBlock < 0){
		    		//---- No more data
		    		break;
		    	}
		    	//---- Append into bytebuff
		    	baf.append(buff, 0, nBlock);
		    	totalRead += nBlock;
		    	//--- Update timer
		    	checker.lastDownloadSuccess = System.currentTimeMillis();
		    }
		    // Set before closing the streams. Both catch blocks set it as well, so each exit path
		    // through the read marks the checker done.
		    checker.downloadDone = true;
		    byte[] data = baf.toByteArray();
		    bis.close();
		    is.close();
		    logDownloader("---- Connection finish!");
		    return data;		    
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			checker.downloadDone = true;
			logDownloader(" ****** Exception down image:" + ex.getMessage());
			throw ex;
		} catch (Exception ex){
			ex.printStackTrace();
			checker.downloadDone = true;
			logDownloader(" ****** Exception down image:" + ex.getMessage());
			throw ex;
		}
	}	
}
