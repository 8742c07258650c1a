/*
 * Scrapes one manga website into the app's entities by fetching pages with getHtmlContent and
 * querying them with jsoup CSS selectors. Each paging method reads a page count and then loads
 * page 1 through its matching list method: getMangaCatalogPaging uses getListMangaByCatalog and
 * getMangaSearchPaging uses getListMangaBySearch. Other pages can be loaded by calling those list
 * methods with another page number. getMangaDetail yields chapter links, getListChapterPage turns
 * a chapter link into page links, and getImageUrl turns one page link into an image URL. Relative
 * hrefs are made absolute by prefixing BASE_URL, and parse failures surface as a CrawlerException
 * carrying a site-specific message.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MangaGoCrawler extends BaseCrawler
{
	/**
	 * Shared single instance, created on the first getInstance call and returned by every later
	 * call.
	 */
	protected static BaseCrawler instance;
	public final String BASE_URL = "http://www.mangago.com";
	public final String ADVANCE_SEARCH_URL = BASE_URL + "/genre/all/";

	/**
	 * Private, so instances come only from getInstance.
	 */
	private MangaGoCrawler()
	{

	}

	public static BaseCrawler getInstance()
	{
		if (instance == null)
		{
			instance = new MangaGoCrawler();
		}
		return instance;
	}

	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception
	{
		String html = getHtmlContent(link);
		Element elmPaging = Jsoup.parse(html).select("div.pagination").first();
		int numPage;
		try
		{
			Elements elmPages = elmPaging.select("li");
			// The total page count is the text of the third-from-last li, so with seven li items
			// index 4 is parsed; a non-number or too few items ends in the catch.
			String tmp = elmPages.get(elmPages.size() - 3).text();
			numPage = Integer.parseInt(tmp);

		} catch (Exception e)
		{
			// Any failure here, including no div.pagination at all (elmPaging is null), is reported
			// as one paging parse error for site 16.
			throw new CrawlerException(
					SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGA_GO));
		}
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MANGA_GO);
		mangaPaging.setTag(link);
		
		mangaPaging.setTotalPage(numPage);
		int page = 1;
		mangaPaging.setCurrentPage(page);
		// Only page 1 is loaded here, and link is passed unchanged because getListMangaByCatalog
		// appends the page number itself.
		mangaPaging.putListManga(page,	getListMangaByCatalog(link, 1));
		
		return mangaPaging;
	}

	@Override
	public ListManga getListMangaByCatalog(String link, int page)
			throws Exception
	{
		// The page number is appended with no separator, so a link ending in "/x/" with page 2
		// becomes ".../x/2".
		String url = link + page;
		String html = getHtmlContent(url);
		ListManga lstManga = new ListManga();
		Document doc = Jsoup.parse(html);
		Element elmTblMg;
		try
		{
			// A missing list container or an li without an h3 link throws inside this try, so one
			// malformed entry fails the whole page as a list parse error.
			elmTblMg = doc.select("div#left_side > ul.pic_list").first();
			Elements elmMgs = elmTblMg.select(" > li");
			for (Element elm : elmMgs)
			{
				// get manga link
				Element elmMgLink = elm.select("h3 > a").first();
				String chapInfo = "";
				String href = elmMgLink.attr("href");
				if (!href.startsWith("http"))
				{
					href = BASE_URL + href;
				}
				// get number of chapters
				Element elmInfo = elm.select("div.new_info").first();
				// div.new_info is optional; without it the chapter info stays an empty string.
				if (elmInfo != null)
				{
					chapInfo = elmInfo.text();

				}
				String title = elmMgLink.text();
				// The catalog listing carries no completion state, so every entry here is marked
				// unknown.
				int status = Manga.STATUS_UNKNOWN;

				Manga mg = new Manga(title, href, status);
				mg.setSiteId(SiteManager.SITE_MANGA_GO);

				mg.setChapterInfo(chapInfo);
				lstManga.add(mg);
			}
			return lstManga;
		} catch (Exception e)
		{
			throw new CrawlerException(
					SysMessage.getErrMsgParseListManga(SiteManager.SITE_MANGA_GO));
		}

	}

	@Override
	public List<String> getListChapterPage(String chapLink) throws Exception
	{
		try
		{
			String html = getHtmlContent(chapLink);
			Document doc = Jsoup.parse(html);
			List<String> lstPageLink = new ArrayList<String>();
			// get page number
			Elements elmPagesNum = doc
					.select("div.page_select.right select#top_page_list")
					.first().select("option");
			// Each option of the top page selector is one page of the chapter, and its value is
			// the page link, kept in document order; a missing selector throws and is reported as
			// a chapter parse error.
			for (Element element : elmPagesNum)
			{
				String link = element.attr("value");
				if (!link.startsWith("http"))
				{
					link = BASE_URL + link;
				}
				lstPageLink.add(link);
			}
			return lstPageLink;
		} catch (Exception e)
		{
			throw new CrawlerException(
					SysMessage.getErrMsgParseChapter(SiteManager.SITE_MANGA_GO));
		}
	}

	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle)
			throws Exception
	{
		String html = getHtmlContent(mangaLink);

		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(SiteManager.SITE_MANGA_GO);
		Document doc = Jsoup.parse(html);
		try
		{
			mg.setTitle(mangaTitle);
			// get infomation of manga
			Element elmInfo = doc.select("div#information").first();
			// get cover image
			Element elmCover = elmInfo
					.select("> div> div.cover.left > img").first();
			if (elmCover != null)
				mg.setUrlImgCover(elmCover.attr("src"));
			Elements elmTds = elmInfo.select("> div > div.manga_right > table.left > tbody > tr");
			// Rows 1 to 3 are read as genre, author and status, but only when at least four rows
			// exist; with fewer rows these fields stay unset.
			if(elmTds.size() >= 4)
			{
				Element elmAuthor = elmTds.get(2).select("> td").first();
				if(elmAuthor != null)
					mg.setAuthor(elmAuthor.text());
				
				Element elmGenres = elmTds.get(1).select("> td").first();
				if(elmGenres != null)
					mg.setGenre(elmGenres.text());
				
				Element elmStatus = elmTds.get(3).select("> td").first();
				String strStatus = "";
				if(elmStatus != null)
					strStatus = elmStatus.text().toLowerCase();
				// Any status text without "ongoing", including an empty or missing cell, counts as
				// completed.
				if(strStatus.indexOf("ongoing") >= 0)
					mg.setCompletedStatus(Manga.STATUS_INCOMPLETED);
				else
					mg.setCompletedStatus(Manga.STATUS_COMPLETED);
				
			}

			// get manga long desc
			Element elmDesc = elmInfo.select("div > div.manga_summary").first();
			if(elmDesc != null)
				mg.setDescription(elmDesc.text());

			// get list of chapter
			boolean licensed = false;
			if (!licensed)
			{
				// get chapter list
				ListChapter lstChap = new ListChapter();
				// get element table
				Element elmTable = elmInfo.select("div > table#listing")
						.first();
				// The first tr is a header and is skipped through count; every later row must hold
				// td > h4 > a, or the whole detail parse fails.
				Elements elmChapters = elmTable.select("> tbody > tr");
				int count = 0;
				for (Element elmChapter : elmChapters)
				{
					count++;
					if (count == 1)
					{
						continue;
					}
					Element elmChapLink = elmChapter.select("> td > h4 > a")
							.first();
					String chapName = elmChapLink.text();
					String chapLink = elmChapLink.select("a").first()
							.attr("href");
					if (!chapLink.startsWith("http"))
					{
						chapLink = BASE_URL + chapLink;
					}
					Chapter chap = new Chapter();
					chap.setChapterName(chapName);
					chap.setLink(chapLink);
					chap.setSiteId(SiteManager.SITE_MANGA_GO);
					// Indexes count down to 0 at the last row: with 5 rows (a header plus 4
					// chapters) the chapters get 3, 2, 1, 0, so the table's top chapter has the
					// highest index.
					chap.setChapterIndex(elmChapters.size() - count);
					lstChap.add(chap);
				}
				mg.setListChapter(lstChap);

			} else
			{
				mg.setLicensed(true);
			}

			return mg;
		} catch (Exception e)
		{
			throw new CrawlerException(
					SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_MANGA_GO));
		}
	}

	@Override
	public String getImageUrl(String pageLink) throws Exception
	{
		String html = getHtmlContent(pageLink);
		Document doc = Jsoup.parse(html);
		Element elmImg = doc.select("a#pic_container > img#page1").first();

		if (elmImg == null)
		{
			throw new CrawlerException(
					SysMessage.getErrMsgParsePage(SiteManager.SITE_MANGA_GO));
		}
		// The src is returned as found, without the BASE_URL prefix applied to links elsewhere.
		String img = elmImg.attr("src");
		return img;
	}

	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception
	{
		// input is URL-encoded.
		String url = "http://www.mangago.com/search.php?name=" + encodeSearch(input);
		String html = getHtmlContent(url);
		Document doc = Jsoup.parse(html);
		// div#nav holds the result pager; when it is absent, the results are treated as a single
		// page.
		Element elmPaging = doc.select("div#nav").first();
		int numPage = 0;
		boolean parseSuccess = true;

		if (elmPaging != null)
		{
			Elements elmPages = elmPaging.select("li");
			if (elmPages == null || elmPages.size() < 3)
			{
				parseSuccess = false;
			} else
			{
				// The page count is the second-from-last li, e.g. index 3 of five items; fewer
				// than three items or a non-number marks the parse as failed.
				String tmp = elmPages.get(elmPages.size() - 2).text();
				try
				{
					numPage = Integer.parseInt(tmp);
				} catch (Exception e)
				{
					parseSuccess = false;
				}
			}
		} else
		{
			numPage = 1;
		}

		// The numPage < 1 check also rejects a parsed count of 0 or a negative count.
		if (!parseSuccess || numPage < 1)
		{
			throw new CrawlerException(
					SysMessage.getErrMsgParseSearch(SiteManager.SITE_MANGA_GO));
		}
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MANGA_GO);
		mangaPaging.setTag(input);
		
		mangaPaging.setTotalPage(numPage);
		
		int page = 1;
		mangaPaging.setCurrentPage(page);
		mangaPaging.putListManga(page, getListMangaBySearch(input, 1));
		
		return mangaPaging;
	}

	@Override
	public ListManga getListMangaBySearch(String input, int page) throws Exception
	{
		// advopts=1 and the page parameter select which results page is fetched; the name is
		// encoded the same way as in getMangaSearchPaging.
		String url = "http://www.mangago.com/search.php?name=" + encodeSearch(input) + "&advopts=1" + "&page=" + page;

		String html = getHtmlContent(url);
		ListManga lstManga = new ListManga();
		Document doc = Jsoup.parse(html);
		Element elmTblMg;
		boolean parseSuccess = true;
		// Without table#listing the method returns an empty list rather than throwing; a table
		// that is present but has no tr rows is a parse error.
		elmTblMg = doc.select("table#listing").first();
		if (elmTblMg != null)
		{
			Elements elmMgs = elmTblMg.getElementsByTag("tr");
			if (elmMgs == null || elmMgs.size() == 0)
			{
				parseSuccess = false;

			}
			int count = 0;
			for (Element elm : elmMgs)
			{
				// Row 0 is the table header.
				if (count == 0)
				{
					count++;
					continue;
				}
				// get manga link
				Elements elmMgLinks = elm.select("a[href][class]");
				if (elmMgLinks.size() > 0)
				{
					Element elmMgLink = elmMgLinks.get(0);
					String chapInfo = "";
					String href = elmMgLink.attr("href");
					if (!href.startsWith("http"))
					{
						href = BASE_URL + href;
					}
					String completeStatus = elmMgLink.attr("class");
					// get number of chapters
					Elements elmTds = elm.select("td");
					if (elmTds.size() >= 4)
					{
						chapInfo = elmTds.get(3).text();

					}
					String title = elmMgLink.text();
					int status;

					// The link's class encodes the state: a class containing "open" means still
					// running, and anything else means completed.
					if (completeStatus.indexOf("open") >= 0)
					{
						status = Manga.STATUS_INCOMPLETED;
					} else
					{
						status = Manga.STATUS_COMPLETED;
					}

					Manga mg = new Manga(title, href, status);
					mg.setSiteId(SiteManager.SITE_MANGA_GO);
					try
					{
						// The total chapter count is set only when the fourth cell is a plain
						// integer such as "42"; "42+" leaves it unset but still appears in the
						// chapter info.
						int tmp = Integer.parseInt(chapInfo);
						mg.setTotalChapter(tmp);
					} catch (Exception e)
					{
						// chapter info is not a plain number
					}
					if (!chapInfo.equals(""))
					{
						mg.setChapterInfo("Chapters " + chapInfo);
					}
					lstManga.add(mg);
				}

			}
		}
		if (!parseSuccess)
		{
			throw new CrawlerException(
					SysMessage.getErrMsgParseListManga(SiteManager.SITE_MANGA_GO));

		}
		return lstManga;
	}

	@Override
	public ListCatalog getListCatalog() throws Exception
	{
		ListCatalog lstCat = new ListCatalog();
		// get html content of advance search page
		String html = getHtmlContent(ADVANCE_SEARCH_URL);
		Document document = Jsoup.parse(html);
		try {
			// getElementById returns null when genre_panel is missing, and the resulting
			// NullPointerException from select lands in the catch.
			Elements elmGenres = document
					.getElementById("genre_panel").select("li > div.label > h4 > a");
			for (Element elmGenre : elmGenres)
			{
				// Genre hrefs are stored as found, without BASE_URL prefixing.
				String urlGenre = elmGenre.attr("href");
				String title = elmGenre.text();
				lstCat.add(new Catalog(title, urlGenre));
			}
			
			// Sorted by title ignoring case, so "action" and "Action" compare equal and
			// "adventure" sorts before "Comedy".
			Collections.sort(lstCat, new Comparator<Catalog>() {

				@Override
				public int compare(Catalog lhs, Catalog rhs) {
					String genre1 = lhs.getTitle();
					String genre2 = rhs.getTitle();
					return genre1.compareToIgnoreCase(genre2);
				}
			});
			
			return lstCat;
		}
		catch (Exception e) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGA_GO));
		}
	}

	@Override
	public ListManga getListMostPopular() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MANGA_GO);
		String html = getHtmlContent(BASE_URL);
		Document doc = Jsoup.parse(html);
		Element elmPopDiv = doc.getElementById("popular");
		boolean parseSuccess = true;
		if (elmPopDiv != null) {
			Elements elmPops = elmPopDiv.select("li");
			if (elmPops == null) {
				parseSuccess = false;
			} else {
				for (Element elmPop : elmPops) {
					Element elmTitle = elmPop.select(".top").first();
					Element elmChapter = elmPop.select(".chapter").first();

					// Each li needs both a .top link and a .chapter element; entries missing
					// either are skipped without error.
					if (elmTitle != null && elmChapter != null) {
						String linkUrl = elmTitle.attr("href");
						if(!linkUrl.startsWith("http"))
						{
							linkUrl = BASE_URL + linkUrl;
						}
						String title = elmTitle.text();
						int status = Manga.STATUS_UNKNOWN;
						Manga mg = new Manga(title, linkUrl, status);
						mg.setSiteId(SiteManager.SITE_MANGA_GO);
						mg.setChapterInfo(elmChapter.text());
						lstManga.add(mg);
					}
				}
			}
		} else {
			parseSuccess = false;
		}
		// This throws only when #popular is missing; a block that is present but yields no
		// complete entries returns an empty list.
		if (!parseSuccess && lstManga.size() == 0) {
			throw new CrawlerException(SysMessage.getErrMsgParsePopular(SiteManager.SITE_MANGA_GO));
		}
		return lstManga;
	}

	@Override
	public ListManga getListToday() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MANGA_GO);
		String html = getHtmlContent(BASE_URL);
		Document doc = Jsoup.parse(html);
		Element elmDivUpdate = doc.getElementById("updates");
		boolean parseSuccess = true;
		if (elmDivUpdate != null) {
			Elements elmUpdates = elmDivUpdate.select("li");
			if (elmUpdates == null) {
				parseSuccess = false;
			} else {
				for (Element elmUpdate : elmUpdates) {
					Element elmTitle = elmUpdate.select(".manga_open").first();
					// The dt holds an optional em timestamp and an optional .chapter text, and
					// each is set only if present.
					Element elmChapter = elmUpdate.select("dt").first();
					if (elmTitle != null && elmChapter != null) {
						String linkUrl = elmTitle.attr("href");
						if(!linkUrl.startsWith("http"))
						{
							linkUrl = BASE_URL + linkUrl;
						}
						String title = elmTitle.text();
						int status = Manga.STATUS_UNKNOWN;
						Manga mg = new Manga(title, linkUrl, status);
						mg.setSiteId(SiteManager.SITE_MANGA_GO);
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
		} else {
			parseSuccess = false;
		}
		// As with the popular list, this throws only when #updates is missing; otherwise a
		// possibly empty list is returned.
		if (!parseSuccess && lstManga.size() == 0) {
			throw new CrawlerException(SysMessage.getErrMsgParseLastUpdate(SiteManager.SITE_MANGA_GO));
		}
		return lstManga;
	}
}
