/*
 * Scrapes the manga reader site into the app's entities: pages are fetched through the inherited
 * getHtmlContent, parsed with Jsoup, and read through element ids and CSS selectors. The two
 * paging methods read the total page count from the result page at offset 0, then load only page 1
 * through the matching list method; later pages are fetched by getListMangaByCatalog or
 * getListMangaBySearch with a 30-item offset. Detail, chapter-page and image methods form a chain:
 * the manga link gives chapter links, a chapter link gives page links, and a page link gives one
 * image URL. Missing markup is reported as a CrawlerException carrying a site-specific message.
 * One lazily created instance is handed out by getInstance.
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
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MangaReaderCrawler extends BaseCrawler {

	/**
	 * Holds the single crawler returned by getInstance; it is typed as BaseCrawler so callers use
	 * only the shared crawler contract.
	 */
	protected static BaseCrawler instance = null;
	public final String BASE_URL = "http://www.mangareader.net";
	public final String ADVANCE_SEARCH_URL = "http://www.mangareader.net/search";

	/**
	 * These keys are matched against the lowercased first cell of each row in the manga property
	 * table, so they must stay lowercase.
	 */
	public final String MANGA_NAME = "name";
	public final String ALTERNATIVE_TITLE = "alternate";
	public final String TIME_RELEASE = "released";
	public final String AUTHORS = "author";
	public final String GENRES = "genre";
	public final String COMPLETED_STATUS = "status";

	/**
	 * Step of the site's p= offset parameter: page n starts at item (n - 1) * 30, and the paging
	 * methods divide the last offset by it to count pages.
	 */
	private final int MANGA_PER_PAGE = 30;

	/**
	 * Private so the only way to get an instance is getInstance.
	 */
	private MangaReaderCrawler() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static BaseCrawler getInstance() {
		if (instance == null) {
			instance = new MangaReaderCrawler();
		}
		return instance;
	}

	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception {
		// Offset 0 is the first result page; its pager holds a link to the last page, which the
		// steps below use to count pages.
		String html = getHtmlContent(link + "&p=0");
		Document doc = Jsoup.parse(html);
		// A missing pager block means all results fit on one page, so numPage becomes 1 and there
		// is no error.
		Element elmPaging = doc.getElementById("sp");
		int numPage = 0;
		boolean parseSuccess = true;

		if (elmPaging != null) {
			Elements elmPages = elmPaging.select("a");
			if (elmPages != null && elmPages.size() != 0) {
				// The last pager link points at the highest offset. For example, href "...&p=90"
				// gives 90 / 30 + 1 = 4 pages.
				Element elmLast = elmPages.get(elmPages.size() - 1);

				try {
					String href = elmLast.attr("href");
					int pos = href.indexOf("p=");
					String strNumber = href;
					// The check needs pos > 0, so "p=" at the very start counts as absent; the
					// whole href is then parsed as the number, which throws unless it is purely
					// numeric.
					if (pos > 0) {
						// The number ends at the next '&', or at the end of the href when no
						// parameter follows.
						int nextPos = href.indexOf("&", pos);
						if (nextPos < 0)
							nextPos = href.length();
						strNumber = href.substring(pos + 2, nextPos);
					}

					int number = Integer.parseInt(strNumber);
					numPage = (number / MANGA_PER_PAGE) + 1;

				} catch (Exception e) {
					parseSuccess = false;
				}
			} else {
				// A pager block with no links can't be read, so it counts as a parse failure
				// rather than as one page.
				parseSuccess = false;
			}
		} else {
			numPage = 1;
		}

		if (!parseSuccess || numPage < 1) {
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGA_READER));
		}

		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MANGA_READER);
		mangaPaging.setTag(link);
		mangaPaging.setTotalPage(numPage);

		int page = 1;
		mangaPaging.setCurrentPage(page);
		// Only page 1 is fetched now and stored under key 1; callers load further pages on demand
		// through getListMangaByCatalog.
		ListManga listManga = getListMangaByCatalog(link, 1);
		mangaPaging.putListManga(page, listManga);
		return mangaPaging;
	}

	@Override
	public ListManga getListMangaByCatalog(String link, int page) throws Exception {
		ListManga lstManga = null;

		int mangaPerPage = MANGA_PER_PAGE;
		// Turns a 1-based page into the site's item offset, for example page 3 becomes "&p=60".
		String url = link + "&p=" + ((page - 1) * mangaPerPage);
		String html = getHtmlContent(url);

		lstManga = new ListManga();
		Document doc = Jsoup.parse(html);

		boolean parseSuccess = true;
		Element elmTblMg = doc.getElementById("mangaresults");

		if (elmTblMg != null) {
			// Each search result is a div whose class attribute is exactly "result_info c4"; an
			// attribute-equals selector would not match a different class order.
			Elements elmMgs = elmTblMg.select("div[class=result_info c4]");
			// An empty result table is treated as a parse failure, so this catalog listing never
			// returns an empty list.
			if (elmMgs == null || elmMgs.size() == 0) {
				parseSuccess = false;
			}

			for (Element elm : elmMgs) {
				Element elmMgName = elm.select("div.manga_name").first();
				Element elmChapInfo = elm.select("div.chapter_count").first();

				try {

					Element elmLink = elmMgName.select("a").first();
					String href = elmLink.attr("href");
					String mgTitle = elmLink.text();
					String chapInfo = elmChapInfo.text();

					int status = Manga.STATUS_COMPLETED;
					// A result counts as completed unless its chapter text contains "Ongoing".
					if (chapInfo.indexOf("Ongoing") >= 0) {
						status = Manga.STATUS_INCOMPLETED;
					}

					// Result hrefs are relative, so the site root is prefixed.
					Manga mg = new Manga(mgTitle, BASE_URL + href, status);

					mg.setSiteId(SiteManager.SITE_MANGA_READER);

					try {
						int tmp = Integer.parseInt(chapInfo.substring(0, chapInfo.indexOf("\u00A0")));
						mg.setTotalChapter(tmp);
					} catch (Exception e) {
						// chapter count is optional
					}

					if (!chapInfo.equals("")) {
						mg.setChapterInfo(chapInfo);
					}
					lstManga.add(mg);
				} catch (Exception e) {
					// Any result without a name link or chapter element aborts the whole page with
					// a plain Exception instead of skipping that entry.
					throw new Exception("Error parse manga link");
				}
			}

		} else {
			parseSuccess = false;
		}

		if (!parseSuccess) {
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(SiteManager.SITE_MANGA_READER));
		}

		return lstManga;
	}

	@Override
	public List<String> getListChapterPage(String chapLink) throws Exception {

		String linkPage1 = chapLink;
		String html = getHtmlContent(linkPage1);
		Document doc = Jsoup.parse(html);

		boolean parseSuccess = true;

		List<String> lstPageLink = new ArrayList<>();

		// The page menu has one option per page of the chapter; each option value is a relative
		// path to that page.
		Element elmSelect = doc.select("select#pageMenu").first();
		if (elmSelect != null) {
			Elements elmPageLinks = elmSelect.select("option");
			if (elmPageLinks == null || elmPageLinks.size() == 0) {
				parseSuccess = false;
			}

			for (Element elmLink : elmPageLinks) {
				// Option values are prefixed with the site root and kept in menu order.
				String link = BASE_URL + elmLink.attr("value");
				lstPageLink.add(link);
			}
		} else {
			parseSuccess = false;
		}

		if (!parseSuccess) {
			throw new CrawlerException(SysMessage.getErrMsgParseChapter(SiteManager.SITE_MANGA_READER));
		}

		return lstPageLink;
	}

	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle) throws Exception {

		// Title, alternate title, release, author, genre and status come from the property table,
		// and the chapter list from the listing table; a missing table of either kind makes the
		// method throw.
		String html = getHtmlContent(mangaLink);

		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(SiteManager.SITE_MANGA_READER);
		Document doc = Jsoup.parse(html);

		String imgUrlCover = "";

		// The cover is optional; without it the cover URL is left as an empty string.
		Element elmCover = doc.select("div#mangaimg > img").first();
		if (elmCover != null) {
			imgUrlCover = elmCover.attr("src");
		}

		Element elmInfo = doc.select("div#mangaproperties table").first();

		boolean parseSuccess = true;

		if (elmInfo == null) {
			parseSuccess = false;
		} else {

			if (elmInfo != null) {
				Elements elmRows = elmInfo.select("tr");

				for (Element elm : elmRows) {
					Elements elmCols = elm.select("td");
					if (elmCols.size() >= 2) {
						String properties = elmCols.get(0).text().toLowerCase();
						String value = elmCols.get(1).text();

						// Only the name row must start with "name"; the other keys only need to
						// appear somewhere in the label. A non-empty mangaTitle passed in by the
						// caller takes priority over the page's value.
						if (properties.indexOf(MANGA_NAME) == 0) {
							if ("".equals(mangaTitle)) {
								mg.setTitle(value);
							} else {
								mg.setTitle(mangaTitle);
							}

						} else if (properties.indexOf(ALTERNATIVE_TITLE) >= 0) {
							mg.setAltTitle(value);

						} else if (properties.indexOf(TIME_RELEASE) >= 0) {
							mg.setTimeReleased(value);

						} else if (properties.indexOf(AUTHORS) >= 0) {
							mg.setAuthor(value);

						} else if (properties.indexOf(GENRES) >= 0) {
							mg.setGenre(value);

						} else if (properties.indexOf(COMPLETED_STATUS) >= 0 && properties.indexOf("scanlation") < 0) {
							if (value.toLowerCase().indexOf("ongoing") >= 0) {
								mg.setCompletedStatus(Manga.STATUS_INCOMPLETED);
							} else {
								mg.setCompletedStatus(Manga.STATUS_COMPLETED);
							}

						}
					}
				}
			} else {
				parseSuccess = false;
			}

			// A missing summary paragraph gives an empty description rather than an error.
			Element elmDesc = doc.select("#readmangasum p").first();
			mg.setDescription((elmDesc != null) ? elmDesc.text() : "");

			mg.setUrlImgCover(imgUrlCover);

			boolean licensed = false;
			if (licensed) {
				mg.setLicensed(true);
			} else {

				Element elmTblChapter = doc.select("table#listing").first();

				if (elmTblChapter != null) {
					Elements elmRows = elmTblChapter.select("tr");

					ListChapter lstChap = new ListChapter();

					// first row is the table header
					int count = 0;
					for (Element elm : elmRows) {
						if (count == 0) {
							count++;
							continue;
						}
						Element elmChapName = elm.select("td").first();
						String chapName = "Chapter " + count;
						if (elmChapName != null) {
							chapName = elmChapName.text();
						}
						// The chapter link is the anchor that directly follows the chico_manga
						// marker div; rows without it are skipped.
						Element elmChapLink = elm.select("div.chico_manga + a").first();
						if (elmChapLink != null) {
							String href = elmChapLink.attr("href");
							href = BASE_URL + href;
							Chapter chap = new Chapter();
							chap.setChapterName(chapName);
							chap.setLink(href);
							chap.setSiteId(SiteManager.SITE_MANGA_READER);
							lstChap.add(chap);
						}
					}

					// Indexes follow the order in the listing table and are assigned before
					// sorting, so each chapter keeps its position in the page even if the sort
					// reorders the list.
					int chapCount = 0;
					for (Chapter chap : lstChap) {
						chap.setChapterIndex(chapCount);
						chapCount++;
					}
					Collections.sort(lstChap);
					mg.setListChapter(lstChap);
				} else {
					parseSuccess = false;
				}
			}
		}

		// check parse success
		if (!parseSuccess) {
			throw new CrawlerException(SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_MANGA_READER));
		}

		return mg;
	}

	@Override
	public String getImageUrl(String pageLink) throws Exception {

		String html = getHtmlContent(pageLink);

		Document doc = Jsoup.parse(html);
		Element elmImg = doc.select("img#img").first();

		if (elmImg != null) {
			// The src is returned as given, without the site-root prefix used for other links.
			String img = elmImg.attr("src");
			return img;
		} else {
			throw new CrawlerException(SysMessage.getErrMsgParsePage(SiteManager.SITE_MANGA_READER));
		}
	}

	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception {
		// The search text is URL-encoded.
		String url = "http://www.mangareader.net/search/?w=" + encodeSearch(input) + "&rd=&status=&order=&genre=";
		// As in getMangaCatalogPaging, offset 0 is fetched to read the pager; the tag stored below
		// is the raw input, so getListMangaBySearch can rebuild later pages from it.
		url = url + "&p=0";
		String html = getHtmlContent(url);
		Document doc = Jsoup.parse(html);
		Element elmPaging = doc.getElementById("sp");
		int numPage = 0;
		boolean parseSuccess = true;
		if (elmPaging != null) {
			Elements elmPages = elmPaging.select("a");
			if (elmPages != null && elmPages.size() != 0) {
				Element elmLast = elmPages.get(elmPages.size() - 1);
				try {
					String href = elmLast.attr("href");
					int pos = href.indexOf("p=");
					// When the href has no "p=", this non-numeric default makes parseInt throw, so
					// the search paging reports a parse failure instead of parsing the whole href.
					String strNumber = "abc";
					if (pos > 0) {
						int nextPos = href.indexOf("&", pos);
						if (nextPos < 0)
							nextPos = href.length();
						strNumber = href.substring(pos + 2, nextPos);
					}

					int number = Integer.parseInt(strNumber);
					// For example, a last offset of 30 gives 30 / 30 + 1 = 2 pages.
					numPage = (number / MANGA_PER_PAGE) + 1;

				} catch (Exception e) {
					parseSuccess = false;
				}
			} else {
				parseSuccess = false;
			}
		} else
			numPage = 1;

		if (!parseSuccess || numPage < 1) {
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGA_READER));
		}

		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MANGA_READER);
		mangaPaging.setTag(input);
		mangaPaging.setTotalPage(numPage);
		int page = 1;
		mangaPaging.setCurrentPage(page);
		ListManga listManga = getListMangaBySearch(input, 1);
		mangaPaging.putListManga(page, listManga);
		return mangaPaging;
	}

	@Override
	public ListManga getListMangaBySearch(String input, int page) throws Exception {

		ListManga lstManga = null;
		int mgPerPage = MANGA_PER_PAGE;
		// The same 30-item offset as the catalog listing is used, with the other search filters
		// set to zero.
		String url = "http://www.mangareader.net/search/?w=" + encodeSearch(input) + "&p=" + ((page - 1) * mgPerPage)
				+ "&rd=0&status=0&order=0&genre=0000000000000000000000000000000000000";

		String html = getHtmlContent(url);

		lstManga = new ListManga();
		Document doc = Jsoup.parse(html);

		boolean parseSuccess = true;
		// An empty or missing result table yields an empty list rather than an exception.
		Element elmTblMg = doc.getElementById("mangaresults");

		if (elmTblMg != null) {
			Elements elmMgs = elmTblMg.select("div[class=result_info c4]");

			for (Element elm : elmMgs) {
				Element elmMgName = elm.select("div.manga_name").first();
				Element elmChapInfo = elm.select("div.chapter_count").first();

				try {

					Element elmLink = elmMgName.select("a").first();
					String href = elmLink.attr("href");
					String mgTitle = elmLink.text();
					String chapInfo = elmChapInfo.text();

					int status = Manga.STATUS_COMPLETED;
					if (chapInfo.indexOf("Ongoing") >= 0) {
						status = Manga.STATUS_INCOMPLETED;
					}

					Manga mg = new Manga(mgTitle, BASE_URL + href, status);

					mg.setSiteId(SiteManager.SITE_MANGA_READER);

					try {
						String numChap = chapInfo.substring(0, chapInfo.indexOf("\u00A0"));
						int tmp = Integer.parseInt(numChap);
						mg.setTotalChapter(tmp);
					} catch (Exception e) {
						// chapter count is optional
					}

					if (!chapInfo.equals("")) {
						mg.setChapterInfo(chapInfo);
					}
					lstManga.add(mg);
				} catch (Exception e) {
					// One malformed result aborts the whole page with a plain Exception.
					throw new Exception("Error parse manga link");
				}
			}

		}

		if (!parseSuccess) {
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(SiteManager.SITE_MANGA_READER));
		}
		return lstManga;
	}

	@Override
	public ListCatalog getListCatalog() throws Exception {

		ListCatalog lstCat = new ListCatalog();

		String html = getHtmlContent("http://www.mangareader.net/search");
		Document doc = Jsoup.parse(html);

		Element elmDivGenres = doc.getElementById("genrebox");
		boolean parseSuccess = true;
		if (elmDivGenres != null) {

			// Each genre entry on the search page becomes one catalog whose search URL selects
			// only that genre.
			Elements elmGenres = elmDivGenres.select("div[class=genre r0]");
			if (elmGenres != null) {

				int numGenre = elmGenres.size(); // number Genres in genre box
				// Builds a string of '0' characters, one per genre found, in page order.
				StringBuilder sbMask = new StringBuilder();
				int i;
				for (i = 1; i <= numGenre; i++) {
					sbMask.append("0");
				}
				String strMask = sbMask.toString();

				for (i = 0; i < numGenre; i++) {
					Element elmGenre = elmGenres.get(i);
					// genre mask with only the i-th genre selected
					String genreCondition = strMask.substring(0, i) + "1" + strMask.substring(i + 1);

					String genreTitle = elmGenre.text();

					String searchUrl = "http://www.mangareader.net/search/?genre=" + genreCondition
							+ "&w=&rd=0&status=0&order=0";
					lstCat.add(new Catalog(genreTitle, searchUrl));
				}
			} else {
				parseSuccess = false;
			}

		} else {
			parseSuccess = false;
		}

		// The exception needs both a failure and an empty list; a genre box with no entries
		// returns an empty list without error.
		if (!parseSuccess && lstCat.size() == 0) {
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGA_READER));
		}

		return lstCat;
	}

	@Override
	public ListManga getListMostPopular() throws Exception {

		ListManga lstManga = new ListManga();
		// The site id is set on the list as well as on each manga.
		lstManga.setSiteId(SiteManager.SITE_MANGA_READER);

		String html = getHtmlContent("http://www.mangareader.net");
		Document doc = Jsoup.parse(html);
		Element elmPopDiv = doc.select("#popularlist > ol").first();

		boolean parseSuccess = true;
		if (elmPopDiv != null) {
			Elements elmPops = elmPopDiv.select("li");
			if (elmPops == null) {
				parseSuccess = false;
			} else {

				for (Element elmPop : elmPops) {
					Element elmTitle = elmPop.select(".popularitemcaption").first();
					Element elmChapter = elmPop.select(".chapters").first();

					// Items missing either the caption link or the chapter text are skipped, not
					// reported.
					if (elmTitle != null && elmChapter != null) {
						String linkUrl = BASE_URL + elmTitle.attr("href");
						String title = elmTitle.text();
						// The popular list shows no completion state, so every entry is marked
						// unknown.
						int status = Manga.STATUS_UNKNOWN;
						Manga mg = new Manga(title, linkUrl, status);
						mg.setSiteId(SiteManager.SITE_MANGA_READER);
						mg.setChapterInfo(elmChapter.text());
						lstManga.add(mg);
					}

				}
			}
		} else {
			parseSuccess = false;
		}

		if (!parseSuccess && lstManga.size() == 0) {
			throw new CrawlerException(SysMessage.getErrMsgParsePopular(SiteManager.SITE_MANGA_READER));
		}

		return lstManga;
	}

	@Override
	public ListManga getListToday() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MANGA_READER);

		String html = getHtmlContent("http://www.mangareader.net");
		Document doc = Jsoup.parse(html);

		// Every updates table on the home page is read and merged into one list in page order.
		Elements elmDivUpdates = doc.select("table.updates");

		int count = 0;
		for (Element elmDivUpdate : elmDivUpdates) {
			boolean parseSuccess = true;

			// the first updates table keeps its time in another column
			String timeElement = ((++count) <= 1) ? ".c2" : ".c4";

			if (elmDivUpdate != null) {
				Elements elmUpdates = elmDivUpdate.select("tr");
				if (elmUpdates == null) {
					parseSuccess = false;
				} else {

					for (Element elmUpdate : elmUpdates) {
						Element elmTitle = elmUpdate.select(".chapter").first();
						Element elmChapter = elmUpdate.select(".chaptersrec").first();

						if (elmTitle != null && elmChapter != null) {
							String linkUrl = BASE_URL + elmTitle.attr("href");
							String title = elmTitle.text();
							int status = Manga.STATUS_UNKNOWN;

							Manga mg = new Manga(title, linkUrl, status);
							mg.setSiteId(SiteManager.SITE_MANGA_READER);
							mg.setChapterInfo(elmChapter.text());

							// The update time is optional; entries without it keep no last-update
							// value.
							Element time = elmUpdate.select(timeElement).first();
							if (time != null) {
								mg.setLastUpdateTime(time.text());
							}
							lstManga.add(mg);
						}

					}
				}
			} else {
				parseSuccess = false;
			}

			// This runs per table, so a failing table throws only when no entries were collected
			// from earlier tables; with no updates table at all, an empty list is returned.
			if (!parseSuccess && lstManga.size() == 0) {
				throw new CrawlerException(SysMessage.getErrMsgParseLastUpdate(SiteManager.SITE_MANGA_READER));
			}
		}

		return lstManga;
	}
}
