/*
 * Scrapes one cartoon site in three levels. getListSeason reads the index menu into Season
 * entries, and getListEpisode reads a season page's sidebar into Episode entries. getEpisodeLinks
 * reads an episode page's iframes and turns each one into a direct VideoLink through
 * parseLinkEmbedForVdo. Every link passed to the next level is made absolute by prefixing BASE_URL
 * when it doesn't start with "http". Parse failures become CrawlerException with a message for the
 * user, and the embed parsers use the POST fetch and a response-header lookup.
 */
package com.lorbevik.mvdo.crawler;

import com.lorbevik.mvdo.common.BufferReaderChecker;
import com.lorbevik.mvdo.common.SiteManager;
import com.lorbevik.mvdo.common.SysUtil;
import com.lorbevik.mvdo.crawler.bean.Episode;
import com.lorbevik.mvdo.crawler.bean.HeaderParam;
import com.lorbevik.mvdo.crawler.bean.ListEpisode;
import com.lorbevik.mvdo.crawler.bean.ListSeason;
import com.lorbevik.mvdo.crawler.bean.Season;
import com.lorbevik.mvdo.crawler.bean.VideoLink;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WatchCartoonCrawler extends BaseCrawler{
	/**
	 * Prepended to relative hrefs, so "/x" becomes BASE_URL + "/x".
	 */
	private final String BASE_URL = "http://www.watchcartoononline.com";
	private final String LIST_URL = BASE_URL + "/cartoon-list";
	public WatchCartoonCrawler(){
		super(SiteManager.SITE_WATCHCARTOON);
	}
	
	@Override
	public ListSeason getListSeason() throws Exception {
		ListSeason lstSs = new ListSeason();
		String html = getHtmlContent(LIST_URL);
		try {
			Document doc = Jsoup.parse(html);
			// Only the first matching menu list is read; if it is missing, divMenu is null and the
			// exception is turned into CrawlerException below.
			Element divMenu = doc.select("div#ddmcc_container > div.ddmcc > ul").first();
			Elements elmAnimes = divMenu.select("ul > li > a");
			for(Element elmAnime : elmAnimes) {
				String title = elmAnime.text();
				String animeLink = elmAnime.attr("href");
				if(!animeLink.startsWith("http")) {
					animeLink = BASE_URL + animeLink;
				}
				if(title == null || title.equals("")) {
					continue;
				}
				// Case-insensitive substring filter: only titles that match become seasons, given
				// idx -1 until they are renumbered below.
				if(title.toLowerCase().contains("american dad")){
					lstSs.add(new Season(-1,title, animeLink, siteId));
				}
				// Orders by the integer after the last space of the trimmed title, so "Name Season
				// 3" sorts as 3. A title whose last word isn't a number counts as 0 and sorts
				// before numbered ones.
				Collections.sort(lstSs,new Comparator<Season>() {
					@Override
					public int compare(Season lhs, Season rhs) {
						try {
							String ssTitle1 = lhs.title.trim();
							String ssTitle2 = rhs.title.trim();
							
							int ssNumber1 = 0, ssNumber2 = 0;
							try
						      {
								String strSsNumber1 = ssTitle1.substring(ssTitle1.lastIndexOf(" ") + 1, ssTitle1.length());
						        ssNumber1 = Integer.parseInt(strSsNumber1);
						      } catch(Exception ex){

							} try
						      {
								String strSsNumber2 = ssTitle2.substring(ssTitle2.lastIndexOf(" ") + 1, ssTitle2.length());
								ssNumber2 = Integer.parseInt(strSsNumber2);						      
							} catch(Exception ex){
							}
							
							return (ssNumber1 - ssNumber2);
						} catch (Exception e) {
						}
						return 0;
					}
				});
				
				// Replaces the -1 placeholders with positions 0..n-1 in sorted order.
				int count = 0;
				for(Season ss : lstSs) {
					ss.idx = count;
					count++;
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			// Any parse error, including a null from a missing element, reaches the caller only as
			// this message; the stack trace is just printed.
			throw new CrawlerException("Parsing error. Please try again");
		}
		return lstSs;
	}

	@Override
	public ListEpisode getListEpisode(String seasonLink) throws Exception {
		// The fetch is outside the try, so network errors reach the caller unwrapped rather than
		// as CrawlerException.
		String html = getHtmlContent(seasonLink);
		ListEpisode lstEpisode = new ListEpisode();
		try {
			Document doc = Jsoup.parse(html);		
			int count = 0;
			// Anchors come from the second cell of the first sidebar table; get(1) throws if the
			// row has fewer than two cells.
			Elements elmLis = doc.select("div#sidebar > table").first().select("tbody > tr > td").get(1).select("div.menustyle > li > a");
			for(Element elmLi : elmLis) {
				String episodeLink = elmLi.attr("href");
				if(!episodeLink.startsWith("http")) {
					episodeLink = BASE_URL + episodeLink;
				}
				String episodeName = elmLi.text();
				// idx follows page order starting at 0.
				Episode episode = new Episode(count, episodeName, episodeLink, siteId);
				count++;
				lstEpisode.add(episode);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			throw new CrawlerException("Parsing error. Please try again");
		}
		return lstEpisode;
	}
	
	@Override
	public List<VideoLink> getEpisodeLinks(String episodeLink) 	throws Exception {
		String html = getHtmlContent(episodeLink);
		Document document = Jsoup.parse(html);
		try {
			Element divContent = document.select("div#content div.iltext").first();
			Elements elmIframes = divContent.select("div > iframe");
			List<VideoLink> lstVdoLink = new ArrayList<VideoLink>();
			int count = 0;
			for (Element element : elmIframes) {
				try {
					// Spaces in the iframe src are encoded as %20 before the URL is fetched.
					String urlIf = element.attr("src").replace(" ", "%20");
					String vdoLink = "";
					// An empty result means an unsupported host and is skipped; an exception skips
					// only this iframe, so the others can still give links.
					vdoLink = parseLinkEmbedForVdo(urlIf);
					if (vdoLink != null && !vdoLink.equals("")) {
						count++;
						// Numbering counts only resolved links: if the second of three iframes
						// fails, the titles are "Link 1" and "Link 2".
						String tmp = "Link " + count;
						lstVdoLink.add(new VideoLink(tmp, vdoLink));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (lstVdoLink.size() == 0) {
				// Raised when no iframe resolved, then reported by the catch below as a broken
				// link.
				throw new Exception("Error parsing video link");
			}
			return lstVdoLink;
		} catch (Exception ex) {
			ex.printStackTrace();
			// An InfoMessageException keeps its own message instead of the generic one.
			if (ex instanceof InfoMessageException)
				throw new CrawlerException(ex.getMessage());
			throw new CrawlerException("This episode video's link is broken. Please try other source");
		}
	}
	
	/**
	 * Parse embedded code to get real video link
	 * 
	 * @param embedLink
	 *            link of the embedded player
	 * @return direct video link, or an empty string for unsupported sources
	 * @throws Exception
	 */
	private String parseLinkEmbedForVdo(String embedLink) throws Exception {
		String redirectLink;
		// videoweed.es is not supported
		if (embedLink.contains("videoweed.es")) {
			redirectLink = "";
		}
		// animeuploads.com
		else if (embedLink.contains("animeuploads.com")) {
			List<HeaderParam> lstParams = new ArrayList<HeaderParam>();
			lstParams.add(new HeaderParam("Referer", embedLink));
			// POSTs one form field whose value trims to empty, with the embed page as Referer.
			Document doc = Jsoup.parse(getHtmlPostContent(embedLink, new String[] { "fuck_you= " }, lstParams));
			Element elmEmbed = doc.select("embed").first();
			String flashvar = elmEmbed.attr("flashvars");
			int posFile = flashvar.lastIndexOf("file=");
			int posFlv = flashvar.indexOf(".flv", posFile);
			String videoLink = URLDecoder.decode(flashvar.substring(posFile + 5, posFlv + 4)).replace(" ", "%20");
			// The extracted URL is requested again and its Location header is used as the final
			// link.
			redirectLink = getHtmlRespondHeaderParam(videoLink, "Location", lstParams);
			redirectLink = redirectLink.replace(" ", "%20");

		}// cizgifilmlerizle.com
		else if (embedLink.contains("cizgifilmlerizle.com")) {

			List<HeaderParam> lstParams = new ArrayList<HeaderParam>();
			// Same as the branch above, but with no extra headers, so no Referer is sent.
			Document doc = Jsoup.parse(getHtmlPostContent(embedLink, new String[] { "fuck_you= " }, lstParams));
			Element elmEmbed = doc.select("embed").first();
			String flashvar = elmEmbed.attr("flashvars");
			int posFile = flashvar.lastIndexOf("file=");
			int posFlv = flashvar.indexOf(".flv", posFile);
			String urlLink = URLDecoder.decode(flashvar.substring(posFile + 5, posFlv + 4));
			urlLink = urlLink.replace(" ", "%20");
			redirectLink = getHtmlRespondHeaderParam(urlLink, "Location", lstParams).replace(" ", "%20");
		}// vid44.php
		else if (embedLink.contains("vid44.php")) {
			Document doc = Jsoup.parse(getHtmlContent(embedLink));
			Element elmIf = doc.select("div#playerxtro > iframe").first();
			String urlIf = elmIf.attr("src");
			// Two fetches: the outer page's player iframe leads to the inner page that holds the
			// flashvars.
			Document doc2 = Jsoup.parse(getHtmlContent(urlIf));
			Element elmObj = doc2.select("div#mediaplayer_wrapper > object").first();
			String flashvar = URLDecoder.decode(
					StringEscapeUtils.escapeHtml4(elmObj.select("param[name=flashvars]").first().attr("value")));
			int posFile = flashvar.lastIndexOf("file=");
			// The link ends before the next "&" after "file="; without one, substring throws.
			int posAmp = flashvar.indexOf("&", posFile);
			redirectLink = flashvar.substring(posFile + 5, posAmp);
		}// yourupload.php
		else if (embedLink.contains("yourupload.php")) {
			Document doc = Jsoup.parse(getHtmlContent(embedLink));
			Element elmEmbed = doc.select("embed").first();
			String flashvar = URLDecoder.decode(StringEscapeUtils.escapeHtml4(elmEmbed.attr("flashvars")));
			int posFile = flashvar.lastIndexOf("file=");
			// The link ends before "?", so any query string is dropped; the value is URL-decoded
			// once more after the whole flashvars string was decoded.
			int posQ = flashvar.indexOf("?", posFile);
			String urlLink = URLDecoder.decode(flashvar.substring(posFile + 5, posQ));
			urlLink = urlLink.replace(" ", "%20");
			redirectLink = urlLink;
		} else {
			redirectLink = "";
		}

		return redirectLink;
	}
	
	@Override
	public String getHtmlPostContent(String strUrl,String[] args,List<HeaderParam> lstParams)
			throws Exception {
		// The URL goes through SysUtil.escapeUrlSpecialCharacters before it is opened.
		String escapedUrl = SysUtil.escapeUrlSpecialCharacters(strUrl);	
		// The checker gets the reader and a timestamp that is refreshed after each line read;
		// downloadDone is set on success and on both failure paths.
		BufferReaderChecker checker = new BufferReaderChecker();
		try {
			URL url = new URL(escapedUrl);
			URLConnection conn = url.openConnection();
			HttpURLConnection httpConn = (HttpURLConnection) conn;

			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("POST");
			
			httpConn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.3) Gecko/20101026 Firefox/3.6.12");


			if (lstParams != null && lstParams.size() > 0) {
				for (HeaderParam param : lstParams) {
					httpConn.setRequestProperty(param.param, param.value);
				}
			}
			// Output must be enabled before getOutputStream can be used for the POST body.
			httpConn.setDoOutput(true);
	
			OutputStreamWriter wr = new OutputStreamWriter(httpConn.getOutputStream());			
			String data = "";
			// Only args with an "=" are sent, split at the first one ("a=b=c" sends the value "b=c",
			// "a=" an empty value); args with no "=" are silently dropped.
			for(String arg : args) {
				String[] split = arg.split("=", 2);
				if(split.length == 2) {
					if(!data.isEmpty()) {
						data += "&";
					}
					data += URLEncoder.encode(split[0].trim(), "UTF-8") + "=" + URLEncoder.encode(split[1].trim(), "UTF-8");
				}
			}
			wr.write(data);
			wr.flush();
			
			// The response is read line by line and each line is given a "\n" ending.
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer result = new StringBuffer();
			checker.br = br;
			checker.lastDownloadSuccess = System.currentTimeMillis();
			checker.start();
			while(true) {
				String line = br.readLine();
				if(line == null) {
					break;
				}
				result.append(line).append("\n");
				checker.lastDownloadSuccess = System.currentTimeMillis();
			}
			checker.downloadDone = true;	
			wr.close();
			br.close();
			String content = result.toString();
			return content;
		} catch (UnknownHostException uhEx) {
			checker.downloadDone = true;
			uhEx.printStackTrace();
			throw new Exception("Unable to reach host. Please check your internet connection");
		} catch (Exception ex) {
			checker.downloadDone = true;
			ex.printStackTrace();
			throw new Exception("Error in making connection (Error 104)");
		}
	}
}
