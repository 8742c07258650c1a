/*
 * Gives each site crawler the shared HTTP fetching it builds on: subclasses parse seasons,
 * episodes and video links, and they fetch pages through the GET, POST or header-only helpers.
 * Each helper escapes the URL through SysUtil, asks for gzip or deflate, sends a browser
 * User-Agent and applies caller headers last. Failures are rethrown as an Exception carrying one
 * of the message constants, with unknown hosts reported apart. GET bodies are served from and
 * stored in HtmlCache, keyed by the escaped URL, while POST bodies and header lookups are not
 * cached.
 */
package com.lorbevik.mvdo.crawler;

import com.lorbevik.mvdo.cache.HtmlCache;
import com.lorbevik.mvdo.common.BufferReaderChecker;
import com.lorbevik.mvdo.common.SysUtil;
import com.lorbevik.mvdo.crawler.bean.HeaderParam;
import com.lorbevik.mvdo.crawler.bean.ListEpisode;
import com.lorbevik.mvdo.crawler.bean.ListSeason;
import com.lorbevik.mvdo.crawler.bean.VideoLink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public abstract class BaseCrawler {
	private final String MSG_HTTP_ERROR = "Error in making connection";
	private final String MSG_DATA_ERROR = "Error in reading data";
	
	/**
	 * Holds the site id set by the constructor, which subclasses pass into the beans they build.
	 */
	public int siteId = -1;
	
	private final String MSG_HTTP_CONNECTION_INSTANCE = "Error in making connection (Error 101)";
	private final String MSG_HTTP_ERROR_CODE = "Error in making connection (Error 102)";
	private final String MSG_HTTP_STREAM_NULL = "Error in making connection (Error 103)";
	protected final String MSG_HTTP_ERROR_UNKNOWN = "Error in making connection (Error 104)";
	public final String MSG_ERROR_PARSING = "Parsing error. Please try again";
	protected final String MSG_HTTP_UNKNOWN_HOST = "Unable to reach host. Please check your internet connection";
	
	protected final String MSG_DATA_READ_STREAM_ERROR = "Error in reading data (Error 201)";
	protected final String MSG_ERROR_PARSING_EPISODE_VDO = "This episode video's link is broken. Please try other source";
	
	public abstract ListEpisode getListEpisode(String seasonLink) throws Exception;
	public abstract ListSeason getListSeason() throws Exception;
	public abstract List<VideoLink> getEpisodeLinks(String episodeLink) throws Exception;
	
	public BaseCrawler(int siteId) {
		this.siteId = siteId;
	}
	
	/**
	 * get html source with POST method.
	 */
	public String getHtmlPostContent(String url, String[] params) throws Exception {
		return getHtmlPostContent(url, params, null);
	}
	
	/**
	 * get html source with header param and POST method.
	 */
	public String getHtmlPostContent(String url, String[] params, List<HeaderParam> lstParams) throws Exception {
		String strUrl = SysUtil.escapeUrlSpecialCharacters(url);
		
		// Created before the try so that both catch blocks can mark it done, even when the failure
		// comes before it was started.
		BufferReaderChecker checker = new BufferReaderChecker();
		
		BufferedReader br = null;
		try {
	        // get URL content

	        URL address = new URL(strUrl);
	        URLConnection conn = address.openConnection();
	        HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Accept-Encoding", "gzip,deflate");
            httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.3) Gecko/20101026 Firefox/3.6.12");

            // set header param here
            if (lstParams != null && lstParams.size() > 0) {
            	for (HeaderParam param : lstParams) {
            		// Applied after the defaults, so a caller entry with the same name, such as
            		// User-Agent, replaces the built-in value.
            		httpConn.setRequestProperty(param.param, param.value);
            	}
            }
            
            // set parameter
            httpConn.setDoOutput(true);
            // Opening the output stream with doOutput set sends the parameters as the POST body,
            // and the writer uses the platform default charset.
            OutputStreamWriter wr = new OutputStreamWriter(httpConn.getOutputStream());
            
            // Builds a form body: {"q = a b", "page=2"} becomes "q=a+b&page=2", because keys and
            // values are trimmed and URLEncoder turns spaces into +.
            String data = "";
            
            for (String param : params) {
            	// Only entries with an "=" are sent, split at the first one: "a=b=c" sends the value
            	// "b=c" and "a=" an empty value. An entry with no "=" is dropped without notice.
            	String[] strParam = param.split("=", 2);
            	if (strParam.length == 2) {
            		if (data.length() > 0) {
            			data += "&";
            		}
            		data += URLEncoder.encode(strParam[0].trim(), "UTF-8") + "=" + URLEncoder.encode(strParam[1].trim(), "UTF-8");
            	}	
            }

            //Send request
            wr.write(data);
            wr.flush();
	        
	        // read content, unzipping gzip and deflate format
	        InputStream is = conn.getInputStream();
	        // Comparing from the literal keeps a missing Content-Encoding header, which is null,
	        // on the plain stream.
	        if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
	        	is = new GZIPInputStream(is);
	        }
	        else if ("deflate".equalsIgnoreCase(conn.getContentEncoding())) {
	        	is = new InflaterInputStream(is, new Inflater());
	        }
	        br = new BufferedReader(new InputStreamReader(is));
	        StringBuffer sb = new StringBuffer();
	        
	        checker.br = br;
	        checker.lastDownloadSuccess = System.currentTimeMillis();
	        // The checker receives the reader and a timestamp that is refreshed after every line
	        // read.
	        checker.start();
	        
	        // Lines are rejoined with \n, so CRLF endings become LF and the result ends in a
	        // newline unless the body is empty.
	        while (true) {
	            String line = br.readLine();
	            if (line == null) {
	                break;
	            }
	            else {
	            	sb.append(line).append("\n");
	            	checker.lastDownloadSuccess = System.currentTimeMillis();
	            }
	        }

	        // Marks the read finished for the checker, and both catch blocks set the same flag.
	        checker.downloadDone = true;
	        
	        wr.close();
	        br.close();
	        String html = sb.toString();
	        
	        return html;
	    }
		catch (UnknownHostException uhEx) {
			checker.downloadDone = true;
			uhEx.printStackTrace();
			throw new Exception(MSG_HTTP_UNKNOWN_HOST);
		}
	    catch (Exception ex) {
	    	checker.downloadDone = true;
	    	ex.printStackTrace();
	    	throw new Exception(MSG_HTTP_ERROR_UNKNOWN);
	    }
	}
	
	/**
	 * get html source from the specific url.
	 */
	public String getHtmlContent(String urlLink) throws Exception {
		return getHtmlContent(urlLink, null);
	}
	
	/**
	 * get html source from the specific urlLink with header param.
	 */
	public String getHtmlContent(String urlLink, List<HeaderParam> lstParams) throws Exception {
		String strUrl = SysUtil.escapeUrlSpecialCharacters(urlLink);
		
		// The cache key ignores lstParams, so a cached page is returned even when different
		// headers are passed, and no connection is made.
		String htmlStr = HtmlCache.getInstance().get(strUrl);
		if (htmlStr != null) {
			return htmlStr;
		}
		
		BufferReaderChecker checker = new BufferReaderChecker();
		URLConnection urlConnection = null;
		InputStream is = null;
		HttpURLConnection httpConn = null;
		
		// Opened outside the try, so a malformed URL or an open failure propagates as its own
		// exception rather than as a message constant.
		urlConnection = (new URL(strUrl)).openConnection();

		if(urlConnection instanceof HttpURLConnection) {
	         httpConn = (HttpURLConnection)urlConnection;
	         try {
		         httpConn.setAllowUserInteraction(false);
		         httpConn.setInstanceFollowRedirects(true);
		         httpConn.setRequestMethod("GET");
		         httpConn.setRequestProperty("Accept-Encoding", "gzip,deflate");
		         httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.3) Gecko/20101026 Firefox/3.6.12");
		         // set header param here
		         if (lstParams != null && lstParams.size() > 0) {
		        	 for (HeaderParam param : lstParams) {
		        		 httpConn.setRequestProperty(param.param, param.value);
		        	 }
		         }
		         
		         httpConn.connect();
		         int response = httpConn.getResponseCode();
		         // Only 200 is accepted, so a 404 or even a 204 throws here and, through the catch
		         // below, reaches the caller as MSG_HTTP_ERROR_UNKNOWN.
		         if (response != HttpURLConnection.HTTP_OK) {
		        	 throw new IOException(MSG_HTTP_ERROR_CODE);
		         }
		         
		         String contentEncoding = httpConn.getContentEncoding();
		         // unzip gzip and deflate format
		         if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
		        	GZIPInputStream gZipInput = new GZIPInputStream(httpConn.getInputStream());
		        	is = gZipInput;
		         }
		         else if (contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")) {
		        	// The Inflater reads deflate data in its zlib wrapper, as HTTP sends it.
		        	InflaterInputStream inflaterInput = new InflaterInputStream(httpConn.getInputStream(), new Inflater());
		         	is = inflaterInput;
		         }
		         else {
		        	 is = httpConn.getInputStream();
		         }
		         
		         if(is == null) {
		        	 throw new IOException(MSG_HTTP_STREAM_NULL);
		         }
		     }
	         catch (UnknownHostException e) {
	        	 e.printStackTrace();
	        	 throw new Exception(MSG_HTTP_UNKNOWN_HOST);
	         }
	         catch (Exception e) {
	        	 e.printStackTrace();
	        	 throw new Exception(MSG_HTTP_ERROR_UNKNOWN);
	         }
		}
		else {
			throw new IOException(MSG_HTTP_CONNECTION_INSTANCE);
		}
		
		BufferedReader br = null;
		 
		try {
			// Uses an 8192-character buffer and decodes with the platform default charset,
			// whatever charset the page declares.
			br = new BufferedReader(new InputStreamReader(is), 8192);
			StringBuffer buffer = new StringBuffer();
				
			checker.br = br;
			checker.lastDownloadSuccess = System.currentTimeMillis();
			checker.start();
			
			String inputLine;
			while((inputLine = br.readLine()) != null)
			{
			    buffer.append(inputLine).append("\n");
			    checker.lastDownloadSuccess = System.currentTimeMillis();
			}

			checker.downloadDone = true;
			
			is.close();
			br.close();
	
			// Only a fully read body is cached, because a failed read throws before the put and
			// the next call goes back to the network.
			htmlStr = buffer.toString();
			
			// put into cache
			HtmlCache.getInstance().put(strUrl, htmlStr);
			return htmlStr;   
		} catch (Exception ex) {
			
			// Any read failure, including a stream cut short, drops the partial text and surfaces
			// as MSG_DATA_READ_STREAM_ERROR.
			ex.printStackTrace();
			
			checker.downloadDone = true;
			
			throw new Exception(MSG_DATA_READ_STREAM_ERROR);
		}
	}
	
	/**
	 * get respond header param from the submitted link with specific parameter name.
	 */
	public String getHtmlRespondHeaderParam(String urlLink, String paramName, List<HeaderParam> lstParams) throws Exception {
		String strUrl = SysUtil.escapeUrlSpecialCharacters(urlLink);
		URL url = new URL(strUrl);
		URLConnection conn = url.openConnection();
		
		if(conn instanceof HttpURLConnection) {
		     try {
		         HttpURLConnection httpConn = (HttpURLConnection) conn;
			         
		         httpConn.setAllowUserInteraction(false);
		         // Redirects are not followed, so asking for Location on a 3xx answer returns the
		         // redirect target instead of the headers of the followed page.
		         httpConn.setInstanceFollowRedirects(false);
		         httpConn.setRequestMethod("GET");
		         httpConn.setRequestProperty("Accept-Encoding", "gzip,deflate");
		         httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.3) Gecko/20101026 Firefox/3.6.12");
		         httpConn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		        		 
		         // set header param here
		         if (lstParams != null && lstParams.size() > 0) {
		        	 for (HeaderParam param : lstParams) {
		        		 httpConn.setRequestProperty(param.param, param.value);
		        	 }
		         }
		         
		         httpConn.connect();
		         
		         // The body is never read, and a header absent from the response yields null,
		         // which is returned to the caller as is.
		         String link = httpConn.getHeaderField(paramName);
		         return link;
		     }
	         catch (UnknownHostException uhEx) {
	        	uhEx.printStackTrace();
	        	throw new Exception(MSG_HTTP_UNKNOWN_HOST);
	         }
		     catch (Exception ex) {
		    	ex.printStackTrace();
		    	throw new Exception(MSG_HTTP_ERROR_UNKNOWN);
		     }
		}
		else {
			throw new IOException(MSG_HTTP_CONNECTION_INSTANCE);
		}
	}
}
