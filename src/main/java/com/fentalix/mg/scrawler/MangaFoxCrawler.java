/*
 * Scrapes one manga site's HTML pages with Jsoup and turns them into the shared entity types:
 * catalogs, paged manga lists, manga details with chapters, chapter page links and page image
 * URLs. Every public method first fetches a page through the inherited getHtmlContent, then walks
 * it with CSS selectors and tags each result with SiteManager.SITE_MANGA_FOX. The paging methods
 * count pages from the navigation bar and fill only page 1, leaving later pages to the list
 * methods with the same catalog link or search text. Parse failures are reported as
 * CrawlerException, with a message chosen per operation from SysMessage.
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

public class MangaFoxCrawler extends BaseCrawler {
	/** singleton implement for this crawler class */
	protected static BaseCrawler instance = null;

	/** private constructor */
	private MangaFoxCrawler() {
	}

	/**
	 * get singleton implementation of this crawler
	 * 
	 * @return
	 */
	public static BaseCrawler getInstance() {
		if (instance == null) {
			instance = new MangaFoxCrawler();
		}
		return instance;
	}
	/**
	 * Prefixed onto any href that does not start with "http", so the links stored in entities are
	 * absolute.
	 */
	public final String BASE_URL = "http://www.mangafox.me";
	public final String ADVANCE_SEARCH_URL = "http://www.mangafox.me/directory/?advopts";
	/**
	 * Reads the total page count from the catalog's navigation bar, then fetches and stores page 1
	 * through getListMangaByCatalog. The returned paging object keeps the catalog link as its tag
	 * so that later pages can be requested with the same link.
	 */
	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception {
		String html = getHtmlContent(link);
		Element elmPaging = Jsoup.parse(html).select("div#nav").first();
		int numPage = 0;
		boolean parseSuccess = true;
		if (elmPaging != null) {
			Elements elmPages = elmPaging.select("li");
			if (elmPages != null && elmPages.size() >= 2) {
				// The second-to-last list item holds the highest page number, the last one being
				// the next-page control; for items [prev, 1, 2, 3, next], index 3 gives "3" and so
				// 3 pages.
				String tmp = elmPages.get(elmPages.size() - 2).text();
				try {
					numPage = Integer.parseInt(tmp);
				} catch (Exception ex) {
					parseSuccess = false;
				}
			} else {
				parseSuccess = false;
			}
		} else {
			parseSuccess = false;
		}

		// A missing bar, fewer than two items, non-numeric text or a count below 1 all end here.
		if (!parseSuccess || numPage < 1) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGA_FOX));
		}

		// parse OK, create manga paging obj for return
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MANGA_FOX);
		mangaPaging.setTag(link);
		mangaPaging.setTotalPage(numPage);
		// Only page 1 is fetched eagerly; other pages are loaded on demand by calling
		// getListMangaByCatalog with the same link.
		int page = 1;

		mangaPaging.setCurrentPage(page);

		ListManga listMg = getListMangaByCatalog(link, page);
		mangaPaging.putListManga(page, listMg);
		return mangaPaging;
	}

	/**
	 * Fetches one catalog result page and builds a Manga from each table row that has a classed
	 * link. It throws if the listing table is missing or has no rows; rows without such a link are
	 * skipped silently.
	 */
	@Override
	public ListManga getListMangaByCatalog(String link, int page)
			throws Exception {
		// Catalog links built by getListCatalog already carry a query string, which is why the
		// page number is joined with "&".
		String url = link + "&page=" + page;
		String html = getHtmlContent(url);

		ListManga lstManga = new ListManga();
		Document doc = Jsoup.parse(html);

		boolean parseSuccess = true;
		Element elmTblMg = doc.select("table#listing").first();
		if (elmTblMg != null) {
			Elements elmMgs = elmTblMg.getElementsByTag("tr");
			// An empty table marks failure, but the loop below still runs over the empty list
			// before the throw.
			if (elmMgs == null || elmMgs.size() == 0) {
				parseSuccess = false;
			}

			int count = 0;
			for (Element elm : elmMgs) {

				// ignore head
				if (count == 0) {
					count++;
					continue;
				}

				// Only anchors with both href and class count, because the class carries the
				// completion state read below.
				Elements elmMgLinks = elm.select("a[href][class]");
				Element elmMgLink = null;
				if (elmMgLinks.size() > 0) {
					elmMgLink = elmMgLinks.get(0);
					String title = null;
					String href = null;
					int status = Manga.STATUS_INCOMPLETED;
					String chapInfo = "";

					href = elmMgLink.attr("href");
					if (!href.startsWith("http"))
						href = BASE_URL + href;
					String completeStatus = elmMgLink.attr("class");
					Elements elmTds = elm.select("td");
					// The fourth cell holds the chapter count text; shorter rows keep an empty
					// chapInfo.
					if (elmTds.size() >= 4)
						chapInfo = elmTds.get(3).text();

					title = elmMgLink.text();
					// A class containing "open" means ongoing; any other class, including an empty
					// one, is treated as completed.
					if (completeStatus.indexOf("open") >= 0)
						status = Manga.STATUS_INCOMPLETED;
					else
						status = Manga.STATUS_COMPLETED;
					Manga mg = new Manga(title, href, status);
					mg.setSiteId(SiteManager.SITE_MANGA_FOX);
					// get number chapter
					try {
						// Non-numeric or empty text leaves the total chapter count unset; the raw
						// text is still kept as chapter info below if not empty.
						int tmp = Integer.parseInt(chapInfo);
						mg.setTotalChapter(tmp);
					} catch (Exception ex) {

					}

					// set field chapter info
					if (!chapInfo.equals("")) {
						mg.setChapterInfo("Chapters " + chapInfo);
					}

					// add to list
					lstManga.add(mg);
				}

			}

		} else {
			parseSuccess = false;
		}

		if (!parseSuccess) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseListManga(SiteManager.SITE_MANGA_FOX));
		}
		return lstManga;
	}

	@Override
	public List<String> getListChapterPage(String chapLink) throws Exception {
		// Lists the page URLs of one chapter by reading the page-number dropdown in the top bar.
		// Any failure, such as a missing top bar or dropdown, is turned into a CrawlerException
		// for chapter parsing.
		try {
			String pageLinkBase = chapLink;
			String html = getHtmlContent(chapLink);
			// strip the page file name to get the base link of the chapter
			if (pageLinkBase.endsWith(".html")) {
				int pos = pageLinkBase.lastIndexOf("/");
				if (pos > 0)
					pageLinkBase = pageLinkBase.substring(0, pos + 1);
			}
			Element elmForm = Jsoup.parse(html).getElementById("top_bar");
			List<String> list = new ArrayList<String>();

			// Each option's text is a page number; a missing top bar or dropdown raises an
			// exception here that the catch converts.
			Elements elmPagesNum = elmForm.select("div.l > select.m").first()
					.select("option");
			for (Element elmNum : elmPagesNum) {
				String link = pageLinkBase + elmNum.text() + ".html";
				// pass the comment page
				if (!link.toLowerCase().endsWith("comments.html"))
					list.add(link);
			}
			return list;
		} catch (Exception ex) {
			boolean parseSuccess = false;
			if (!parseSuccess) {
				throw new CrawlerException(
						SysMessage.getErrMsgParseChapter(SiteManager.SITE_MANGA_FOX));
			}
		}
		return null;

	}

	/**
	 * Fills a Manga from its detail page: title, year, author, genres, description, cover, status
	 * and, unless licensed, the chapter list. Every lookup sits in one try block, so any missing
	 * element fails the whole call with a detail-parse CrawlerException.
	 */
	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle)
			throws Exception {
		String html = getHtmlContent(mangaLink);
		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(SiteManager.SITE_MANGA_FOX);
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;

		try {
			Element elmTitle = doc.getElementById("title");
			// Only an empty title triggers reading the page heading; a null mangaTitle is not
			// equal to "" and is stored as it is.
			if ("".equals(mangaTitle)) {
				Element elmMgTitle = elmTitle.select("h1").first();
				if (elmMgTitle != null) {
					String title = elmMgTitle.text();
					mg.setTitle(title);
				}

			} else {
				mg.setTitle(mangaTitle);
			}
			Element elmBasic = elmTitle.select("div#title > table").first();
			// The second row of the header table holds release year, author and genres in cells 0,
			// 1 and 3; fewer rows or cells throw and fail the parse.
			Element elmTr = elmBasic.select("tr").get(1);
			Elements elmTds = elmTr.select("td");
			Element elmYear = elmTds.get(0);
			mg.setTimeReleased(elmYear.text());
			Element elmAuthor = elmTds.get(1);
			mg.setAuthor(elmAuthor.text());
			Element elmGenres = elmTds.get(3);
			mg.setGenre(elmGenres.text());

			Element elmDesc = elmTitle.select("p[class=summary]").first();
			if (elmDesc != null)
				mg.setDescription(elmDesc.text());

			Element elmInfo = doc.getElementById("series_info");
			Element elmImg = elmInfo.select("div.cover > img").first();
			if (elmImg != null) {
				mg.setUrlImgCover(elmImg.attr("src"));
			}

			Element elmStatus = elmInfo.select("div.data").first();
			// get status complete or in progress
			String strStatus = elmStatus.select("span").first().text()
					.toLowerCase();
			int completedStatus = Manga.STATUS_COMPLETED;
			// Anything other than text containing "completed" is treated as still in progress.
			if (strStatus.indexOf("completed") >= 0)
				completedStatus = Manga.STATUS_COMPLETED;
			else
				completedStatus = Manga.STATUS_INCOMPLETED;
			mg.setCompletedStatus(completedStatus);

			// chapter table
			Element elmWarning = doc.select("div.warning").first();
			boolean licensed = false;
			// A warning containing "has been licensed" means no chapters are listed, so only the
			// licensed flag is set.
			if (elmWarning != null) {
				if (elmWarning.text().toLowerCase()
						.contains("has been licensed")) {
					licensed = true;
				}
			}

			if (!licensed) {
				ListChapter lstChap = new ListChapter();
				Element elmTblChapter = doc.getElementById("chapters");

				// parse out by each volume list
				Elements elmVolumes = elmTblChapter.select("ul.chlist");
				for (Element elmVolume : elmVolumes) {
					Elements elmChapters = elmVolume.select("li");
					for (Element elmChapter : elmChapters) {
						Element elmChapLink = elmChapter.select("div>h3")
								.first();
						// Chapter names appear under either h3 or h4, so h4 is tried when h3 is
						// absent.
						if (elmChapLink == null)
							elmChapLink = elmChapter.select("div>h4").first();
						if (elmChapLink != null) {
							// chapter name
							String chapName = elmChapLink.text();
							// chapter link
							String chapLink = elmChapLink.select("a").first()
									.attr("href");
							if (!chapLink.startsWith("http"))
								chapLink = BASE_URL + chapLink;
							Chapter chap = new Chapter();
							chap.setChapterName(chapName);
							chap.setLink(chapLink);
							chap.setSiteId(SiteManager.SITE_MANGA_FOX);
							lstChap.add(chap);
						}
					}

				}
				// set index
				int size = lstChap.size();
				// The page lists newest chapters first, so indexes count down; with three chapters
				// they get 2, 1 and 0, making the last listed chapter index 0.
				int count = 1;
				for (Chapter chap : lstChap) {
					chap.setChapterIndex(size - count);
					count++;
				}

				// add to manga
				mg.setListChapter(lstChap);
			} else {
				mg.setLicensed(true);
			}// end if licensed
		} catch (Exception ex) {
			parseSuccess = false;
			ex.printStackTrace();
		}

		if (!parseSuccess)
			throw new CrawlerException(
					SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_MANGA_FOX));
		return mg;
	}

	/**
	 * Returns the src of the page's main image as written in the HTML, without making it absolute.
	 */
	@Override
	public String getImageUrl(String pageLink) throws Exception {
		String html = getHtmlContent(pageLink);
		Element elmImg = Jsoup.parse(html).select("img#image").first();
		if (elmImg == null) {
			throw new CrawlerException(SysMessage.getErrMsgParsePage(SiteManager.SITE_MANGA_FOX));
		}
		String img = elmImg.attr("src");
		return img;
	}

	/**
	 * Like getMangaCatalogPaging, but a page without a navigation bar counts as one page of
	 * results, and a bar needs at least three items to be read.
	 */
	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception {
		// http://www.mangafox.me/search.php?name=fate

		String url = "http://www.mangafox.me/search.php?name=" + encodeSearch(input);
		String html = getHtmlContent(url);
		Element elmPaging = Jsoup.parse(html).select("div#nav").first();
		int numPage = 0;
		boolean parseSuccess = true;
		if (elmPaging != null) {
			Elements elmPages = elmPaging.select("li");
			if (elmPages != null && elmPages.size() >= 3) {
				String tmp = elmPages.get(elmPages.size() - 2).text();
				try {
					numPage = Integer.parseInt(tmp);
				} catch (Exception ex) {
					parseSuccess = false;
				}
			} else {
				parseSuccess = false;
			}
		} else {
			// no paging bar means a single page of results
			numPage = 1;
		}

		if (!parseSuccess || numPage < 1) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseSearch(SiteManager.SITE_MANGA_FOX));
		}

		// parse OK, create manga paging obj for return
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MANGA_FOX);
		// The raw search text is the tag, so later pages are fetched by passing it back to
		// getListMangaBySearch.
		mangaPaging.setTag(input);
		mangaPaging.setTotalPage(numPage);

		// always reset at page 1
		int page = 1;
		mangaPaging.setCurrentPage(page);
		ListManga listMg = getListMangaBySearch(input, page);
		mangaPaging.putListManga(page, listMg);
		return mangaPaging;
	}

	/**
	 * Same row parsing as getListMangaByCatalog, but a missing listing table returns an empty list
	 * instead of throwing; only a table with no rows fails.
	 */
	@Override
	public ListManga getListMangaBySearch(String input, int page)
			throws Exception {
		// The input is URL-encoded into the query.
		String url = "http://www.mangafox.me/search.php?name=" + encodeSearch(input)
				+ "&advopts=1" // near the last, add this to use advance search
				+ "&page=" + page;
		String html = getHtmlContent(url);

		ListManga lstManga = new ListManga();
		Document doc = Jsoup.parse(html);

		boolean parseSuccess = true;
		Element elmTblMg = doc.select("table#listing").first();
		if (elmTblMg != null) {
			Elements elmMgs = elmTblMg.getElementsByTag("tr");
			if (elmMgs == null || elmMgs.size() == 0) {
				parseSuccess = false;
			}

			int count = 0;
			for (Element elm : elmMgs) {

				// ignore head
				if (count == 0) {
					count++;
					continue;
				}

				Elements elmMgLinks = elm.select("a[href][class]");
				Element elmMgLink = null;
				if (elmMgLinks.size() > 0) {
					elmMgLink = elmMgLinks.get(0);
					String title = null;
					String href = null;
					int status = Manga.STATUS_INCOMPLETED;
					String chapInfo = "";

					href = elmMgLink.attr("href");
					if (!href.startsWith("http"))
						href = BASE_URL + href;
					String completeStatus = elmMgLink.attr("class");
					Elements elmTds = elm.select("td");
					if (elmTds.size() >= 4)
						chapInfo = elmTds.get(3).text();

					title = elmMgLink.text();
					if (completeStatus.indexOf("open") >= 0)
						status = Manga.STATUS_INCOMPLETED;
					else
						status = Manga.STATUS_COMPLETED;
					Manga mg = new Manga(title, href, status);
					mg.setSiteId(SiteManager.SITE_MANGA_FOX);
					// get number chapter
					try {
						int tmp = Integer.parseInt(chapInfo);
						mg.setTotalChapter(tmp);
					} catch (Exception ex) {

					}

					// set field chapter info
					if (!chapInfo.equals("")) {
						mg.setChapterInfo("Chapters " + chapInfo);
					}

					// add to list
					lstManga.add(mg);
				}

			}

		}

		if (!parseSuccess) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseListManga(SiteManager.SITE_MANGA_FOX));
		}
		return lstManga;
	}

	/**
	 * Builds one Catalog per genre from the advanced-search form, each pointing to a search URL
	 * that selects just that genre.
	 */
	@Override
	public ListCatalog getListCatalog() throws Exception {
		ListCatalog lstCat = new ListCatalog();

		String html = getHtmlContent(ADVANCE_SEARCH_URL);
		Element elmUlGenres = Jsoup.parse(html).getElementById("genres");

		boolean parseSuccess = true;
		if (elmUlGenres != null) {
			Elements elmGenres = elmUlGenres.select("li");
			if (elmGenres == null) {
				parseSuccess = false;
			} else {
				for (Element elmGenre : elmGenres) {
					Element elmSearchGenre = elmGenre.select("select").first();
					Element elmTitleGenre = elmGenre.select("a").first();
					if (elmSearchGenre != null && elmTitleGenre != null) {
						// The genre's select name becomes the query key set to 1; a select named
						// g1 gives "search.php?g1=1&advopts=1".
						String searchUrl = "http://www.mangafox.me/search.php?"
								+ elmSearchGenre.attr("name") + "=1"
								+ "&advopts=1";
						String title = elmTitleGenre.text();
						lstCat.add(new Catalog(title, searchUrl));
					}
				}
			}
		} else {
			parseSuccess = false;
		}

		// It throws only when the genres block is absent, since that leaves both the failure flag
		// set and the list empty.
		if (!parseSuccess && lstCat.size() == 0) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGA_FOX));
		}
		return lstCat;
	}

	/**
	 * Reads the popular block on the home page; each item needs both a .top link and a .chapter
	 * element, and its status is left unknown.
	 */
	@Override
	public ListManga getListMostPopular() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MANGA_FOX);
		String html = getHtmlContent(BASE_URL);
		Element elmPopDiv = Jsoup.parse(html).getElementById("popular");

		boolean parseSuccess = true;
		if (elmPopDiv != null) {
			Elements elmPops = elmPopDiv.select("li");
			if (elmPops == null) {
				parseSuccess = false;
			} else {
				for (Element elmPop : elmPops) {
					// title
					Element elmTitle = elmPop.select(".top").first();
					Element elmChapter = elmPop.select(".chapter").first();
					if (elmTitle != null && elmChapter != null) {
						String linkUrl = elmTitle.attr("href");
						if (!linkUrl.startsWith("http")) {
							linkUrl = BASE_URL + linkUrl;
						}
						String title = elmTitle.text();
						int status = Manga.STATUS_UNKNOWN;
						Manga mg = new Manga(title, linkUrl, status);
						mg.setSiteId(SiteManager.SITE_MANGA_FOX);
						mg.setChapterInfo(elmChapter.text());
						lstManga.add(mg);
					}
				}
			}
		} else {
			parseSuccess = false;
		}
		// It throws only when the popular block is missing entirely; a block with no usable items
		// returns an empty list.
		if (!parseSuccess && lstManga.size() == 0) {
			throw new CrawlerException(
					SysMessage.getErrMsgParsePopular(SiteManager.SITE_MANGA_FOX));
		}
		return lstManga;
	}

	/**
	 * Reads the latest-updates block on the home page into manga with chapter text and update
	 * time; it throws only when that block is missing.
	 */
	@Override
	public ListManga getListToday() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MANGA_FOX);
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
					// title
					Element elmTitle = elmUpdate.select(".manga_open").first();
					// The dt element holds both the update time, in em, and the latest chapter
					// text, in .chapter; either may be missing without dropping the manga.
					Element elmChapter = elmUpdate.select("dt").first();
					if (elmTitle != null && elmChapter != null) {
						String linkUrl = elmTitle.attr("href");
						if (!linkUrl.startsWith("http"))
							linkUrl = BASE_URL + linkUrl;
						String title = elmTitle.text();
						int status = Manga.STATUS_UNKNOWN;
						Manga mg = new Manga(title, linkUrl, status);
						mg.setSiteId(SiteManager.SITE_MANGA_FOX);
						Element time = elmChapter.select("em").first();
						Element chapter = elmChapter.select(".chapter").first();
						if (chapter != null)
							mg.setChapterInfo(chapter.text());
						if (time != null)
							mg.setLastUpdateTime(time.text());
						lstManga.add(mg);
					}
				}
			}
		} else {
			parseSuccess = false;
		}

		if (!parseSuccess && lstManga.size() == 0) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseLastUpdate(SiteManager.SITE_MANGA_FOX));
		}
		return lstManga;
	}

}
