/*
 * Declares the operations each site crawler must provide and supplies the HTTP helpers they use to
 * fetch pages. Subclasses call getHtmlContent for GET requests or getHtmlPostContent for form
 * posts, then parse the returned text themselves. Both fetches read the response line by line into
 * one string. They hand a BufferReaderChecker the reader and a timestamp that is refreshed after
 * every line, and set its downloadDone flag when reading ends or fails. Network and read failures
 * are printed and rethrown as plain Exceptions carrying one of the user-facing messages kept in
 * the private constants.
 */
package com.fentalix.mg.scrawler;

import com.fentalix.mg.common.BufferReaderChecker;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.scrawler.entities.ListCatalog;
import com.fentalix.mg.scrawler.entities.ListManga;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.scrawler.entities.MangaPaging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public abstract class BaseCrawler {

	private final String MSG_HTTP_ERROR = "Error in connection. Your internet connection is not available. Please check";
	private final String MSG_DATA_ERROR = "Error in reading data. Your internet connection is not available. Please check";
	
	private final String MSG_HTTP_CONNECTION_INSTANCE = "Error in connection. Your internet connection is not available. Please check (Error 101)";
	private final String MSG_HTTP_ERROR_CODE = "Error in connection. Your internet connection is not available. Please check (Error 102)";
	private final String MSG_HTTP_STREAM_NULL = "Error in connection. Your internet connection is not available. Please check (Error 103)";
	private final String MSG_HTTP_ERROR_UNKNOWN = "Error in connection. Your internet connection is not available. Please check (Error 104)";
	private final String MSG_HTTP_UNKNOWN_HOST = "Unable to reach host. Please check your internet connection";
	private final String MSG_DATA_READ_STREAM_ERROR = "Error in reading data. Your internet connection is not available. Please check (Error 201)";
	
	public abstract MangaPaging getMangaCatalogPaging(String link) throws Exception;
	public abstract ListManga getListMangaByCatalog(String link, int page) throws Exception;
	public abstract List<String> getListChapterPage(String link) throws Exception;
	public abstract Manga getMangaDetail(String mangaLink, String mangaTitle) throws Exception;
	public abstract MangaPaging getMangaSearchPaging(String searchInput) throws Exception;
	public abstract ListManga getListMangaBySearch(String searchInput, int page) throws Exception;
	public abstract String getImageUrl(String imgLink) throws Exception;
	
	public abstract ListCatalog getListCatalog() throws Exception;
	public abstract ListManga getListMostPopular() throws Exception;
	public abstract ListManga getListToday() throws Exception;
	
	/**
	 * Replaces any existing content of fileName. The finally block closes the writer even when
	 * write fails, and every error is printed and swallowed, so callers get no signal of failure.
	 */
	protected void writeTextFile(String fileName, String text){
		try {
			File file = new File(fileName);
			Writer output = new BufferedWriter(new FileWriter(file));
			try {
				output.write(text);
			} finally {
				output.close();
			}
			 
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Sends arrParam as a URL-encoded form body in a POST to urlParams and returns the response
	 * body, with each line followed by a newline.
	 */
	public String getHtmlPostContent(String urlParams, String [] arrParam) throws Exception {  
		
		BufferReaderChecker checker = new BufferReaderChecker();
		try {
			URL url = new URL(urlParams);
			URLConnection conn = url.openConnection();
			
			HttpURLConnection httpConn = ((HttpURLConnection)conn);
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.3) Gecko/20101026 Firefox/3.6.12");
			httpConn.setDoOutput(true);
			
			OutputStreamWriter wr = new OutputStreamWriter(httpConn.getOutputStream()); 
			String data = "";
			// Only entries that split on '=' into exactly two parts are sent, each part UTF-8
			// encoded. "q=abc" is sent as q=abc, while "flag", "k=" and "a=b=c" are silently
			// skipped; "k=" fails because split drops the trailing empty part.
			for(String s : arrParam){
				String []s_split = s.split("=");
				if(s_split.length == 2){
					//form parameters are separated by '&'
					if(data.length() > 0){
						data += "&";
					}
					data += URLEncoder.encode(s_split[0], "UTF-8") + "=" + URLEncoder.encode(s_split[1], "UTF-8");
				}
			}

			wr.write(data);
			wr.flush();
			
			// The writer is flushed first so that its buffered characters reach the connection
			// before getInputStream sends the request.
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			
			StringBuffer result = new StringBuffer();
			String inputLine;
			
			// The checker is given the reader and a fresh timestamp before start(), and the loop
			// refreshes lastDownloadSuccess after each line so the checker can see that reading is
			// progressing.
			checker.br = br;
			checker.lastDownloadSuccess = System.currentTimeMillis();
			checker.start();
			
			while ((inputLine = br.readLine()) != null) {
				result.append(inputLine).append("\n");
				checker.lastDownloadSuccess = System.currentTimeMillis();
			}
			checker.downloadDone = true;
			 
			wr.close();
			br.close();
			
			return result.toString();
			
		}catch(UnknownHostException uhEx){
			checker.downloadDone = true;
			uhEx.printStackTrace();
			throw new Exception(MSG_HTTP_UNKNOWN_HOST);
		}catch (Exception ex) {
			checker.downloadDone = true;
			ex.printStackTrace();
			
			throw new Exception(MSG_HTTP_ERROR_UNKNOWN);
		}
	}
	
	/**
	 * URL-encodes search text for a query or path. Spaces become %20, since getHtmlContent would
	 * escape the "+" that URLEncoder writes.
	 */
	protected static String encodeSearch(String input) throws Exception {
		return URLEncoder.encode(input, "UTF-8").replace("+", "%20");
	}

	/**
	 * Runs in two phases with separate catches. Failures while setting up the request surface as
	 * the unknown-host or Error 104 message, and failures while reading the body surface as Error
	 * 201.
	 */
	protected String getHtmlContent(String url) throws Exception {
		String strUrl = SysUtil.escapeUrlSpecialCharacters(url);
		BufferReaderChecker checker = new BufferReaderChecker();
		BufferedReader buffReader = null;
		
		URL u = new URL(strUrl);
		URLConnection conn = u.openConnection();
		
		InputStream in = null;
		
		// HTTP and HTTPS connections are handled here; any other scheme throws Error 101 before a
		// request is made.
		if (conn instanceof HttpURLConnection) {
			try {
				HttpURLConnection httpConn = ((HttpURLConnection)conn);
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
				// Because compressed responses are requested, the stream is unwrapped below
				// according to Content-Encoding. An absent or any other encoding is read as it is.
				httpConn.setRequestProperty("Accept-Encoding","gzip,deflate");
				httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.3) Gecko/20101026 Firefox/3.6.12");
				httpConn.connect();
				
				int response = httpConn.getResponseCode();
				// Any status other than 200 is treated as a failure, including 204 or a redirect
				// that was not followed.
				if (response == HttpURLConnection.HTTP_OK) {
					
					//fix for gzip pages
					String encoding = httpConn.getContentEncoding();
					if( (encoding!=null) && encoding.equalsIgnoreCase("gzip") ) { 
		                in = new GZIPInputStream(httpConn.getInputStream()); 
		            }else if( (encoding!=null) && encoding.equalsIgnoreCase("deflate") ){
		                in = new InflaterInputStream(httpConn.getInputStream()); 
		            }else{
		                in = httpConn.getInputStream();
		            }
					
					if (in != null) {
						buffReader = new BufferedReader(new InputStreamReader(in), 8192);
					}else {
						throw new IOException(MSG_HTTP_STREAM_NULL);
					}
				}
				else {
					System.out.println ("---- HTTP error code:"+ response);
		    		throw new IOException(MSG_HTTP_ERROR_CODE);
				}
			}
			catch(UnknownHostException uhEx) {
				uhEx.printStackTrace();
				
				throw new Exception(MSG_HTTP_UNKNOWN_HOST);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			    throw new Exception(MSG_HTTP_ERROR_UNKNOWN);
			}
		}
		else {
			throw new IOException(MSG_HTTP_CONNECTION_INSTANCE);
		}
		
		// buffReader is always set here, because every other branch above throws.
		try {
			String inputLine;
			
			StringBuffer result = new StringBuffer();
			checker.br = buffReader;
			checker.lastDownloadSuccess = System.currentTimeMillis();
			checker.start();
			
			// readLine strips line terminators and each line is re-terminated with a newline, so a
			// body of "a", CRLF, "b" is returned as "a", newline, "b", newline.
			while ((inputLine = buffReader.readLine()) != null) {
				result.append(inputLine).append("\n");
				checker.lastDownloadSuccess = System.currentTimeMillis();
			}
			checker.downloadDone = true;
			in.close();
			buffReader.close();
			
			return result.toString();
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
			checker.downloadDone = true;
			
			throw new Exception(MSG_DATA_READ_STREAM_ERROR);
		}
	}
}
