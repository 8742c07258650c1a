/*
 * Scrapes one manga site's HTML pages with Jsoup and turns them into the crawler's entity objects:
 * catalog paging, manga lists, manga details with chapters, chapter page links, page image URLs,
 * genre catalogs, and the popular and latest-update lists. Each public method fetches a page
 * through getHtmlContent, selects elements by CSS class, and builds its result. Selector misses
 * and parse exceptions are caught and turned into a CrawlerException carrying a site-specific
 * SysMessage. The two paging methods fetch page 1 through the matching list method, so later pages
 * must be requested through getListMangaByCatalog or getListMangaBySearch with the paging tag.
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

public class AnimeaMangaCrawler extends BaseCrawler {

	/**
	 * Holds the single instance, created lazily on the first getInstance call; the constructor is
	 * private, so getInstance is the only way to get one.
	 */
	protected static BaseCrawler instance = null;
	public final String BASE_URL = "http://manga.animea.net";
	public final String ADVANCE_SEARCH_URL = "http://manga.animea.net/search.html";
	public final String SUFFIX_MANGA = "manga";
	public final String TIME_RELEASE = "released";
	public final String AUTHORS = "author";
	public final String GENRES = "genre";
	public final String COMPLETED_STATUS = "status";

	private AnimeaMangaCrawler() {
	}

	public static BaseCrawler getInstance() {
		if (instance == null) {
			instance = new AnimeaMangaCrawler();
		}
		return instance;
	}

	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception {
		String html = getHtmlContent(link);
		// The total page count is read from the second-to-last pager item. For items "1, 2, 3, 12,
		// Next", size is 5 and index 3 gives 12.
		Element elmPaging = Jsoup.parse(html).select("div > ul.paging")
				.first();
		int numPage = 0;
		boolean parseSuccess = true;
		if (elmPaging != null) {
			Elements elmPages = elmPaging.select("li");
			if (elmPages != null && elmPages.size() > 1) {
				String tmp = elmPages.get(elmPages.size() - 2).text();
				try {
					numPage = Integer.parseInt(tmp);
				} catch (Exception e) {
					parseSuccess = false;
				}
			} else {
				parseSuccess = false;
			}
		} else {
			parseSuccess = false;
		}
		// Any missing pager, unparsable number or count below 1 fails the whole call, so a catalog
		// with a single page and no pager raises an error instead of returning one page.
		if (!parseSuccess || numPage < 1) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_ANIMEA_MANGA));
		}
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_ANIMEA_MANGA);
		// The tag keeps the catalog link so later pages can be fetched with
		// getListMangaByCatalog(tag, page).
		mangaPaging.setTag(link);
		mangaPaging.setTotalPage(numPage);
		int page = 1;
		mangaPaging.setCurrentPage(page);
		mangaPaging.putListManga(page, getListMangaByCatalog(link, 1));
		return mangaPaging;
	}

	@Override
	public ListManga getListMangaByCatalog(String link, int page)
			throws Exception {
		String url = link;
		// Callers pass one-based page numbers, but the query parameter is zero-based: page 3
		// becomes page=2.
		page = page - 1;
		// A link that already has a query string gets "&page=", otherwise "?page="; a '?' at index
		// 0 counts as absent because the test is "> 0".
		if (url.indexOf("?") > 0) {
			url += "&page=" + page;
		} else {
			url += "?page=" + page;
		}
		String html = getHtmlContent(url);
		ListManga lstManga = new ListManga();
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;
		try {
			Element elmTblMg = doc.select("div > ul.mangalist").first();
			// If the mangalist element is missing, elmTblMg is null and the resulting exception
			// makes the whole call fail. The same holds for any item lacking a ".manga_desc > a"
			// link, so one malformed item discards the whole page.
			Elements elmMgs = elmTblMg.getElementsByTag("li");
			for (Element elm : elmMgs) {
				Element elmLink = elm.select(".manga_desc > a").first();
				String title = elmLink.text();
				// Detail links are made absolute with BASE_URL and always get the "?skip=1" query.
				String mgLink = BASE_URL + elmLink.attr("href")
						+ "?skip=1";
				String strStatus = elmLink.attr("class");
				int status;
				// Only a link class containing "ongoing" marks the manga incomplete; every other
				// class, including an empty one, means completed.
				if (strStatus.indexOf("ongoing") >= 0) {
					status = Manga.STATUS_INCOMPLETED;
				} else {
					status = Manga.STATUS_COMPLETED;
				}
				Manga mg = new Manga(title, mgLink, status);
				mg.setSiteId(SiteManager.SITE_ANIMEA_MANGA);
				mg.setChapterInfo("");
				// The chapter count is the second anchor in span.lastupdate. If it is missing or
				// not a number, the exception is swallowed, leaving the total unset and chapter
				// info empty, and the manga is still added.
				try {
					Element totalChap = elm.select("span.lastupdate a").get(1);
					int tmp = Integer.parseInt(totalChap
							.text());
					mg.setTotalChapter(tmp);
					mg.setChapterInfo("Chapters " + tmp);
				} catch (Exception e) {
				}
				lstManga.add(mg);
			}
		} catch (Exception e) {
			parseSuccess = false;
		}
		if (!parseSuccess) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseListManga(SiteManager.SITE_ANIMEA_MANGA));
		}
		return lstManga;
	}

	@Override
	public List<String> getListChapterPage(String chapLink) throws Exception {
		String html = getHtmlContent(chapLink);
		Document doc = Jsoup.parse(html);
		List<String> lstPageLink = new ArrayList<String>();
		boolean parseSuccess = true;
		try {
			Element elmPages = doc.select("select.mangaselecter.pageselect").first();
			String onchange = elmPages.attr("onchange");
			// The page-URL prefix is the text between the first two single quotes of the
			// selector's onchange handler.
			int pos1 = onchange.indexOf("'");
			int pos2 = onchange.indexOf("'", (pos1 + 1));
			String linkPage = "";
			if(pos2 > pos1 && pos1 >= 0) {
				linkPage = onchange.substring(pos1 + 1, pos2);
			} else {
				parseSuccess = false; 
			}
			Elements elmPagesNum = elmPages.select("option");
			if(elmPagesNum == null || elmPagesNum.size() == 0) {
				parseSuccess = false;
			}
			for(Element elmNum : elmPagesNum) {
				// Each option's text is a page number appended to the prefix: prefix "/x-page-"
				// with options 1 and 2 gives BASE_URL + "/x-page-1.html" and "/x-page-2.html".
				String link = linkPage + elmNum.text() + ".html";
				if(!link.startsWith("http")) {
					link = BASE_URL + link;
				}
				lstPageLink.add(link);
			}
		} catch (Exception e) {
			parseSuccess = false;
		}
		// Missing quotes or an empty option list fail the call even though the loop may already
		// have built links.
		if (!parseSuccess) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseChapter(SiteManager.SITE_ANIMEA_MANGA));
		}
		return lstPageLink;
	}

	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle)
			throws Exception {
		String html = getHtmlContent(mangaLink);
		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(SiteManager.SITE_ANIMEA_MANGA);
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;
		try {
			mg.setTitle(mangaTitle);
			Element elmCover = doc.select("img.manga_img_big").first();
			if (elmCover != null) {
				mg.setUrlImgCover(elmCover.attr("src"));
			}
			Element elmTblInfo = doc.select("ul.manga_info").first();
			if (elmTblInfo != null) {
				Elements elmRows = elmTblInfo.select("li");
				// Info rows are read by fixed position (1 release time, 2 author, 5 genre, 6
				// status), so fewer than seven rows throws and fails the whole detail parse.
				String timeRelease = elmRows.get(1).text();
				if (timeRelease.indexOf(":") > 0) {
					// Keeps the text after the first colon, leading space included: "Author: X"
					// becomes " X".
					timeRelease = timeRelease.substring(timeRelease.indexOf(":") + 1);
				}
				String author = elmRows.get(2).text();
				if (author.indexOf(":") > 0) {
					author = author.substring(author.indexOf(":") + 1);
				}
				String genre = elmRows.get(5).text();
				if (genre.indexOf(":") > 0) {
					genre = genre.substring(genre.indexOf(":") + 1);
				}
				String strStatus =  elmRows.get(6).text();
				if (strStatus.toLowerCase().indexOf("completed") >= 0) {
					mg.setCompletedStatus(Manga.STATUS_COMPLETED);
				} else {
					mg.setCompletedStatus(Manga.STATUS_INCOMPLETED);
				}
				mg.setTimeReleased(timeRelease);
				mg.setAuthor(author);
				mg.setGenre(genre);
			}
			// Takes the second paragraph of the left container; with fewer than two paragraphs
			// get(1) throws and the whole detail call fails.
			Element elmDesc = doc.select("div.left_container.smaller p").get(1);
			if (elmDesc != null) {
				mg.setDescription(elmDesc.text());
			}
			Element elmTblChapter = doc.select("ul.chapters_list").first();
			Elements elmLis = elmTblChapter.select("li");
			ListChapter lstChap = new ListChapter();
			int count = 0;
			for (Element elm : elmLis) {
				count++;
				// The first list item is skipped. The second is checked for a licensing notice; if
				// found, the manga is flagged licensed and no chapters are collected.
				if(count == 1) continue;
				if(count == 2) {
					String text = elm.text().toLowerCase();
					if(text.indexOf("been licensed") > 0) {
						mg.setLicensed(true);
						break;
					}
				}
				Element link = elm.select("a").first();
				if (link != null) {
					String href = link.attr("href");
					// Relative chapter links are made absolute with BASE_URL; items without an
					// anchor are skipped.
					if(!href.startsWith("http")) {
						href = BASE_URL + href;
					}
					String chapName = link.text();
					Chapter chap = new Chapter();
					chap.setChapterName(chapName);
					chap.setLink(href);
					chap.setSiteId(SiteManager.SITE_ANIMEA_MANGA);
					lstChap.add(chap);
				}
			}
			// An empty chapter list is also treated as licensed.
			if (lstChap.size() == 0) {
				mg.setLicensed(true);
			}
			count = 1;
			int size = lstChap.size();
			// Indices are assigned in reverse of page order: with 3 chapters the first listed gets
			// 2 and the last gets 0.
			for (Chapter chap : lstChap) {
				chap.setChapterIndex(size - count);
				count++;
			}
			mg.setListChapter(lstChap);
		} catch (Exception e) {
			parseSuccess = false;
		}
		if (!parseSuccess) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_ANIMEA_MANGA));
		}
		return mg;
	}

	@Override
	public String getImageUrl(String pageLink) throws Exception {
		String html = getHtmlContent(pageLink);
		Element elmImg = Jsoup.parse(html).select("img.mangaimg").first();
		String img = "";
		if(elmImg == null) {
			throw new CrawlerException(
					SysMessage.getErrMsgParsePage(SiteManager.SITE_ANIMEA_MANGA));
		}
		// The src attribute is returned as written in the page; it is not prefixed with BASE_URL.
		img = elmImg.attr("src");
		return img;
	}
	
	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception {
		// The search query is the title parameter; encodeSearch prepares the raw input for the
		// URL.
		String url = ADVANCE_SEARCH_URL + "?title=" + encodeSearch(input);
		String html = getHtmlContent(url);
		Element elmPaging = Jsoup.parse(html).select("div > ul.paging")
				.first();
		int numPage = 0;
		boolean parseSuccess = true;
		if (elmPaging != null) {
			Elements elmPages = elmPaging.select("li");
			if (elmPages != null && elmPages.size() > 1) {
				String tmp = elmPages.get(elmPages.size() - 2).text();
				try {
					numPage = Integer.parseInt(tmp);
				} catch (Exception e) {
					parseSuccess = false;
				}
			} else {
				parseSuccess = false;
			}
		} else {
			parseSuccess = false;
		}
		// The checks match getMangaCatalogPaging, but failure here is reported as "no search
		// result".
		if (!parseSuccess || numPage < 1) {
			throw new CrawlerException(
					SysMessage.ERROR_NO_SEARCH_RESULT);
		}
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_ANIMEA_MANGA);
		// The tag holds the raw input rather than the URL, because getListMangaBySearch rebuilds
		// and re-encodes the URL from it.
		mangaPaging.setTag(input);
		mangaPaging.setTotalPage(numPage);
		int page = 1;
		mangaPaging.setCurrentPage(page);
		mangaPaging.putListManga(page, getListMangaBySearch(input, 1));
		return mangaPaging;
	}
	
	@Override
	public ListManga getListMangaBySearch(String input, int page)
			throws Exception {
		String url = ADVANCE_SEARCH_URL + "?title=" + encodeSearch(input);
		page = page - 1;
		// The search URL always contains "?" here, so the "&page=" branch is the one taken; pages
		// are zero-based as in the catalog list.
		if (url.indexOf("?") > 0) {
			url += "&page=" + page;
		} else {
			url += "?page=" + page;
		}
		String html = getHtmlContent(url);
		ListManga lstManga = new ListManga();
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;
		try {
			Element elmTblMg = doc.select("div > ul.mangalist").first();
			Elements elmMgs = elmTblMg.getElementsByTag("li");
			for (Element elm : elmMgs) {
				Element elmLink = elm.select(".manga_desc > a").first();
				String title = elmLink.text();
				String mgLink = BASE_URL + elmLink.attr("href")
						+ "?skip=1";
				String strStatus = elmLink.attr("class");
				int status;
				if (strStatus.indexOf("ongoing") >= 0) {
					status = Manga.STATUS_INCOMPLETED;
				} else {
					status = Manga.STATUS_COMPLETED;
				}
				Manga mg = new Manga(title, mgLink, status);
				mg.setSiteId(SiteManager.SITE_ANIMEA_MANGA);
				mg.setChapterInfo("");
				try {
					Element totalChap = elm.select("span.lastupdate a").get(1);
					int tmp = Integer.parseInt(totalChap
							.text());
					mg.setTotalChapter(tmp);
					mg.setChapterInfo("Chapters " + tmp);
				} catch (Exception e) {
				}
				lstManga.add(mg);
			}
		} catch (Exception e) {
			parseSuccess = false;
		}
		if (!parseSuccess) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseListManga(SiteManager.SITE_ANIMEA_MANGA));
		}
		return lstManga;
	}
	
	@Override
	public ListCatalog getListCatalog() throws Exception {
		ListCatalog lstCat = new ListCatalog();

		String html = getHtmlContent(ADVANCE_SEARCH_URL);
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;
		try {
			// Genres come from the search page. A missing genrelist throws, and with no entries
			// collected that becomes a CrawlerException.
			Elements elmGenres = doc.select("ul.genrelist").first().select("li");
			for(Element elmGenre : elmGenres) {
				Element elmSearchGenre = elmGenre.select("input").first();
				Element elmTitleGenre = elmGenre.select("a").first();
				// Items lacking either the checkbox input or the title anchor are skipped.
				if(elmSearchGenre == null || elmTitleGenre == null) {
					continue;
				}
				// Each genre becomes a search URL that enables that genre's input, e.g. input name
				// "g5" gives ADVANCE_SEARCH_URL + "?g5=1".
				String searchUrl = ADVANCE_SEARCH_URL + "?" + elmSearchGenre.attr("name") + "=1";
				final String title = elmTitleGenre.text();
				lstCat.add(new Catalog(title, searchUrl));
			}
		} catch (Exception e) {
			parseSuccess = false;
		}
		// An exception partway through still returns the genres collected so far; only a failure
		// with no entries throws, using the paging error message.
		if (!parseSuccess && lstCat.size() == 0) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_ANIMEA_MANGA));
		}

		return lstCat;
	}
	
	@Override
	public ListManga getListMostPopular() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_ANIMEA_MANGA);
		String html = getHtmlContent(BASE_URL);
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;
		try {
			Element elmPopular = doc.select("ul.popular_manga").first();
			// A page without the popular list yields an empty list and no error.
			if (elmPopular != null) {
				Elements elmPops = elmPopular.select("li");
				for (Element elmPop : elmPops) {
					Element elmTitle = elmPop.select("a.manga_title").first();
					Element elmChapter = elmPop.select("a.manga_chapter").first();
					
					// Each item needs both the title and chapter anchors; a missing one throws,
					// which stops the loop but keeps the items already added.
					String linkUrl = BASE_URL + elmTitle.attr("href") + "?skip=1";
					String title = elmTitle.text();
					// The popular list carries no completion status, so it is set to unknown.
					int status = Manga.STATUS_UNKNOWN;
					Manga mg = new Manga(title, linkUrl, status);
					mg.setSiteId(SiteManager.SITE_ANIMEA_MANGA);
					mg.setChapterInfo(elmChapter.text());
					lstManga.add(mg);
				}
			}
		} catch (Exception e) {
			parseSuccess = false;
		}
		if (!parseSuccess && lstManga.size() == 0) {
			throw new CrawlerException(
					SysMessage.getErrMsgParsePopular(SiteManager.SITE_ANIMEA_MANGA));
		}
		return lstManga;
	}

	@Override
	public ListManga getListToday() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_ANIMEA_MANGA);
		String html = getHtmlContent(BASE_URL);
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;
		try {
			Element elmDivUpdate = doc.select("div.container350").first();
			// Uses the first div.container350 on the home page; if it is missing, the exception
			// results in an error because nothing was collected.
			Elements elmUpdates = elmDivUpdate.select("li");
			if (elmUpdates != null) {
				for (Element elmUpdate : elmUpdates) {
					Elements elmLinks = elmUpdate.select("a");
					// Each update item needs at least two anchors, title then chapter; with fewer,
					// get throws and the loop stops, keeping the earlier items.
					Element elmTitle = elmLinks.get(0);
					Element elmChapter = elmLinks.get(1);
					Element elmTime = elmUpdate.select("span").first();
					// Update time is taken from the item's first span, and the link gets the same
					// "?skip=1" suffix as other lists.
					String linkUrl = BASE_URL + elmTitle.attr("href") + "?skip=1";
					String title = elmTitle.text();
					int status = Manga.STATUS_UNKNOWN;
					Manga mg = new Manga(title, linkUrl, status);
					mg.setSiteId(SiteManager.SITE_ANIMEA_MANGA);
					if (elmChapter != null) {
						mg.setChapterInfo(elmChapter.text());
					}
					if (elmTime != null) {
						mg.setLastUpdateTime(elmTime.text());
					}
					lstManga.add(mg);
				}
			} else {
				parseSuccess = false;
			}
		} catch (Exception e) {
			parseSuccess = false;
		}
		if (!parseSuccess && lstManga.size() == 0) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseLastUpdate(SiteManager.SITE_ANIMEA_MANGA));
		}
		return lstManga;
	}
}
