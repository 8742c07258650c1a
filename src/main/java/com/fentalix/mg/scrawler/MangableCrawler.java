/*
 * Scrapes manga listings, manga details, chapter page links and page image URLs from the site at
 * BASE_URL, fetching HTML through getHtmlContent and parsing it with Jsoup. The two paging methods
 * read the total page count from the "pages" list, load only page 1 through the matching list
 * method, and store it in a MangaPaging. getMangaDetail builds the chapter list,
 * getListChapterPage turns one chapter into page links, and getImageUrl reads the image from one
 * page link. A parse failure is reported as a CrawlerException carrying the site's message for
 * that operation.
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

public class MangableCrawler extends BaseCrawler {

	/**
	 * Holds the single crawler object that getInstance creates on the first call and returns on
	 * every later call.
	 */
	protected static BaseCrawler instance;
	public final String BASE_URL = "http://mangable.com";
	public final String CATEGORY_URL = BASE_URL + "/search/";
	/**
	 * This URL already carries page=1, so getListMostPopular passes -1 to keep
	 * getListMangaByCatalog from appending a second page parameter.
	 */
	public final String POPULAR_URL = BASE_URL
			+ "/search/?completed=1&where=all&order=views&sort=desc&page=1";

	private MangableCrawler() {

	}

	public static BaseCrawler getInstance() {
		if (instance == null) {
			instance = new MangableCrawler();
		}
		return instance;
	}

	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception {
		String html = getHtmlContent(link);
		Element elmPaging = Jsoup.parse(html).getElementById("pages");
		int numPage = 0;
		boolean parseSuccess = true;
		if (elmPaging != null) {
			try {
				Elements elmPages = elmPaging.select("li");
				// The second-to-last item holds the last page number: items "1","2","3","Next"
				// give size 4, index 2 and text "3". With fewer than two items the index is
				// negative, and that is caught as a parse failure.
				String tmp = elmPages.get(elmPages.size() - 2).text();
				numPage = Integer.parseInt(tmp);
			} catch (Exception e) {
				parseSuccess = false;
			}
			// A missing "pages" element means a single page, but a paging block that is present
			// and unreadable, or whose count is below 1, is an error.
			if (!parseSuccess || numPage < 1) {
				throw new CrawlerException(
						SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGABLE));
			}
		} else
			numPage = 1;
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MANGABLE);
		mangaPaging.setTag(link);
		mangaPaging.setTotalPage(numPage);
		int page = 1;
		mangaPaging.setCurrentPage(page);

		try {
			// Only page 1 is fetched here; the catch rethrows the exception unchanged.
			mangaPaging.putListManga(page, getListMangaByCatalog(link, 1));
		} catch (Exception ex) {
			throw ex;
		}
		return mangaPaging;
	}

	@Override
	public ListManga getListMangaByCatalog(String link, int page)
			throws Exception {
		String url = link;
		// Appending "&page=N" assumes the link already has a query string, as catalog links do:
		// ".../search/?g=1" with page 3 gives ".../search/?g=1&page=3".
		if (page != -1)
			url += "&page=" + page;
		String html = getHtmlContent(url);
		ListManga lstManga = new ListManga();
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;
		Element elmLstMg = doc.getElementById("comprehensive_list");
		// A missing list, or an item without a ".col1 a" link, throws inside this block, and the
		// whole page then fails with no partial list returned.
		try {
			Elements elmMgs = elmLstMg.select("li");
			for (Element elm : elmMgs) {
				Element elmMgLink = elm.select(".col1 a").first();
				Element elmChapter = elm.select(".col3").first();
				String href = elmMgLink.attr("href");
				if (!href.startsWith("http"))
					href = BASE_URL + href;
				String completeStatus = (elmMgLink.attr("class"));
				String title = elmMgLink.text();
				int status = -1;
				// Completion status comes from the link's class attribute: any class containing
				// "complete", ignoring case, marks the manga completed.
				if ((completeStatus.toLowerCase()).indexOf("complete") >= 0) {
					status = Manga.STATUS_COMPLETED;
				} else
					status = Manga.STATUS_INCOMPLETED;
				Manga mg = new Manga(title, href, status);
				mg.setSiteId(SiteManager.SITE_MANGABLE);
				if (elmChapter != null)
					mg.setChapterInfo("Chapters " + elmChapter.text());
				lstManga.add(mg);
			}
		} catch (Exception e) {
			parseSuccess = false;
		}
		if (!parseSuccess) {
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(SiteManager.SITE_MANGABLE));
		}
		return lstManga;
	}

	@Override
	public List<String> getListChapterPage(String chapLink) throws Exception {
		boolean parseSuccess = true;
		String html = getHtmlContent(chapLink);
		Element elmSelect = Jsoup.parse(html).select("#select_page select")
				.first();
		List<String> lstPageLink = new ArrayList<String>();
		if (elmSelect != null) {
			String onchange = elmSelect.attr("onchange");
			// The page URL prefix is the first single-quoted text in the select's onchange
			// attribute. Each option value is appended to it, so prefix "/abc/1/" and value "5"
			// give BASE_URL + "/abc/1/5/".
			int pos1 = onchange.indexOf("'");
			int pos2 = onchange.indexOf("'", pos1 + 1);
			String linkPage = "";
			if (pos2 > pos1 && pos1 >= 0) {
				linkPage = onchange.substring(pos1 + 1, pos2);
			} else
				parseSuccess = false;

			Elements elmPagesNum = elmSelect.select("option");
			// Having no options counts as a failure, as does a missing quote pair; the links built
			// below are then discarded by the throw.
			if (elmPagesNum == null || elmPagesNum.size() == 0) {
				parseSuccess = false;
			}

			for (Element element : elmPagesNum) {
				String pageIdx = element.attr("value");
				lstPageLink.add(BASE_URL + linkPage + pageIdx + "/");
			}

		} else
			parseSuccess = false;
		if (!parseSuccess) {
			throw new CrawlerException(SysMessage.getErrMsgParseChapter(SiteManager.SITE_MANGABLE));
		}
		return lstPageLink;
	}

	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle)
			throws Exception {
		String html = getHtmlContent(mangaLink);
		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(SiteManager.SITE_MANGABLE);
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;
		// get info
		Element elmSideBar = doc.getElementById("sidebar");
		try {
			mg.setTitle(mangaTitle);
			Element elmCover = elmSideBar.select("img#thumb").first();
			if (elmCover != null) {
				String src = elmCover.attr("src");
				if (!src.startsWith("http"))
					src = BASE_URL + src;
				mg.setUrlImgCover(src);
			}
			Element elmInfo = elmSideBar.getElementById("titles_info");
			// The paragraphs are read by position: 0 holds the author link, 3 the release year and
			// 4 the categories. Fewer than five paragraphs, or no author link, throws and becomes
			// a parse failure.
			Elements elmPs = elmInfo.select("p");
			String author = elmPs.get(0).select("a").first().text();
			String time = elmPs.get(3).text();
			time = time.replace("Year Release:", "");
			String genres = elmPs.get(4).text();
			genres = genres.replaceAll("Categories:", "");

			mg.setAuthor(author);
			mg.setTimeReleased(time);
			mg.setGenre(genres);
			// The detail page is not read for completion, so the status is set to unknown.
			mg.setCompletedStatus(Manga.STATUS_UNKNOWN);

			Element elmDesc = doc.getElementById("series_description");
			String desc = elmDesc.text();
			// These regexes strip the expand and collapse link text from the description; the +
			// and - are escaped because they are regex operators.
			desc = desc.replaceAll("\\+ Show more", "");
			desc = desc.replaceAll("\\- Show less", "");
			mg.setDescription(desc);

			mg.setLicensed(false);

			Element elmList = doc.getElementById("newlist");
			Elements elmChapters = elmList.select("li");
			ListChapter lstChap = new ListChapter();
			// A manga page with no chapter entries is marked as licensed.
			if (elmChapters.size() == 0)
				mg.setLicensed(true);
			else {
				for (Element elm : elmChapters) {
					Element elmLink = elm.select("a").first();
					String href = elmLink.attr("href");
					if (!href.startsWith("http")) {
						href = BASE_URL + href;
					}
					Element elmB = elm.select("b").first();
					String chapName = elmB.text();

					Chapter chap = new Chapter();
					chap.setChapterName(chapName);
					chap.setLink(href);
					chap.setSiteId(SiteManager.SITE_MANGABLE);

					lstChap.add(chap);
				}
			}

			// The indices run in reverse of the listed order: three chapters get 2, 1 and 0, so
			// the last one listed has index 0.
			int size = lstChap.size();
			int count = 1;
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
					SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_MANGABLE));
		}

		return mg;
	}

	@Override
	public String getImageUrl(String pageLink) throws Exception {
		String html = getHtmlContent(pageLink);
		// The src is returned as found, without prefixing BASE_URL the way links are handled in
		// the other methods.
		Element elmImg = Jsoup.parse(html).select("a > img#image").first();
		if (elmImg == null) {
			throw new CrawlerException(SysMessage.getErrMsgParsePage(SiteManager.SITE_MANGABLE));
		}
		String img = elmImg.attr("src");
		return img;
	}

	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception {
		// The input is URL-encoded.
		String url = BASE_URL + "/search/?series_name=" + encodeSearch(input) + "&submit=Search";
		String html = getHtmlContent(url);
		Element elmPaging = Jsoup.parse(html).getElementById("pages");
		int numPage = 0;
		boolean parseSuccess = true;
		// As in getMangaCatalogPaging, a paging block with fewer than two items is reported as a
		// parse error.
		if (elmPaging != null) {
			Elements elmPages = elmPaging.select("li");
			try {
				String tmp = elmPages.get(elmPages.size() - 2).text();
				numPage = Integer.parseInt(tmp);
			} catch (Exception e) {
				parseSuccess = false;
			}
		} else
			numPage = 1;
		// Unlike getMangaCatalogPaging, this check sits outside the paging branch, but with
		// numPage set to 1 when there is no paging block it behaves the same.
		if (!parseSuccess || numPage < 1) {
			throw new CrawlerException(SysMessage.getErrMsgParseSearch(SiteManager.SITE_MANGABLE));
		}
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MANGABLE);
		// The tag keeps the raw search text, so later pages can be requested through
		// getListMangaBySearch with the same input.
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
		// The page number is always appended here; the rows are parsed exactly as in
		// getListMangaByCatalog.
		String url = BASE_URL + "/search/?series_name=" + encodeSearch(input) + "&submit=Search&page="
				+ page;
		String html = getHtmlContent(url);
		ListManga lstManga = new ListManga();
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;
		Element elmLstMg = doc.getElementById("comprehensive_list");
		try {
			Elements elmMgs = elmLstMg.select("li");
			for (Element elm : elmMgs) {
				Element elmMgLink = elm.select(".col1 a").first();
				Element elmChapter = elm.select(".col3").first();
				String href = elmMgLink.attr("href");
				if (!href.startsWith("http"))
					href = BASE_URL + href;
				String completeStatus = (elmMgLink.attr("class"));
				String title = elmMgLink.text();
				int status = -1;
				if ((completeStatus.toLowerCase()).indexOf("complete") >= 0) {
					status = Manga.STATUS_COMPLETED;
				} else
					status = Manga.STATUS_INCOMPLETED;
				Manga mg = new Manga(title, href, status);
				mg.setSiteId(SiteManager.SITE_MANGABLE);
				if (elmChapter != null)
					mg.setChapterInfo("Chapters " + elmChapter.text());
				lstManga.add(mg);
			}
		} catch (Exception e) {
			parseSuccess = false;
		}
		if (!parseSuccess) {
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(SiteManager.SITE_MANGABLE));
		}
		return lstManga;
	}

	@Override
	public ListCatalog getListCatalog() throws Exception {
		ListCatalog lstCat = new ListCatalog();
		String html = getHtmlContent(CATEGORY_URL);
		Element elmListCat = Jsoup.parse(html)
				.getElementById("advanced_options");
		boolean parseSuccess = true;
		try {
			Elements elmGenres = elmListCat.select(".fully").first()
					.select("li");
			for (Element elmGenre : elmGenres) {
				Element elmCheck = elmGenre.select("input").first();
				Element elmName = elmGenre.select("label").first();
				String genreName = elmName.text();
				// Each genre link is a query on its checkbox name: a name "g" gives CATEGORY_URL +
				// "?g=1".
				String tmp = elmCheck.attr("name") + "=1";
				String link = CATEGORY_URL + "?" + tmp;
				lstCat.add(new Catalog(genreName, link));
			}
		} catch (Exception e) {
			parseSuccess = false;
		}
		// An exception is raised only when nothing was collected, so a failure partway through
		// still returns the genres read so far; it uses the manga-paging error message.
		if (!parseSuccess && lstCat.size() == 0) {
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGABLE));
		}
		return lstCat;
	}

	@Override
	public ListManga getListMostPopular() throws Exception {
		ListManga lstMg = getListMangaByCatalog(POPULAR_URL, -1);
		lstMg.setSiteId(SiteManager.SITE_MANGABLE);
		return lstMg;
	}

	@Override
	public ListManga getListToday() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MANGABLE);
		String html = getHtmlContent(BASE_URL);
		Document doc = Jsoup.parse(html);
		Element elmDivUpdate = doc.getElementById("newlist_home");
		boolean parseSuccess = true;
		try {
			Elements elmUls = elmDivUpdate.select("ul");
			for (Element elmUl : elmUls) {
				Elements elmLis = elmUl.select("li");
				for (Element elmLi : elmLis) {
					Element elmLink = elmLi.select("a").first();
					String linkChap = elmLink.attr("href");
					// The manga link is the chapter path up to its second slash: "/series/ch1" has
					// its second slash at index 7, so substring(0, 8) gives "/series/". A path
					// with no second slash is used whole.
					int pos = linkChap.indexOf("/", 1);
					String linkMg = linkChap;
					if (pos > 0)
						linkMg = linkChap.substring(0, pos + 1);
					linkMg = BASE_URL + linkMg;
					Element elmTitle = elmLi.select("p.audi").first();
					String title = elmTitle.text();
					// The home page list gives no status, so every entry is marked incomplete.
					int status = Manga.STATUS_INCOMPLETED;
					Manga mg = new Manga(title, linkMg, status);
					mg.setSiteId(SiteManager.SITE_MANGABLE);
					Element elmTime = elmLi.select("p.time").first();
					// The last update time is left empty, and the "p.time" text is stored as
					// chapter info instead.
					mg.setLastUpdateTime("");
					mg.setChapterInfo(elmTime.text());
					lstManga.add(mg);
				}
			}
		} catch (Exception e) {
			parseSuccess = false;
		}
		// As in getListCatalog, an exception is raised only when no entries were read; otherwise
		// the entries parsed before the failure are returned.
		if (!parseSuccess && lstManga.size() == 0) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseLastUpdate(SiteManager.SITE_MANGABLE));
		}
		return lstManga;
	}

}
