/*
 * Scrapes one manga website's HTML pages with Jsoup and turns them into the app's Manga, Chapter,
 * Catalog and paging objects, as one site-specific BaseCrawler. Each scraping method fetches a
 * page through the inherited getHtmlContent, directly or through another method, then selects
 * elements by CSS paths that follow the site's markup and prefixes BASE_URL to relative hrefs.
 * Search and catalog paging both end in getListMangaByCatalog, because search result pages use the
 * same list layout as catalog pages. Parse failures inside a try block are rethrown as
 * CrawlerException with a site-specific SysMessage and the original cause dropped, while errors
 * from fetches made before a try block propagate unchanged.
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

public class MangaWallCrawler extends BaseCrawler {
	/**
	 * Shared crawler created lazily by getInstance; the constructor is private, so this is the
	 * only way callers obtain one.
	 */
	protected static BaseCrawler instance;

	/**
	 * Creates the instance on the first call and returns the same object on every later call.
	 */
	public static BaseCrawler getInstance() {
		if (instance == null)
			instance = new MangaWallCrawler();
		return instance;
	}

	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception {
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MANGA_WALL);
		mangaPaging.setTag(link);
		mangaPaging.setTotalPage(1);
		int page = 1;
		mangaPaging.setCurrentPage(page);
		mangaPaging.putListManga(page, getListMangaByCatalog(link, 1));
		return mangaPaging;
	}

	@Override
	public ListManga getListMangaByCatalog(String link, int page)
			throws Exception {
		String url = link;
		String html = getHtmlContent(url);
		ListManga lstManga = new ListManga();
		Document doc = Jsoup.parse(html);
		try {
			Elements elmPages = doc.select("div.full-page > div.half-page");
			int count = 0;
			for (Element elmPage : elmPages) {
				Elements elmMgs = elmPage.select("ul.mangalisttext > li");
				for (Element elm : elmMgs) {
					// If an item has no direct anchor, the NPE on the next line ends the whole
					// parse as a CrawlerException.
					Element elmMgLink = elm.select("> a").first();

					String chapInfo = "";
					String href = elmMgLink.attr("href");
					if (!href.startsWith("http"))
						href = new StringBuilder(BASE_URL).append(href)
								.toString();

					Element elmInfo = elm.select("div.new_info").first();
					if (elmInfo != null)
						chapInfo = elmInfo.text();
					String title = elmMgLink.text();

					// The anchor's CSS class encodes status; when both markers are present,
					// book_closed wins because it is tested last.
					String strClass = elmMgLink.attr("class");
					int status = Manga.STATUS_UNKNOWN;
					if (strClass.contains("book_open"))
						status = Manga.STATUS_INCOMPLETED;
					if (strClass.contains("book_closed"))
						status = Manga.STATUS_COMPLETED;

					Manga mg = new Manga(title, href, status);
					mg.setSiteId(SiteManager.SITE_MANGA_WALL);
					mg.setChapterInfo(chapInfo);
					lstManga.add(mg);
					// Stops reading the current list once past 3000 entries
					count++;
					if (count > 3000)
						break;
				}
			}
		} catch (Exception e) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseListManga(SiteManager.SITE_MANGA_WALL));
		}
		return lstManga;
	}

	@Override
	public List<String> getListChapterPage(String chapLink) throws Exception {
		// A link without any '/' makes substring throw here, before the try block, so that error
		// is not wrapped in CrawlerException.
		int pos = chapLink.lastIndexOf("/");
		String pageLinkBase = chapLink.substring(0, pos);

		try {
			String html = getHtmlContent(chapLink);
			Document doc = Jsoup.parse(html);
			List<String> lstPageLink = new ArrayList<String>();
			// A page with no selector makes first() return null and fails the parse instead of
			// returning an empty list.
			Elements elmPagesNum = doc.select(
					"div.toolbox > select.pageselect").first().select("option");
			for (Element element : elmPagesNum) {
				String value = element.attr("value");
				String link = new StringBuilder(pageLinkBase).append("/")
						.append(value).toString();
				lstPageLink.add(link);
			}
			return lstPageLink;
		} catch (Exception e) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseChapter(SiteManager.SITE_MANGA_WALL));
		}
	}

	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle)
			throws Exception {
		// Fetched before the try block, so network errors reach the caller unwrapped; the passed
		// title is used as is rather than read from the page.
		String html = getHtmlContent(mangaLink);

		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(SiteManager.SITE_MANGA_WALL);

		Document doc = Jsoup.parse(html);
		try {
			mg.setTitle(mangaTitle);

			Element elmInfo = doc.select(
					"div.right > div.manga_info.dark").first();

			Element elmCover = elmInfo.select("> img.manga_img_big").first();
			if (elmCover != null) {
				mg.setUrlImgCover(elmCover.attr("src"));
			}

			Elements elmTds = elmInfo.select("> ol > li");
			// Genre, status and author are read by fixed positions 0, 2 and 3, and only when the
			// info list has at least five items; otherwise they stay unset.
			if (elmTds.size() > 4) {
				Element elmGenres = elmTds.get(0).select("> span").first();
				if (elmGenres != null)
					mg.setGenre(elmGenres.text());

				Element elmAuthor = elmTds.get(3).select("> span").first();
				if (elmAuthor != null) {
					mg.setAuthor(elmAuthor.text());
				}

				Element elmStatus = elmTds.get(2).select("> span").first();
				String strStatus = "";
				if (elmStatus != null) {
					strStatus = elmStatus.text().toLowerCase();
				}

				// Any status text without "ongoing", including a missing span (empty string), is
				// treated as completed.
				if (strStatus.indexOf("ongoing") >= 0)
					mg.setCompletedStatus(Manga.STATUS_INCOMPLETED);
				else {
					mg.setCompletedStatus(Manga.STATUS_COMPLETED);
				}
			}

			Element elmDesc = doc.select("div.leftbig > p.summary").first();
			if (elmDesc != null)
				mg.setDescription(elmDesc.text());

			// Kiem tra Licensed
			boolean licensed = false;
			if (!licensed) {
				ListChapter lstChap = new ListChapter();
				Element elmTable = doc.select(
						"div.leftbig > ul.chapterlistfull").first();
				// A missing chapter list makes elmTable null and the whole detail parse fails,
				// even if the header fields were read.
				Elements elmChapters = elmTable.select("> li");
				for (Element elmChapter : elmChapters) {
					String strClass = elmChapter.attr("class");
					// Volume heading rows share the list with chapters and carry no link, so they
					// are skipped.
					if (strClass.toLowerCase().equals("volume"))
						continue;
					Element elmChapLink = elmChapter.select("> a").first();
					String chapLink = elmChapLink.select("a").first()
							.attr("href");
					if (!chapLink.startsWith("http"))
						chapLink = new StringBuilder(BASE_URL)
								.append(chapLink).toString();

					String chapName = elmChapter.text();

					Element elmSpanYear = elmChapter.select("> span").first();
					if (elmSpanYear != null) {
						String strSpanYear = elmSpanYear.text();
						// The row text includes the span's text, which is removed to leave only
						// the name, e.g. "Ch 12 new" with span "new" becomes "Ch 12".
						chapName = chapName.replace(strSpanYear, "").trim();
					}

					Chapter chap = new Chapter();
					chap.setChapterName(chapName);
					chap.setLink(chapLink);
					chap.setSiteId(SiteManager.SITE_MANGA_WALL);
					lstChap.add(chap);
				}

				// Indexes 0..n-1 are assigned in page order before sorting, so each chapter keeps
				// its page position whatever order Chapter's natural ordering produces.
				int count = 0;
				for (Chapter chap : lstChap) {
					chap.setChapterIndex(count++);
				}
				Collections.sort(lstChap);
				mg.setListChapter(lstChap);
			} else {
				mg.setLicensed(true);
			}

			return mg;
		} catch (Exception ex) {
			// The trace is printed here because the CrawlerException thrown below carries only the
			// message, not the cause.
			ex.printStackTrace();
			throw new CrawlerException(
					SysMessage
							.getErrMsgParseMangaDetail(SiteManager.SITE_MANGA_WALL));
		}
	}

	@Override
	public String getImageUrl(String pageLink) throws Exception {
		String html = getHtmlContent(pageLink);
		Element elmImg = Jsoup.parse(html).select("a > img.scan").first();
		if (elmImg == null)
			throw new CrawlerException(
					SysMessage.getErrMsgParsePage(SiteManager.SITE_MANGA_WALL));
		String img = elmImg.attr("src");
		return img;
	}

	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception {
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MANGA_WALL);
		mangaPaging.setTag(input);
		mangaPaging.setTotalPage(1);
		int page = 1;
		mangaPaging.setCurrentPage(page);
		mangaPaging.putListManga(page, getListMangaBySearch(input, 1));
		return mangaPaging;
	}

	@Override
	public ListManga getListMangaBySearch(String input, int page)
			throws Exception {
		// SEARCH_URL already sets every genre filter to 0, so only the encoded title narrows
		// results; page is ignored and a single result page is parsed.
		String url = SEARCH_URL + "&title=" + encodeSearch(input);
		return getListMangaByCatalog(url, 1);
	}

	@Override
	public ListCatalog getListCatalog() throws Exception {
		ListCatalog lstCat = new ListCatalog();

		String html = getHtmlContent(ADVANCE_SEARCH_URL);
		Document doc = Jsoup.parse(html);
		try {
			Elements elmFormRows = doc
					.select("form.advanced-search > div.formrow");
			// Genre checkboxes are expected in the seventh form row; fewer rows throw and surface
			// as a CrawlerException.
			Elements elmGenres = elmFormRows.get(6)
					.select("> ul.genrelist > li");
			String searchUrl = "http://mangawall.com/browse?title_range=0&title=&author_range=0&author=&artist_range=0&artist=&completed=0&yor_range=0&yor=&type=3";
			for (Element elmGenre : elmGenres) {
				Element elmInput = elmGenre.select("label > input").first();
				String strGenre = elmInput.attr("name");
				String title = elmGenre.text();
				// Selected genre set to 1, every other genre set to 0
				String filter = new StringBuilder("&")
						.append(strGenre).append("=1").toString();
				// Builds one filter per genre: the chosen one at 1, every other at 0, e.g. genres
				// A, B, C give "&A=1&B=0&C=0" for A. Genres are compared by displayed text, so two
				// genres with equal text would not zero each other.
				for (Element elmGenre2 : elmGenres) {
					Element elmInput2 = elmGenre2.select("label > input")
							.first();
					String strGenre2 = elmInput2.attr("name");
					String title2 = elmGenre2.text();
					if (!title2.equals(title)) {
						filter = new StringBuilder(filter).append("&")
								.append(strGenre2).append("=0").toString();
					}
				}
				String urlGenre = new StringBuilder(searchUrl).append(filter)
						.toString();
				lstCat.add(new Catalog(title, urlGenre));
			}
			// Sorted case-insensitively by title so the genre menu reads alphabetically regardless
			// of form order.
			Collections.sort(lstCat, new Comparator<Catalog>() {
				@Override
				public int compare(Catalog lhs, Catalog rhs) {
					String genre1 = lhs.getTitle();
					String genre2 = rhs.getTitle();
					return genre1.compareToIgnoreCase(genre2);
				}
			});
		} catch (Exception e) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGA_WALL));
		}

		return lstCat;
	}

	@Override
	public ListManga getListMostPopular() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MANGA_WALL);
		String html = getHtmlContent(BASE_URL);

		try {
			Document doc = Jsoup.parse(html);
			Elements elmPops = doc
					.select("div.top10 > ul.topmangalist > li");

			// Entries without a title link are skipped; a missing chapter link just leaves the
			// chapter info empty. Status is unknown because this list does not show it.
			for (Element elmPop : elmPops) {
				Element elmTitle = elmPop.select(
						"div.description > a.title").first();
				Element elmChapter = elmPop.select(
						"div.description > a.chapter").first();
				if (elmTitle != null) {
					String linkUrl = elmTitle.attr("href");
					if (!linkUrl.startsWith("http"))
						linkUrl = BASE_URL + linkUrl;
					String title = elmTitle.text();
					String strChapter = "";
					if (elmChapter != null)
						strChapter = elmChapter.text();

					int status = Manga.STATUS_UNKNOWN;

					Manga mg = new Manga(title, linkUrl, status);
					mg.setSiteId(SiteManager.SITE_MANGA_WALL);
					mg.setChapterInfo(strChapter);

					lstManga.add(mg);
				}
			}
		} catch (Exception e) {
			throw new CrawlerException(
					SysMessage.getErrMsgParsePopular(SiteManager.SITE_MANGA_WALL));
		}
		return lstManga;
	}

	@Override
	public ListManga getListToday() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MANGA_WALL);
		String html = getHtmlContent(BASE_URL);

		try {
			Document doc = Jsoup.parse(html);
			// Uses only the first chapter list in the centre column; its li descendants include
			// nested items, and only those with an h4 title link become entries.
			Elements elmUpdates = doc.select(
					"div.center > ul.chapterlist").first().select("li");
			for (Element elmUpdate : elmUpdates) {
				Element elmH4 = elmUpdate.select("> h4").first();
				if (elmH4 != null) {
					Element elmTitle = elmUpdate.select("> h4 > a").first();
					if (elmTitle != null) {
						String linkUrl = elmTitle.attr("href");
						if (!linkUrl.startsWith("http"))
							linkUrl = new StringBuilder(BASE_URL)
									.append(linkUrl).toString();
						String title = elmTitle.text();
						String strChapter = "";
						int status = Manga.STATUS_UNKNOWN;

						// Chapter info and update time are set to empty strings, so callers get
						// non-null values with no content.
						Manga mg = new Manga(title, linkUrl, status);
						mg.setSiteId(SiteManager.SITE_MANGA_WALL);
						mg.setChapterInfo(strChapter);
						mg.setLastUpdateTime("");
						lstManga.add(mg);
					}
				}
			}
		} catch (Exception e) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseLastUpdate(SiteManager.SITE_MANGA_WALL));
		}
		return lstManga;
	}

	/**
	 * Prefixed to any href that does not start with "http" to make it absolute.
	 */
	public final String BASE_URL = "http://mangawall.com";
	public final String ADVANCE_SEARCH_URL = "http://mangawall.com/browse";
	/**
	 * Search base with every genre flag at 0; getListMangaBySearch appends the title parameter.
	 */
	public final String SEARCH_URL = "http://mangawall.com/browse?title_range=0&author_range=0&author=&artist_range=0&artist=&completed=0&yor_range=0&yor=&type=3&genre[Action]=0&genre[Adventure]=0&genre[Comedy]=0&genre[Doujinshi]=0&genre[Drama]=0&genre[Ecchi]=0&genre[Fantasy]=0&genre[Gender_Bender]=0&genre[Harem]=0&genre[Historical]=0&genre[Horror]=0&genre[Josei]=0&genre[Martial_Arts]=0&genre[Mature]=0&genre[Mecha]=0&genre[Mystery]=0&genre[Psychological]=0&genre[Romance]=0&genre[School_Life]=0&genre[Sci-fi]=0&genre[Seinen]=0&genre[Shotacon]=0&genre[Shoujo]=0&genre[Shoujo_Ai]=0&genre[Shounen]=0&genre[Shounen_Ai]=0&genre[Slice_of_Life]=0&genre[Smut]=0&genre[Sports]=0&genre[Supernatural]=0&genre[Tragedy]=0&genre[Yaoi]=0&genre[Yuri]=0&input=Search";

	/**
	 * Private so instances come only from getInstance.
	 */
	private MangaWallCrawler() {
	}

}
