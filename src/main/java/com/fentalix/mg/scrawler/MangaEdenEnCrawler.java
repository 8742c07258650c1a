/*
 * Scrapes one manga website's HTML with Jsoup and turns it into the program's entity objects:
 * genre catalogs, paged manga lists from the directory or from a title search, a manga's detail
 * page with its chapters, the page URLs of a chapter, and the image URL of each page. Each method
 * fetches markup through the inherited getHtmlContent and selects elements by id, class or tag.
 * Relative hrefs are made absolute by prefixing BASE_URL, and image sources without a scheme get
 * "http:" in front. The two paging methods read the total page count first, then call the matching
 * list method for page 1. Parse errors become CrawlerException with a message for this site,
 * except where a partial list can still be returned.
 */
package com.fentalix.mg.scrawler;

import com.fentalix.mg.scrawler.common.CrawlerException;
import com.fentalix.mg.scrawler.common.SysMessage;
import com.fentalix.mg.scrawler.entities.Catalog;
import com.fentalix.mg.scrawler.entities.Chapter;
import com.fentalix.mg.scrawler.entities.ListCatalog;
import com.fentalix.mg.scrawler.entities.ListChapter;
import com.fentalix.mg.scrawler.entities.ListManga;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.scrawler.entities.MangaPaging;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Singleton: the constructor is private, so callers obtain the shared object through getInstance.
 */
public class MangaEdenEnCrawler extends BaseCrawler {
	/**
	 * Created on the first getInstance call and returned on every later call; typed as
	 * BaseCrawler, so callers see only the base API.
	 */
	protected static BaseCrawler instance;
	
	/**
	 * Prefix for site-relative hrefs; it has no trailing slash, so the joined URL is well formed
	 * only when the href starts with "/".
	 */
	public final String BASE_URL = "http://www.mangaeden.com";
	/**
	 * Serves three roles: the "All" catalog link, the base for genre filter URLs, and the search
	 * endpoint.
	 */
	public final String ADVANCE_SEARCH_URL =  "http://www.mangaeden.com/en-directory/";
	
	private MangaEdenEnCrawler(){
		
	}
	
	public static BaseCrawler getInstance(){
		if(instance == null){
			instance = new MangaEdenEnCrawler();
		}
		return instance;
	}

	/**
	 * Builds a paging object for a catalog link: the total page count comes from the pagination
	 * bar, only page 1 is fetched now, and the catalog link is stored as the tag.
	 */
	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception {
		
		String html = getHtmlContent(link);
		Document doc = Jsoup.parse(html);
		int numPage = 0;
		boolean parseSuccess = true;
		try {
			Element elmPaginate = doc.getElementById("contentIn");
			// If "contentIn" is missing, this throws a NullPointerException, which the catch turns
			// into a paging error. A catalog page with no pagination block is a single page.
			Element elmPaging = elmPaginate.select(".pagination").first();
			Elements elmLinks = elmPaging == null ? new Elements() : elmPaging.select("a");
			if(elmLinks.size() == 0){
				numPage = 1;
			}
			else{
				// The last link is taken as "next", so the second-to-last holds the highest page
				// number; for links 1,2,3,12,next this gives 12. A single link makes the index -1,
				// which throws and is caught by the outer handler as a failure.
				String tmp = elmLinks.get(elmLinks.size() - 2).text();
				try{
					numPage = Integer.parseInt(tmp);
				}catch(Exception ex){
					parseSuccess = false;
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			parseSuccess = false;
		}
		
		// A parsed count of 0 or less is rejected in the same way as a parse that failed.
		if((parseSuccess == false)||(numPage < 1)){
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGA_EDEN_EN));
		}
		else{
			MangaPaging mangaPaging = new MangaPaging();
			mangaPaging.setSiteId(SiteManager.SITE_MANGA_EDEN_EN);
			mangaPaging.setTag(link);
			mangaPaging.setTotalPage(numPage);
			int page = 1;
			mangaPaging.setCurrentPage(page);
			// The original link is passed on unchanged, because getListMangaByCatalog appends the
			// page parameter itself.
			mangaPaging.putListManga(page, getListMangaByCatalog(link, 1));
			return mangaPaging;
		}
	}

	@Override
	public ListManga getListMangaByCatalog(String link, int page) throws Exception {
		// Picks the separator from whether a query string already exists: a genre link
		// "...?categoriesInc=5" becomes "...?categoriesInc=5&page=2", while the bare directory URL
		// gets "?page=2".
		if(link.indexOf("?") > 0){
			link += "&page=" + Integer.toString(page);
		}
		else{
			link += "?page=" + Integer.toString(page);
		}
		String html = getHtmlContent(link);
		ListManga lstManga = new ListManga();
		boolean parseSuccess;
		try {
			parseSuccess = true;
			Document doc = Jsoup.parse(html);
			
			// Rows come from the tbody of the #mangaList table; if either is missing, a
			// NullPointerException fails the whole page.
			Element elmTblMg = doc.getElementById("mangaList").select("tbody").first();
			
			Elements elmMgs = elmTblMg.getElementsByTag("tr");
			for(Element elm: elmMgs){
				// Each row must contain a link inside a cell; a row without one throws, and the
				// whole page is then reported as failed.
				Element elmLink = elm.select("td > a").first();
				String chapInfo = "";
				String href = elmLink.attr("href");
				if(!href.startsWith("http")){
					href = BASE_URL + href;
				}
				String completeStatus = elmLink.attr("class");
				Elements elmTds = elm.select("td");
				// The third cell, when present, holds the chapter count text.
				if(elmTds.size() >= 3){
					Element elmChapInfo =  elmTds.get(2);
					chapInfo = elmChapInfo.text();
				}
				
				
				String title = elmLink.text();
				int status;
				// A link whose class contains "open" marks an ongoing series; any other class
				// value, including an empty one, counts as completed.
				if(completeStatus.indexOf("open") >= 0){
					status = Manga.STATUS_INCOMPLETED;
				}
				else{
					status = Manga.STATUS_COMPLETED;
				}
				Manga mg = new Manga(title, href, status);
				mg.setSiteId(SiteManager.SITE_MANGA_EDEN_EN);
				// Non-numeric text leaves the total chapter count unset, but non-empty text is
				// still kept as chapter info; for example, "45" gives a total of 45 and the info
				// "Chapters 45".
				try{
					int tmp = Integer.parseInt(chapInfo); 
					mg.setTotalChapter(tmp);
				}catch(Exception ex){
				}
				if(!chapInfo.equals("")){
						mg.setChapterInfo("Chapters " + chapInfo);
						
				}
				lstManga.add(mg);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			parseSuccess = false;
		}
		if(!parseSuccess){
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(SiteManager.SITE_MANGA_EDEN_EN));
		}
		
		return lstManga;
	}

	/**
	 * Lists the URLs of every page in a chapter. The chapter link itself stands for page 1, and
	 * the other links in the first div.pagination are appended in document order, skipping "1",
	 * "prev" and "next" without regard to case. Any failure, including a missing pagination block,
	 * becomes a chapter parse error.
	 */
	@Override
	public List<String> getListChapterPage(String chapLink) throws Exception {
		try {
			String html = getHtmlContent(chapLink);
			Document doc = Jsoup.parse(html);
			List<String> list = new ArrayList<String>();
			Elements elmPages = doc.select("div.pagination").first().select("a");
			list.add(chapLink);
			for(Element elmPage: elmPages){
				String text = elmPage.text().toLowerCase();
				if(text.equals("1")){
					continue;
				}
				if(text.equals("prev")){
					continue;
				}
				if(text.equals("next")){
					continue;
				}
				String link = elmPage.attr("href");
				if(!link.startsWith("http")){
					link = BASE_URL + link;
				}
				list.add(link);
			}
			return list;
		
		} catch (Exception ex) {
			throw new CrawlerException(SysMessage.getErrMsgParseChapter(SiteManager.SITE_MANGA_EDEN_EN));
		}	
	}

	/**
	 * Fills a Manga from its detail page. The title comes from the caller, and cover, description
	 * and author are optional. The chapter table is required: a missing table, or a row without
	 * a.chapterLink, fails the whole detail.
	 */
	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle)
			throws Exception {
		String html = getHtmlContent(mangaLink);
		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(SiteManager.SITE_MANGA_EDEN_EN);
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;
		
		try {
			parseSuccess = true;
			mg.setTitle(mangaTitle);
			Element elmRight = doc.getElementById("rightContent");
			// Parse cover link
			Element elmCover = elmRight.select("div.mangaImage2 > img").first();
			if(elmCover != null){
				String coverLink = elmCover.attr("src");
				if(!coverLink.startsWith("http:")){
					coverLink = "http:" + coverLink;
				}
				mg.setUrlImgCover(coverLink);
			}
			// Parse description
			Element elmDesc = doc.select("#leftContent > p").first();
			if(elmDesc != null){
				mg.setDescription(elmDesc.text());
			}
			// Parse Author
			Element elmAuthor = doc.select("#rightContent > div.rightbox > a").first();
			if(elmAuthor != null)
				mg.setAuthor(elmAuthor.text());
			
			boolean licensed = false;
			// Parsing chapters
			if(!licensed){
				
				ListChapter lstChap = new ListChapter();
				// get(0) throws IndexOutOfBoundsException when there is no table, and the catch
				// below reports that as a parse failure.
				Element elmTblChapter = doc.select("#leftContent > table").get(0);
				Element elmTbody = elmTblChapter.select("tbody").first();
				Elements elmChapters = elmTbody.select("tr");
				for(Element elmChapter: elmChapters){
					Element elmChapLink = elmChapter.select("a.chapterLink").first();
					String chapName = elmChapLink.text();
					String chapLink = elmChapLink.attr("href");
					if(!chapLink.startsWith("http")){
						chapLink = BASE_URL + chapLink;
					}
					Chapter chap = new Chapter();
					chap.setChapterName(chapName);
					chap.setLink(chapLink);
					chap.setSiteId(SiteManager.SITE_MANGA_EDEN_EN);
					lstChap.add(chap);
				}
				// Chapters are listed newest first, so index them in reverse
				int size = lstChap.size();
				// With 3 rows the assigned indices are 2, 1, 0, so the bottom row, the oldest
				// chapter, gets index 0.
				int count = 1;
				for(Chapter chap: lstChap){
					chap.setChapterIndex(size - count);
					count++;
				}
				mg.setListChapter(lstChap);
			}
			else{
				mg.setLicensed(true);
			}
			
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			parseSuccess = false;
		}
		
		if(!parseSuccess){
			throw new CrawlerException(SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_MANGA_EDEN_EN));
		}
		return mg;
	}

	/**
	 * Returns the absolute URL of the #mainImg picture on one reader page; a page without that
	 * element throws a page parse error.
	 */
	@Override
	public String getImageUrl(String pageLink) throws Exception {
		String html = getHtmlContent(pageLink);
		Document doc = Jsoup.parse(html);
		Element elmImg = doc.getElementById("mainImg");
		if(elmImg == null){
			throw new CrawlerException(SysMessage.getErrMsgParsePage(SiteManager.SITE_MANGA_EDEN_EN));
		}
		String img = elmImg.attr("src");
		if(!img.startsWith("http:")){
			img = "http:" + img;
		}
		return img;
	}

	/**
	 * Uses the same page-count logic as catalog paging, but on the search results URL. The raw
	 * input, not the URL, is stored as the tag, and page 1 is filled through getListMangaBySearch.
	 */
	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception {
		// ADVANCE_SEARCH_URL already ends in "/", so this builds "en-directory//?title=".
		String url = ADVANCE_SEARCH_URL +  "/?title=" + encodeSearch(input);
		String html = getHtmlContent(url);
		Document doc = Jsoup.parse(html);
		int numPage = 0;
		boolean parseSuccess = true;
		try {
			Element elmPaging = doc.getElementById("contentIn").select(".pagination").first();
			// As in catalog paging, search results with no pagination block count as one page.
			if(elmPaging == null){
				numPage = 1;
				
			}
			else{
				Elements elmLinks = elmPaging.select("a");
				if(elmLinks.size() == 0){
					numPage = 1;
				}
				else{
					String tmp = elmLinks.get(elmLinks.size() - 2).text();
					try{
						numPage = Integer.parseInt(tmp);
					}catch(Exception ex){
						parseSuccess = false;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			parseSuccess = false;
		}
		
		if((parseSuccess == false)||(numPage < 1)){
			throw new CrawlerException(SysMessage.getErrMsgParseSearch(SiteManager.SITE_MANGA_EDEN_EN));
		}
		else{
			MangaPaging mangaPaging = new MangaPaging();
			mangaPaging.setSiteId(SiteManager.SITE_MANGA_EDEN_EN);
			mangaPaging.setTag(input);
			mangaPaging.setTotalPage(numPage);
			int page = 1;
			mangaPaging.setCurrentPage(page);
			mangaPaging.putListManga(page, getListMangaBySearch(input, 1));
			return mangaPaging;
		}
	}

	@Override
	public ListManga getListMangaBySearch(String input, int page) throws Exception {
		// Builds the same URL as the paging method and adds "&page=N"; the input passes through
		// the inherited encodeSearch before it goes into the query.
		String url = ADVANCE_SEARCH_URL +  "/?title=" + encodeSearch(input) + "&page=" + page;
		String html = getHtmlContent(url);
		ListManga lstManga = new ListManga();
		boolean parseSuccess;
		try {
			parseSuccess = true;
			Document doc = Jsoup.parse(html);
			
			Element elmTblMg = doc.getElementById("mangaList").select("tbody").first();
			
			Elements elmMgs = elmTblMg.getElementsByTag("tr");
			for(Element elm: elmMgs){
				Element elmLink = elm.select("td > a").first();
				// Rows without a cell link are skipped here, so header or filler rows do not fail
				// the page.
				if(elmLink == null){
					continue;
				}
				String chapInfo = "";
				String href = elmLink.attr("href");
				if(!href.startsWith("http")){
					href = BASE_URL + href;
				}
				String completeStatus = elmLink.attr("class");
				Elements elmTds = elm.select("td");
				if(elmTds.size() >= 3){
					Element elmChapInfo =  elmTds.get(2);
					chapInfo = elmChapInfo.text();
				}
				
				
				String title = elmLink.text();
				int status;
				if(completeStatus.indexOf("open") >= 0){
					status = Manga.STATUS_INCOMPLETED;
				}
				else{
					status = Manga.STATUS_COMPLETED;
				}
				Manga mg = new Manga(title, href, status);
				mg.setSiteId(SiteManager.SITE_MANGA_EDEN_EN);
				try{
					int tmp = Integer.parseInt(chapInfo); 
					mg.setTotalChapter(tmp);
				}catch(Exception ex){
				}
				if(!chapInfo.equals("")){
						mg.setChapterInfo("Chapters " + chapInfo);
						
				}
				lstManga.add(mg);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			parseSuccess = false;
		}
		
		if(!parseSuccess){
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(SiteManager.SITE_MANGA_EDEN_EN));
		}
		
		return lstManga;
	}
	
	/**
	 * Builds the genre list: a fixed "All" entry pointing at the directory, then one entry per
	 * link in #genresBox. Each link's id attribute becomes the categoriesInc filter value.
	 */
	@Override
	public ListCatalog getListCatalog() throws Exception   {
		ListCatalog lstCat = new ListCatalog();
		String html = getHtmlContent(ADVANCE_SEARCH_URL);
		Document doc = Jsoup.parse(html);
		boolean parseSuccess;
		try {
			parseSuccess = true;
			Element elmDiv = doc.getElementById("genresBox");
			Elements elmGenres = elmDiv.select("a");
			lstCat.add(new Catalog("All", ADVANCE_SEARCH_URL));
			for(Element elmGenre: elmGenres){
				String id = elmGenre.attr("id");
				String searchUrl = ADVANCE_SEARCH_URL + "?categoriesInc=" + id;
				String title = elmGenre.text();
				lstCat.add(new Catalog(title, searchUrl));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			parseSuccess = false;
		}
		
		// Once "All" has been added, later errors are ignored and the partial list is returned;
		// only a failure before that point, such as a missing #genresBox, throws.
		if(parseSuccess == false){
			if(lstCat.size() == 0){
				throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGA_EDEN_EN));
			}
		}
		return lstCat;
	}
	
	/**
	 * Reads the #popular block of the home page. Each li needs both a ".top" title link and a
	 * ".chapter" element or it is skipped. Status is set to unknown, and the chapter text is
	 * stored as it appears.
	 */
	@Override
	public ListManga getListMostPopular() throws Exception{
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MANGA_EDEN_EN);
		String html = getHtmlContent(BASE_URL);
		Element elmPopDiv = Jsoup.parse(html).getElementById("popular");
		boolean parseSuccess = true;
		if(elmPopDiv == null){
			parseSuccess = false;
		}
		else{
			Elements elmPops = elmPopDiv.select("li");
			if(elmPops == null){
				parseSuccess = false;
			}
			else{
				for(Element elmPop: elmPops){
					Element elmTitle = elmPop.select(".top").first();
					Element elmChapter = elmPop.select(".chapter").first();
					if(elmTitle == null){
						continue;
					}
					if(elmChapter == null){
						continue;
					}
					String linkUrl = elmTitle.attr("href");
					if(!linkUrl.startsWith("http")){
						linkUrl = BASE_URL + linkUrl;
					}
					
					String title = elmTitle.text();
					int status = Manga.STATUS_UNKNOWN;
					Manga mg = new Manga(title, linkUrl, status);
					mg.setSiteId(SiteManager.SITE_MANGA_EDEN_EN);
					mg.setChapterInfo(elmChapter.text());
					lstManga.add(mg);
				}
			}
			
		}
		// Only a missing #popular block sets the failure flag, so a block with no usable items
		// returns an empty list without an error.
		if(parseSuccess == false){
			if(lstManga.size() == 0){
				throw new CrawlerException(SysMessage.getErrMsgParsePopular(SiteManager.SITE_MANGA_EDEN_EN));
			}
		}
		return lstManga;
	
	}
	
	/**
	 * Reads the #updates block of the home page. For each li, the ".manga_open" link gives the
	 * title and URL, and the first dt holds the latest chapter in ".chapter" and the update time
	 * in "em"; both are optional.
	 */
	@Override
	public ListManga getListToday() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MANGA_EDEN_EN);
		String html = getHtmlContent(BASE_URL);
		Document doc = Jsoup.parse(html);
		
		Element elmDivUpdate = doc.getElementById("updates");
		boolean parseSuccess = true;
		if(elmDivUpdate == null){
			parseSuccess = false;
		}
		else{
			Elements elmUpdates = elmDivUpdate.select("li");
			if(elmUpdates == null){
				parseSuccess = false;
			}
			else{
				for(Element elmUpdate: elmUpdates){
					Element elmTitle = elmUpdate.select(".manga_open").first();
					Element elmChapter = elmUpdate.select("dt").first();
					if(elmTitle == null){
						continue;
					}
					if(elmChapter == null){
						continue;
					}
					String linkUrl = elmTitle.attr("href");
					if(!linkUrl.startsWith("http")){
						linkUrl = BASE_URL + linkUrl;
					}
					
					String title = elmTitle.text();
					int status = Manga.STATUS_UNKNOWN;
					Manga mg = new Manga(title, linkUrl, status);
					mg.setSiteId(SiteManager.SITE_MANGA_EDEN_EN);
					Element time = elmChapter.select("em").first();
					Element chapter = elmChapter.select(".chapter").first();
					if(chapter != null)
						mg.setChapterInfo(chapter.text());
					if(time != null)
						mg.setLastUpdateTime(time.text());
					lstManga.add(mg);
				}
			}
			
		}
		// As with the popular list, only a missing #updates block can lead to this error, because
		// the flag is set nowhere else.
		if(parseSuccess == false){
			if(lstManga.size() == 0){
				throw new CrawlerException(SysMessage.getErrMsgParseLastUpdate(SiteManager.SITE_MANGA_EDEN_EN));
			}
		}
		return lstManga;
	}
}
