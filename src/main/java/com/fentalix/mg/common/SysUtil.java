/*
 * Static helpers for an Android app: random draws, zero padding, density scaling, date text, file
 * extensions and, mostly, HTTP downloads. Page and image downloads escape the URL, ask for gzip or
 * deflate, add any caller headers and unwrap the body to match the declared Content-Encoding.
 * Image downloads start a BufferStreamChecker on the stream, stamp each successful read into it,
 * and set its done flag on every exit. The progress variant maps its own progress onto a slice of
 * a listener's percentage so that two downloads can share one bar. The merge helpers then stack
 * two images vertically into one JPEG.
 */
package com.fentalix.mg.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.fentalix.mg.scrawler.common.HeaderParam;
import com.fentalix.mg.service.ImageBuffer;
import com.fentalix.mg.service.ImageLoadListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.util.ByteArrayBuffer;

public class SysUtil {
	
	/**
	 * Gives abbreviated weekday, abbreviated month and two-digit day, with names from the default
	 * locale.
	 */
	private static final String DATE_FORMAT = "E, MMM-dd";
	
	/**
	 * One generator is shared by every static caller.
	 */
	private static Random random = new Random();
	
    /**
     * The result lies in [start, end), so (0, 100) gives 0..99; when end is not above start, start
     * itself is returned.
     */
    public static int getRandomValue(int start, int end) {
    	int tmp = end - start;
        if (tmp > 0)
        	return start + random.nextInt(tmp);
        
        return start;       
    }
    
    /**
     * The draw is 0..99, so percent 30 succeeds on 30 of 100 values; 0 or less never succeeds and
     * 100 or more always does.
     */
    public static boolean getChance(int percent) {
    	int tmp = getRandomValue(0, 100);
    	if (tmp < percent)
    		return true;
    	
    	return false;
    }
	
	/**
	 * A string of spaces is not treated as empty.
	 */
	public static boolean isStringNull(String text) {
		if (text == null || text.equals(""))
			return true;
		return false;
	}
	
	/**
	 * Multiplies by the scale density from SysConfig and truncates toward zero: 10 at density 1.5
	 * gives 15.
	 */
	public static int getSizeDip(int pixel) {
		return (int)(pixel * SysConfig.getInstance().getScaleDensity());
	}
	

	/**
	 * Pads on the left only and never truncates: (7, 3) gives "007", while (1234, 3) stays "1234".
	 */
	public static String formatNumber(int number, int length) {
		String input = String.valueOf(number);
		while (input.length() < length)
			input = "0" + input;

		return input;
	}
	
	/**
	 * Any IOException, unknown host included, leaves the result false; the call blocks until the
	 * content is fetched.
	 */
	public static boolean isInternetReachable() {
	
		boolean reachable = false;
		try {
			URL url = new URL("http://www.google.com");
			HttpURLConnection urlConnect = (HttpURLConnection) url.openConnection();
			Object objData = urlConnect.getContent();
			System.out.println(objData);
			reachable = true;

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return reachable;
	}

	// Download raw html content
	public static String getHtmlContent(String strUrl) throws Exception {
		InputStream in;
		// The URL is escaped first so spaces and non-ASCII characters survive the URL parse.
		strUrl = SysUtil.escapeUrlSpecialCharacters(strUrl);
		URL url = new URL(strUrl);

		URLConnection conn = url.openConnection();
		// Schemes that do not give an HTTP connection are rejected before any request is made.
		if ((conn instanceof HttpURLConnection) == false)
			throw new IOException("Invalid url or connection error");

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("Accept-Encoding", "gzip,deflate");
			httpConn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.3) Gecko/20101026 Firefox/3.6.12");
			httpConn.connect();

			int response = httpConn.getResponseCode();
			// Any status except 200 fails, and the catch below turns it into a generic "Http
			// error".
			if (response != HttpURLConnection.HTTP_OK) {
				System.out.println("---- HTTP error code:" + response);
				throw new IOException("Http error code:" + response);
			}

			String encoding = httpConn.getContentEncoding();

			// Accept-Encoding asks for gzip or deflate, so the body is unwrapped to match the
			// declared encoding. Deflate is read as zlib data, header included.
			if (encoding != null && encoding.equalsIgnoreCase("gzip"))
				in = new GZIPInputStream(httpConn.getInputStream());
			else if (encoding != null && encoding.equalsIgnoreCase("deflate"))
				in = new InflaterInputStream(httpConn.getInputStream());
			else
				in = httpConn.getInputStream();

			if (in == null)
				throw new IOException("Null http input stream");
		} catch (UnknownHostException uhEx) {
			uhEx.printStackTrace();
			throw new Exception("Unknown host");
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("Http error");
		}

		StringBuffer result = new StringBuffer();

		try {
			// Uses the platform default charset, and readLine drops line breaks, so the lines are
			// joined with no newline between them.
			BufferedReader b = new BufferedReader(new InputStreamReader(in), 8 * 1024);

			String line;

			while ((line = b.readLine()) != null)
				result.append(line);

			in.close();
			b.close();

			return result.toString();
		} catch (Exception e) {
			throw new Exception("Http error");
		}
	}	
	
	public static String getFileExtension(String filePath)
	{
		String ext = "";
		
		// Takes the last dot, needs a dot after position 0 and at least two characters after it:
		// "a.png" gives "png", "a.c" gives "" and ".png" gives "".
		int dotPos = filePath.lastIndexOf(".");
		if (dotPos > 0 && dotPos < filePath.length() - 2)
			ext = filePath.substring(dotPos + 1);
		
		return ext;
	}
		
	public static void logDownloader(String msg)
	{
	}
	
	public static void log(String msg)
	{
	}
	
	public static void logAd(String msg)
	{
	}

	public static String getCurrentDate()
	{
		// A new formatter is built on each call, so no formatter is shared between threads.
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		return dateFormat.format(new Date());
	}
	
	
	public static byte[] downImage (String imageUrl, List<HeaderParam> lstParams) throws Exception 
	{
		InputStream is = null;
		ByteArrayBuffer baf = null;
		BufferedInputStream bis = null;
		
		BufferStreamChecker checker = new BufferStreamChecker();
		
		try
		{			
			// Each caller header in lstParams is set after the defaults, so one with the same
			// name, such as User-Agent, replaces the default.
			imageUrl = SysUtil.escapeUrlSpecialCharacters(imageUrl);
			logDownloader("====================================");
			logDownloader("url:" + imageUrl);
			
			URL aURL = new URL(imageUrl);
			URLConnection urlConnection = aURL.openConnection();
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setRequestProperty("Accept-Encoding", "gzip,deflate");
			urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.3) Gecko/20101026 Firefox/3.6.12");
			if (lstParams != null && lstParams.size() > 0)
			{
				for (HeaderParam param : lstParams)
					urlConnection.setRequestProperty(param.param, param.value);
			}

			urlConnection.connect();
			logDownloader("Connect success!");

			is = urlConnection.getInputStream();
			// Accept-Encoding asks for gzip or deflate, so the body is unwrapped as declared.
			if ("gzip".equalsIgnoreCase(urlConnection.getContentEncoding()))
				is = new GZIPInputStream(is);
			else if ("deflate".equalsIgnoreCase(urlConnection.getContentEncoding()))
				is = new InflaterInputStream(is);
			bis = new BufferedInputStream(is);
			baf = new ByteArrayBuffer(50 * 1024);

			int buffSize = 5 * 1024;
			byte[] buffer = new byte[buffSize];
			int totalRead = 0;
			
			// The checker gets the stream and a start time before it starts, so it never sees an
			// unset timestamp.
			checker.bis = bis;
			checker.lastDownloadSuccess = System.currentTimeMillis();
			checker.start();

			while (true) {
				int bytesRead = bis.read(buffer, 0, buffer.length);
				if (bytesRead < 0) {
					// The done flag is set before returning here and in both catches, so the
					// checker sees the end on every exit path.
					checker.downloadDone = true;
					byte[] b = baf.toByteArray();
					
					bis.close();
					is.close();
									
					logDownloader("---- Connection finish!");
					return b;
				}

				baf.append(buffer, 0, bytesRead);

				totalRead += bytesRead;
				// Refreshed after each chunk, so it holds the time of the latest data.
				checker.lastDownloadSuccess = System.currentTimeMillis();
			}
		}
		catch (FileNotFoundException ex)
		{
			checker.downloadDone = true;
			logDownloader(" ****** Exception down image:" + ex.getMessage());
			throw ex;
		}
		catch (Exception ex)
		{
			checker.downloadDone = true;
			logDownloader(" ****** Exception down image:" + ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * The two downloads run one after the other; a body that does not decode gives a null bitmap,
	 * and then the merge returns null.
	 */
	public static byte[] downImageAndMerge(String imgUrl1, String imgUrl2, List<HeaderParam> lstParams) throws Exception
	{
		try
		{
			Bitmap bmp1 = downImageBitmap(imgUrl1, lstParams);
			Bitmap bmp2 = downImageBitmap(imgUrl2, lstParams);
			
			// merge2Bitmap returns null if either bitmap is null; only the decoded ones are recycled.
			byte [] b = merge2Bitmap(bmp1, bmp2);
			// Recycling is safe at this point because merge2Bitmap has already copied the pixels
			// into its own JPEG bytes.
			if (bmp1 != null) bmp1.recycle();
			if (bmp2 != null) bmp2.recycle();
			
			return b;

		}
		catch (Exception ex)
		{
			throw ex;
		}
	}	
	
	public static Bitmap downImageBitmap (String imgUrl, List<HeaderParam> lstParams) throws Exception
	{
		byte [] data = downImage(imgUrl, lstParams);
		if (data != null)		
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		return null;
	}	
	
	
	/**
	 * The first image reports progress over 0–50 and the second over 50–100 of the same listener.
	 */
	public static byte[] downImageAndMerge (String imageUrl1, String imageUrl2, ImageLoadListener listener, ImageBuffer buffer, List<HeaderParam> lstParams) throws Exception 
	{
		try
		{			
			byte[] data1 = downImage(imageUrl1, listener, buffer, 0, 50, lstParams);
			// If either body is null, nothing is decoded and null is returned.
			byte[] data2 = downImage(imageUrl2, listener, buffer, 50, 50, lstParams);
			
			if (data1 == null || data2 == null)
				return null;
			
			Bitmap bmp1 = BitmapFactory.decodeByteArray(data1, 0, data1.length);
			Bitmap bmp2 = BitmapFactory.decodeByteArray(data2, 0, data2.length);
			
			byte [] b = merge2Bitmap(bmp1, bmp2);
			if (bmp1 != null) bmp1.recycle();
			if (bmp2 != null) bmp2.recycle();
			return b;

		}
		catch (Exception ex)
		{
			throw ex;
		}
	}
	
	/**
	 * Uses the whole 0–100 range for one image.
	 */
	public static byte[] downImage (String imageUrl, ImageLoadListener listener, ImageBuffer imgBuffer, List<HeaderParam> lstParams) throws Exception 
	{
		return downImage(imageUrl, listener, imgBuffer, 0, 100, lstParams);
	}
	
	/**
	 * Progress is 15% of the slice at connect, up to 75% more while reading, and the full slice at
	 * the end. With accumPercent 50 and thisPercent 50: connect gives 15*50/100+50 = 57, half read
	 * gives (15+37)*50/100+50 = 76, end gives 100.
	 */
	public static byte[] downImage (String imageUrl, ImageLoadListener listener, ImageBuffer imgBuffer, int accumPercent, int thisPercent, List<HeaderParam> lstParams) throws Exception 
	{
		InputStream is = null;
		ByteArrayBuffer baf = null;
		BufferedInputStream bis = null;
		
		BufferStreamChecker checker = new BufferStreamChecker();
		
		try
		{
			imageUrl = SysUtil.escapeUrlSpecialCharacters(imageUrl);
			URL aURL = new URL(imageUrl);
			URLConnection conn = aURL.openConnection();
			conn.setAllowUserInteraction(true);
			
			conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.3) Gecko/20101026 Firefox/3.6.12");
			
			if (lstParams != null && lstParams.size() > 0)
			{
				for (HeaderParam param : lstParams)
					conn.setRequestProperty(param.param, param.value);
			}
			
			conn.connect();
			
			is = conn.getInputStream();
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
				is = new GZIPInputStream(is);
			else if ("deflate".equalsIgnoreCase(conn.getContentEncoding()))
				is = new InflaterInputStream(is);

			// The value is -1 when the server gives no length.
			int bytes = conn.getContentLength();
			SysUtil.log("------------- Image content length:" + bytes);
			
			int percent = 15;
			// The listener is called only when imgBuffer is null or its onLoadWantedPage is set,
			// and it must be non-null in that case.
			if (imgBuffer == null || imgBuffer.onLoadWantedPage )
				listener.setLoadingPercent(percent * thisPercent / 100 + accumPercent);			

			bis = new BufferedInputStream(is, 8 * 1024);
			baf = new ByteArrayBuffer(100 * 1024);

			byte[] buffer = new byte[8 * 1024];

			int countByte = 0;
			
			checker.bis = bis;
			checker.lastDownloadSuccess = System.currentTimeMillis();
			checker.start();

			int remain = 75;
			while (true) {
				int bytesRead = bis.read(buffer, 0, buffer.length);
				if (bytesRead < 0) {
					checker.downloadDone = true;
					byte[] b = baf.toByteArray();
					if (imgBuffer == null || imgBuffer.onLoadWantedPage )
						listener.setLoadingPercent(accumPercent + thisPercent);
					
					// The buffer is emptied only after its bytes have been copied into b.
					baf.clear();
					
					bis.close();
					is.close();
					
					return b;
				}
				
				baf.append(buffer, 0, bytesRead);
				
				countByte += bytesRead;
				checker.lastDownloadSuccess = System.currentTimeMillis();
				
				// Content length unknown: no intermediate progress
				if (bytes <= 0)
					continue;
				
				// Float division keeps the ratio fractional before scaling: 40 KB of 80 KB gives
				// 37.
				int addPercent = (int)((float)countByte / bytes * remain);
				
				if (imgBuffer == null || imgBuffer.onLoadWantedPage )
					listener.setLoadingPercent((percent + addPercent) * thisPercent / 100 + accumPercent);
			}
		}
		catch (Exception ex)
		{			
			checker.downloadDone = true;
			throw ex;
		}		
	}
	
	
	
	/**
	 * Returns null if either bitmap is null. Width is the larger width and height is the sum:
	 * 300x400 over 280x500 gives 300x900, with the second image drawn left-aligned directly under
	 * the first.
	 */
	private static byte [] merge2Bitmap (Bitmap firstBitmap, Bitmap secondBitmap)
	{
		if (firstBitmap == null || secondBitmap == null)
			return null;
		
		byte [] bs = null;
		
		int width = firstBitmap.getWidth() > secondBitmap.getWidth() ? firstBitmap.getWidth() : secondBitmap.getWidth();
		int height = firstBitmap.getHeight() + secondBitmap.getHeight();
		
		// RGB_565 drops alpha, which JPEG cannot store anyway.
		Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas comboImage = new Canvas(combined);
		
		comboImage.drawBitmap(firstBitmap, 0f, 0f, null);
		comboImage.drawBitmap(secondBitmap, 0f, firstBitmap.getHeight(), null);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Encodes at quality 60; the combined bitmap is recycled only after its bytes are copied
		// out.
		combined.compress(Bitmap.CompressFormat.JPEG, 60, bos);
		bs = bos.toByteArray();
		
		combined.recycle();
		
		return bs;
	}

	/**
	 * Each unsafe character is UTF-8 percent-encoded alone, and "+" becomes "%20", so "a b" gives
	 * "a%20b". Any exception, including the one from a null input, returns the input unchanged.
	 */
	public static String escapeUrlSpecialCharacters(String input)
	{
		StringBuilder resultStr = new StringBuilder();
		try
		{			
			for (char ch: input.toCharArray()) 
			{
				if (isSafe(ch)) 
				{
					resultStr.append(ch);
				}
				else
				{   
					resultStr.append(URLEncoder.encode(ch+"", "UTF-8").replace("+", "%20"));
				}
			}
			input = resultStr.toString();
		}
		catch (Exception ex)
		{
		}
		
		return input;
	}

	private static boolean isSafe(char ch) 
	{
		// '%', '?', '&', '=' and '#' pass through, so sequences already encoded and query
		// separators are kept as given.
		return ((ch >= 'A' && ch <= 'Z') ||(ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ("-_.:/?%&=#".indexOf(ch) >= 0));
	}
}
