/*
 * Scrapes one manga website with Jsoup and turns its directory, manga, chapter and reader pages
 * into the app's Manga, Chapter, catalog and paging objects. Each method fetches HTML through the
 * inherited getHtmlContent and picks elements with CSS selectors. Relative hrefs get BASE_URL
 * prepended, and a CrawlerException with a site-specific message is thrown when the expected
 * element is absent. Reading a manga is a chain: getMangaDetail yields chapter links,
 * getListChapterPage turns a chapter link into page links, and getImageUrl turns a page link into
 * one or two image URLs. The two paging methods wrap a single fetched page, so they always report
 * page 1 of 1.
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

public class MeinMangaCrawler extends BaseCrawler {
	public final String BASE_URL = "http://www.meinmanga.com";
	public final String CAT_URL = "http://www.meinmanga.com/directory/all/";
	public final String TIME_RELEASE = "released";
	public final String AUTHORS = "author";
	public final String GENRES = "genre";
	public final String COMPLETED_STATUS = "status";

	/**
	 * Lazily filled singleton slot; with the constructor private, getInstance is the way callers
	 * obtain this crawler.
	 */
	protected static BaseCrawler instance = null;
	
	private MeinMangaCrawler(){
	}
	
	public static BaseCrawler getInstance(){
		if (instance == null)
			instance = new MeinMangaCrawler();
		
		return instance;
	}
	
	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception {
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MEIN_MANGA);
		mangaPaging.setTag(link);
		// The page count is fixed at 1 because getListMangaByCatalog fetches the link as given and
		// ignores its page argument.
		mangaPaging.setTotalPage(1);
		int page = 1;
		mangaPaging.setCurrentPage(page);
		ListManga listManga = getListMangaByCatalog(link, 1);
		mangaPaging.putListManga(page, listManga);
		
		return mangaPaging;
	}

	@Override
	public ListManga getListMangaByCatalog(String link, int page) throws Exception {
		String url = link;
		String html = getHtmlContent(url);
		ListManga lstManga = new ListManga();
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;
		// Only the first table.chaplist is read. A missing table or a table with no rows ends in
		// the CrawlerException below instead of an empty list.
		Element elmMgList = doc.select("table.chaplist").first();
		if (elmMgList != null) {
			Elements elmMgs = elmMgList.getElementsByTag("tr");
			if (elmMgs == null || elmMgs.size() == 0)
				parseSuccess = false;
			else {
				// Because the first three rows are skipped, a table with three or fewer rows
				// passes the check above yet returns an empty list.
				int count = 0;
				// The first three rows are header rows
				for (Element elm : elmMgs) {
					if (count < 3) {
						count ++;
						continue;
					}
					
					Element elmMgLink = elm.select("td a").first();
					if (elmMgLink != null) {
						String href = elmMgLink.attr("href");
						String title = elmMgLink.text();
						int status = Manga.STATUS_UNKNOWN;
						String mgLink = href;
						// Hrefs already starting with "http" are kept; others are made absolute,
						// so "/manga/x/" becomes BASE_URL + "/manga/x/".
						if (!href.startsWith("http"))
							mgLink = BASE_URL + href;
						Manga mg = new Manga(title, mgLink, status);
						mg.setSiteId(SiteManager.SITE_MEIN_MANGA);
						mg.setChapterInfo("");
						lstManga.add(mg);
					}
				}
			}
		} else
			parseSuccess = false;
		
		if (!parseSuccess)
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(SiteManager.SITE_MEIN_MANGA));
		
		return lstManga;
	}
	
	@Override
	public List<String> getListChapterPage(String chapLink) throws Exception {
		String html = getHtmlContent(chapLink);
		Document doc = Jsoup.parse(html);
		// The page bar must hold at least two select elements: the second lists the page numbers,
		// while getMangaDetail reads the first.
		Element elmTbl = doc.select("div#content table.pagebar").first();
		boolean parseSuccess = true;
		List<String> lstPageLink = new ArrayList<String>();
		if (elmTbl != null) {
			Elements elmOptions = elmTbl.select("select");
			if (elmOptions == null || elmOptions.size() < 2)
				parseSuccess = false;
			else {
				Elements elmPages = elmOptions.get(1).select("option");
				for (Element elmNum : elmPages) {
					// Page URLs are the chapter link plus the option text plus ".html", so
					// chapLink ".../ch1/" with option "3" gives ".../ch1/3.html".
					String link = chapLink + elmNum.text() + ".html";
					lstPageLink.add(link);
				}
			}
		} else
			parseSuccess = false;
		
		if (!parseSuccess)
			throw new CrawlerException(SysMessage.getErrMsgParseChapter(SiteManager.SITE_MEIN_MANGA));
		
		return lstPageLink;
	}

	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle)
			throws Exception {
		String html = getHtmlContent(mangaLink);
		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(SiteManager.SITE_MEIN_MANGA);
		Document doc = Jsoup.parse(html);
		boolean parseSuccess;
		// A runtime failure anywhere in this block is printed and turned into the parse-failure
		// CrawlerException below, not passed to the caller. Examples are a missing chapter table
		// causing a NullPointerException, a table too short for get(1), or a failed fetch.
		try
		{
		      parseSuccess= true;
		      Element elmMgInfo = doc.select("div#content div.tag").first();
		      if (elmMgInfo != null) {
		    	  Element elmInfo = elmMgInfo.select(".mangainfo").first();
		    	  Elements elmRows = elmInfo.select("tr");
		    	  // Fields are read by row position: row 0 title, 1 release time, 2 status, 3
		    	  // author, 5 genre. With fewer than six rows they stay unset and no error is
		    	  // raised.
		    	  if (elmRows.size() >= 6) {
		    		  mg.setTitle(elmRows.get(0).text());
		    		  mg.setTimeReleased(elmRows.get(1).select("td").first().text());
		    		  mg.setAuthor(elmRows.get(3).select("td").first().text());
		    		  mg.setGenre(elmRows.get(5).select("td").first().text());
		    		  mg.setCompletedStatus(Manga.STATUS_UNKNOWN);
		    		  String status = elmRows.get(2).select("td").first().text();
		    		  // Only a status text equal to "finished", in any letter case, counts as
		    		  // completed. Every other value, including empty, is marked incomplete, so
		    		  // the STATUS_UNKNOWN set just above is always overwritten.
		    		  mg.setCompletedStatus(status.toLowerCase().equals("finished")?Manga.STATUS_COMPLETED:Manga.STATUS_INCOMPLETED);
		    	  }
		    	  
		    	  Element elmPreview = elmMgInfo.select("img.cover").first();
		    	  if (elmPreview != null) {
		    		  String imgUrl = elmPreview.attr("src");
		    		  if (!imgUrl.startsWith("http"))
		    			  imgUrl = BASE_URL + imgUrl;
		    		  mg.setUrlImgCover(imgUrl);
		    	  }
		    	  
		    	  Element elmDesc = doc.select("div.mangaintro").first();
		    	  if (elmDesc != null)
		    		  mg.setDescription(elmDesc.text());
		      }
		      
		      /* List of chapter*/
		      Element elmTblChapter = doc.select("table.chaplist").first();
		      // Row 1 of the chapter table is followed. Its chapter page is fetched only to read
		      // the page bar's dropdown, which lists every chapter with its link.
		      Element elmLastChap = elmTblChapter.select("tr").get(1);
		      String linkLastChap = elmLastChap.select("td a").first().attr("href");
		      if (!linkLastChap.startsWith("http"))
		    	  linkLastChap = BASE_URL + linkLastChap;
				String htmlChap = getHtmlContent(linkLastChap);
				Document docChap = Jsoup.parse(htmlChap);
				Element elmTbl = docChap.select("div#content table.pagebar").first();
				ListChapter lstChap = new ListChapter();
				
				// The first select of the chapter page lists all chapters
				Elements elmOptions = elmTbl.select("select");
				if (elmOptions != null && elmOptions.size() >= 2) {
					Elements elmChaps = elmOptions.get(0).select("option");
					for (Element elmChap : elmChaps) {
						String chapTitle = elmChap.text();
						String chapLink = elmChap.attr("value");
						Chapter chap = new Chapter();
						chap.setChapterName(chapTitle);
						if (!chapLink.startsWith("http"))
							chapLink = mangaLink + chapLink;
						chap.setLink(chapLink);
						chap.setSiteId(SiteManager.SITE_MEIN_MANGA);
						lstChap.add(chap);
					}
				}
				else
					parseSuccess = false;
				
				// Indices count down, so the first option gets size - 1 and the last gets 0; with
				// three chapters the indices are 2, 1, 0.
				int size = lstChap.size();
				int count = 1;
				for (Chapter chap : lstChap) {
					chap.setChapterIndex(size - count);
					count++;
				}
				
				mg.setListChapter(lstChap);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			parseSuccess =false;
	    }
		 
		if (!parseSuccess)
			throw new CrawlerException(SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_MEIN_MANGA));
		
		return mg;
	}

	@Override
	public String getImageUrl(String pageLink) throws Exception {
		String html = getHtmlContent(pageLink);
		// select() returns an empty Elements rather than null, so a page without the table is
		// found by its emptiness.
		Elements elmTable = Jsoup.parse(html).select("table[align=center][onclick]");
		if (elmTable.isEmpty())
	    	throw new CrawlerException(SysMessage.getErrMsgParsePage(SiteManager.SITE_MEIN_MANGA));
	    else {
	    	Elements elmImgs = elmTable.select("img");
	    	String url = "";
	    	// At most two images, joined by a separator
	    	for (int i = 0; i < elmImgs.size(); ++i) {
	    		// With one image the loop ends normally; with three or more, images from index 2
	    		// on are never read.
	    		if ( i == 2 ) {
	    			break;
	    		}
	    		String imgUrl = elmImgs.get(i).attr("src");
				if (!imgUrl.startsWith("http")){
					// Protocol-relative sources on the image host only get the "http:" scheme;
					// other relative paths get BASE_URL prepended.
					if (imgUrl.startsWith("//img.meinmanga.com")){
						imgUrl= "http:"+ imgUrl;
					}
					else{
						imgUrl = BASE_URL + imgUrl;
					}
				}
	    		// The first URL starts the string and later ones follow SiteManager.URL_DELIMITER,
	    		// so two images give first + delimiter + second. With no img elements the result
	    		// is the empty string.
	    		if (i > 0)
	    			url += SiteManager.URL_DELIMITER + imgUrl;
	    		else
	    			url = imgUrl;
	    	}
	    	
	    	return url;
	    }
	}

	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception {
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MEIN_MANGA);
		mangaPaging.setTag(input);
		// As with catalog paging, the search runs once and its results are stored as page 1 of 1.
		mangaPaging.setTotalPage(1);
		int page = 1;
		mangaPaging.setCurrentPage(page);
		ListManga listManga = getListMangaBySearch(input, 1);
		mangaPaging.putListManga(page, listManga);
		
		return mangaPaging;
	}

	@Override
	public ListManga getListMangaBySearch(String input, int page) throws Exception {
		// Search is done locally: the whole directory page at CAT_URL is fetched and titles are
		// kept when they contain the input as a case-insensitive substring. For example, "one"
		// matches both "One Piece" and "Someone". The page argument is ignored.
		String html = getHtmlContent(CAT_URL);
		ListManga lstManga = new ListManga();
		
		String keyword = input.toLowerCase();
		// Any parse failure here, such as a missing table causing a NullPointerException, is
		// rethrown as a CrawlerException. Fetch errors and a null input occur before the try and
		// propagate unchanged.
		try {
			Document doc = Jsoup.parse(html);
			Element elmMgList = doc.select("table.chaplist").first();
	
			Elements elmMgs = elmMgList.getElementsByTag("tr");
	
			int count = 0;
			for (Element elm : elmMgs) {
				if (count < 3) {
					count++;
					continue;
				}
	
				Element elmMgLink = elm.select("td a").first();
				if (elmMgLink != null) {
					String href = elmMgLink.attr("href");
					String title = elmMgLink.text();
					if (title.toLowerCase().indexOf(keyword) >= 0) {
						int status = Manga.STATUS_UNKNOWN;
						String mgLink = href;
						if (!href.startsWith("http"))
							mgLink = BASE_URL + href;
	
						Manga mg = new Manga(title, mgLink, status);
						mg.setSiteId(SiteManager.SITE_MEIN_MANGA);
						mg.setChapterInfo("");
						lstManga.add(mg);
					}
	
				}
			}
		} catch (Exception e) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseListManga(SiteManager.SITE_MEIN_MANGA));
		}

		return lstManga;
	}

	@Override
	public ListCatalog getListCatalog() throws Exception {
		ListCatalog lstCat = new ListCatalog();
		String html = getHtmlContent(CAT_URL);
		// Catalog entries are the links in the first row of the directory table, and each href is
		// prefixed with BASE_URL without checking whether it is already absolute.
		Element elmDivGenre = Jsoup.parse(html).select("table.chaplist tr").first();
		boolean parseSuccess = true;
		if (elmDivGenre != null) {
			Elements elmGenres = elmDivGenre.select("a");
			if (elmGenres == null)
				parseSuccess = false;
			else {
				for (Element elmGenre : elmGenres) {
					String genreName = elmGenre.text();
					String link = elmGenre.attr("href");
					lstCat.add(new Catalog(genreName, BASE_URL + link));
				}
			}
		} else
			parseSuccess = false;
		
		// Failure here only happens when no row was found, and then the list is empty, so this
		// throws exactly when the row is missing.
		if (!parseSuccess && lstCat.size() == 0)
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MEIN_MANGA));
		
		return lstCat;
	}

	@Override
	public ListManga getListMostPopular() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MEIN_MANGA);
		
		String html = getHtmlContent(BASE_URL);
		// Popular entries are div.info blocks under the popular_list_body element. An entry is
		// kept only when it has both a title link and a last-chapter link, and the latter's text
		// becomes the chapter info.
		Element elmPopDiv = Jsoup.parse(html).getElementById("popular_list_body");
		boolean parseSuccess = true;
		if (elmPopDiv != null) {
			Elements elmPops = elmPopDiv.select("div.info");
			if (elmPops == null)
				parseSuccess = false;
			else {
				for (Element elmPop : elmPops) {
					Element elmTitle = elmPop.select("a.name_a").first();
					Element elmChapter = elmPop.select("a.last_chapter_a").first();
					if (elmTitle != null && elmChapter != null) {
						String mgLink = elmTitle.attr("href");
						if (!mgLink.startsWith("http"))
							mgLink = BASE_URL + mgLink;
						String title = elmTitle.text();
						Manga mg = new Manga(title, mgLink, Manga.STATUS_UNKNOWN);
						mg.setSiteId(SiteManager.SITE_MEIN_MANGA);
						mg.setChapterInfo(elmChapter.text());
						lstManga.add(mg);
					}
				}
			}
		} else
			parseSuccess = false;
		
		if (!parseSuccess && lstManga.size() == 0)
			throw new CrawlerException(SysMessage.getErrMsgParsePopular(SiteManager.SITE_MEIN_MANGA));
		
		return lstManga;
	}

	@Override
	public ListManga getListToday() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MEIN_MANGA);
		
		String html = getHtmlContent(BASE_URL);
		Document doc = Jsoup.parse(html);
		// Only rows with exactly two cells, whose first cell holds exactly two links, become
		// entries. Link 0 gives the title and URL, link 1 the chapter text, and cell 1 the update
		// time; all other rows are skipped silently.
		Element elmTable = doc.select("#leftarea table.list").first();
		boolean parseSuccess = true;
		if (elmTable != null) {
			Elements elmRows = elmTable.select("tr");
			if (elmRows == null)
				parseSuccess = false;
			else {
				for (Element elmRow : elmRows) {
					Elements elmCols = elmRow.select("td");
					if (elmCols.size() == 2) {
						Elements elmManga = elmCols.get(0).select("a");
						String update = elmCols.get(1).text();
						if (elmManga.size() == 2) {
							String title = elmManga.get(0).text();
							String mgLink = elmManga.get(0).attr("href");
							if (!mgLink.startsWith("http"))
								mgLink = BASE_URL + mgLink;
							String chapter = elmManga.get(1).text();
							Manga mg = new Manga(title, mgLink, Manga.STATUS_UNKNOWN);
							mg.setSiteId(SiteManager.SITE_MEIN_MANGA);
							mg.setChapterInfo(chapter);
							mg.setLastUpdateTime(update);
							lstManga.add(mg);
						}
					}
				}
			}
		} else
			parseSuccess = false;
		
		if (!parseSuccess && lstManga.size() == 0)
			throw new CrawlerException(SysMessage.getErrMsgParseLastUpdate(SiteManager.SITE_MEIN_MANGA));
		
		return lstManga;
	}
}
