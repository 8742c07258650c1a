/*
 * Scrapes one manga site's HTML with Jsoup into the shared entity types: the genre catalog, paged
 * manga lists per genre, search results, manga details with their chapter lists, the page links of
 * a chapter, the image URL of a page, and the popular and latest lists from the home page. Each
 * method fetches markup through getHtmlContent, parses it, walks CSS selectors and turns relative
 * hrefs absolute by prefixing BASE_URL. The two paging methods build a MangaPaging holding only
 * page 1, which they get by calling getListMangaByCatalog or getListMangaBySearch. Search reuses
 * catalog parsing by passing page -1. Most parse failures are replaced by a CrawlerException
 * carrying this site's SysMessage text.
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

public class DeMangaCrawler extends BaseCrawler {

	/**
	 * Holds the single crawler object, which getInstance creates lazily; it is typed as
	 * BaseCrawler.
	 */
	protected static BaseCrawler instance;
	public final String BASE_URL = "http://www.demanga.com/";
	/**
	 * getListMangaBySearch appends the encoded query directly to this prefix.
	 */
	public final String ADVANCE_SEARCH_URL = BASE_URL + "manga-list/search/";

	/**
	 * Private so that the only way to get an instance is getInstance.
	 */
	private DeMangaCrawler() {

	}

	/**
	 * The first call creates the instance and later calls return that same object; there is no
	 * locking around the null check.
	 */
	public static BaseCrawler getInstance() {
		if (instance == null) {
			instance = new DeMangaCrawler();
		}
		return instance;
	}

	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception {
		try {
			String html = getHtmlContent(link);
			Document document = Jsoup.parse(html);

			int numPage = 0;
			// The pager list sits under the title heading; if it is absent, numPage stays 0.
			Element elmPaging = document.select("h1.ttl > ul.pgg").first();

			if (elmPaging != null) {
				Elements elmPages = elmPaging.select("> li > a");

				// The last pager anchor is taken as the final page. If the pager has no anchors,
				// get(-1) throws, and the outer catch rethrows that exception.
				String lastLink = elmPages.get(elmPages.size() - 1).attr("href");
				
				// Trace: "…/genre/action/12/" loses its trailing slash to become
				// "…/genre/action/12", and the text after the last slash, "12", parses to 12
				// pages.
				try {
					// remove the last char which is the '/'
					lastLink = lastLink.substring(0, lastLink.length() - 1); 
					
					// get only the number (page number) of this link
					int pos1 = lastLink.lastIndexOf("/");
					String lastPage = lastLink.substring(pos1 + 1);
					numPage = Integer.parseInt(lastPage);

				} catch (Exception ex) {

					ex.printStackTrace();
					// An href that does not end in a number falls back to a single page rather
					// than failing the whole call.
					numPage = 1;
				}
			}

			MangaPaging mangaPaging = new MangaPaging();
			mangaPaging.setSiteId(SiteManager.SITE_DE_MANGA);
			mangaPaging.setTag(link);
			mangaPaging.setTotalPage(numPage);
			mangaPaging.setCurrentPage(1);
			// Only page 1 is fetched here; the tag keeps the catalog link so that later pages can
			// be requested through getListMangaByCatalog.
			mangaPaging.putListManga(1, getListMangaByCatalog(link, 1));

			return mangaPaging;
		} catch (Exception ex) {

			ex.printStackTrace();
			// The original exception is rethrown as it is, not wrapped in CrawlerException.
			throw ex;
		}

	}

	@Override
	public ListManga getListMangaByCatalog(String link, int page) throws Exception {

		String url = link;

		// A page of 0 or more is appended with a trailing slash, for example "…/action/" plus 2
		// gives "…/action/2/", so the link must already end in "/". A negative page leaves the URL
		// unchanged, which is how search URLs pass through.
		if (page >= 0) {
			url = link + page + "/";
		}

		String html = getHtmlContent(url);
		ListManga lstManga = new ListManga();

		Document document = Jsoup.parse(html);

		try {
			Elements elmMangas = document.select("div.wpm_pag > div.nde > div.det");
			int count = 0;
			for (Element elmManga : elmMangas) {

				// The first direct child anchor gives both the link and the title. A missing
				// anchor causes a NullPointerException, which ends up as a CrawlerException.
				Element elmMgLink = elmManga.select("> a").first();
				String chapInfo = "";

				// link of the manga
				String href = elmMgLink.attr("href");

				if (!href.startsWith("http")) {
					href = BASE_URL + href;
				}

				String title = elmMgLink.text();
				int status = Manga.STATUS_UNKNOWN;

				Manga mg = new Manga(title, href, status);
				mg.setSiteId(SiteManager.SITE_DE_MANGA);
				mg.setChapterInfo(chapInfo);
				lstManga.add(mg);

				// The count is incremented before the comparison, so the loop stops once 3001
				// entries have been added.
				if ((++count) > 3000)
					break;

			}
		} catch (Exception e) {

			// Any parse error is replaced by this exception, and the original cause is not
			// attached.
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(SiteManager.SITE_DE_MANGA));
		}

		return lstManga;
	}

	@Override
	public List<String> getListChapterPage(String chapLink) throws Exception {

		try {
			String html = getHtmlContent(chapLink);
			Document doc = Jsoup.parse(html);

			List<String> lstPageLink = new ArrayList<String>();

			// takes out the <option> elements
			Elements elmPagesNum = doc.select("ul.nav_pag select.cbo_wpm_pag").first().select("option");
			for (Element element : elmPagesNum) {

				// the value of each <option> is appended to the chapter link
				String value = element.attr("value");
				// The option value is appended with no separator, so chapLink must already end
				// where the value begins.
				String link = chapLink + value;

				lstPageLink.add(link);
			}
			return lstPageLink;
		} catch (Exception e) {

			throw new CrawlerException(SysMessage.getErrMsgParseChapter(SiteManager.SITE_DE_MANGA));
		}

	}

	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle) throws Exception {

		String html = getHtmlContent(mangaLink);
		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(SiteManager.SITE_DE_MANGA);

		Document doc = Jsoup.parse(html);
		try {
			// A missing info block causes a NullPointerException on the next selects, which
			// becomes a CrawlerException.
			Element elmInfo = doc.select("div.wpm_pag > div.mng_ifo").first();
			mg.setTitle(mangaTitle);

			Element elmCover = elmInfo.select("> div.cvr_ara > img.cvr").first();

			if (elmCover != null) {
				mg.setUrlImgCover(elmCover.attr("src"));
			}

			Elements elmTds = elmInfo.select("> div.det > p");

			// The first paragraph is used as the description and the third as the genre. With
			// fewer than three paragraphs, both fields stay unset.
			if (elmTds.size() >= 3) {

				Element elmDesc = elmTds.get(0);

				if (elmDesc != null) {
					mg.setDescription(elmDesc.text());
				}

				Element elmGenres = elmTds.get(2);

				if (elmGenres != null) {
					mg.setGenre(elmGenres.text());
				}
				mg.setCompletedStatus(Manga.STATUS_UNKNOWN);
			}

			boolean licensed = false;

			if (!licensed) {
				ListChapter lstChap = new ListChapter();
				Element elmUl = doc.select("div.wpm_pag > ul.lst").first();
				// The first chapter link in the list is fetched only to read its chapter selector,
				// which lists every chapter.
				Element elm1Chapter = elmUl.select("> li > a").first();

				String str1ChapLink = elm1Chapter.attr("href");

				// remove the last character '/'
				String strChapLinkBase = str1ChapLink.substring(0, str1ChapLink.length() - 1);

				// get the base of a chapter
				strChapLinkBase = strChapLinkBase.substring(0, strChapLinkBase.lastIndexOf("/") + 1);

				// this chapter URL will return the listing chapter. (include
				// "Chapter option")
				String htmlChap = getHtmlContent(str1ChapLink);
				Document docChap = Jsoup.parse(htmlChap);

				// take out the <option> elements of the chapter selector
				Elements elmOptions = docChap.select("ul.nav_chp > li > select").first().select("> option");

				for (Element elmOpt : elmOptions) {

					String value = elmOpt.attr("value");
					String chapLink = strChapLinkBase + value + "/";

					String chapName = elmOpt.text();

					Chapter chap = new Chapter();
					chap.setChapterName(chapName);
					chap.setLink(chapLink);
					chap.setSiteId(SiteManager.SITE_DE_MANGA);

					lstChap.add(chap);

				}

				// Indexes are assigned in reverse order of the dropdown: with 3 options, the first
				// gets 2, the next 1 and the last 0. Collections.sort then applies Chapter's own
				// ordering.
				int size = lstChap.size();
				int count = 1;
				for (Chapter chap : lstChap) {

					chap.setChapterIndex(size - count);
					count++;
				}
				Collections.sort(lstChap);
				mg.setListChapter(lstChap);

				return mg;
			} else {
				mg.setLicensed(true);
				return mg;
			}

		} catch (Exception ex) {

			ex.printStackTrace();
			// Any failure while parsing the details or the chapter page is reported as a single
			// manga-detail parse error.
			throw new CrawlerException(SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_DE_MANGA));
		}

	}

	@Override
	public String getImageUrl(String pageLink) throws Exception {

		String html = getHtmlContent(pageLink);

		// The first img with class manga-page inside an anchor is used. Its src is returned as it
		// is, without a BASE_URL prefix.
		Element elmImg = Jsoup.parse(html).select("a > img.manga-page").first();

		if (elmImg == null)
			throw new CrawlerException(SysMessage.getErrMsgParsePage(SiteManager.SITE_DE_MANGA));

		String img = elmImg.attr("src");

		return img;
	}

	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception {
		// this site does not provide searching paging

		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_DE_MANGA);
		mangaPaging.setTag(input);
		mangaPaging.setTotalPage(1);
		mangaPaging.setCurrentPage(1);
		mangaPaging.putListManga(1, getListMangaBySearch(input, 1));

		return mangaPaging;

	}

	@Override
	public ListManga getListMangaBySearch(String input, int page) throws Exception {
		// The page argument is ignored; the query is encoded with encodeSearch and appended to the
		// search prefix.
		String url = ADVANCE_SEARCH_URL + encodeSearch(input);
		// Passing -1 keeps the search URL unchanged.
		return getListMangaByCatalog(url, -1);

	}

	@Override
	public ListCatalog getListCatalog() throws Exception {

		ListCatalog lstCat = new ListCatalog();
		String html = getHtmlContent(BASE_URL);
		Document document = Jsoup.parse(html);

		try {
			// The genre links sit in the cells of the first table in the home-page text widget.
			// Each list item in each cell yields one Catalog.
			Elements elmTds = document.select("div.con > div.textwidget > table").first().select("> tbody > tr > td");
			for (Element elmTd : elmTds) {

				Elements elmGenres = elmTd.select("> ul > li");
				for (Element elmGenre : elmGenres) {

					Element elmGenreLink = elmGenre.select("a").first();
					String title = elmGenreLink.text();
					String urlGenre = elmGenreLink.attr("href");

					if (!urlGenre.startsWith("http")) {
						urlGenre = BASE_URL + urlGenre;
					}

					lstCat.add(new Catalog(title, urlGenre));
				}
			}

			// The catalog is sorted by title, ignoring case. A null title would throw, and the
			// catch below would wrap it.
			Collections.sort(lstCat, new Comparator<Catalog>() {

				@Override
				public int compare(Catalog lhs, Catalog rhs) {
					String genre1 = lhs.getTitle();
					String genre2 = rhs.getTitle();
					return genre1.compareToIgnoreCase(genre2);

				}
			});

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_DE_MANGA));
		}

		return lstCat;
	}

	@Override
	public ListManga getListMostPopular() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_DE_MANGA);

		String html = getHtmlContent(BASE_URL);
		try {
			// The items come from the first widget's list. Items with no title anchor are skipped,
			// and the chapter text stays empty when the chapter anchor is missing.
			Elements elmPops = Jsoup.parse(html).select("div.wpm_wgt > div.con").first().select("> ul > li");
			for (Element elmPop : elmPops) {
				Element elmTitle = elmPop.select("div.det > a.ttl").first();
				Element elmChapter = elmPop.select("div.det > a.chp").first();

				if (elmTitle != null) {
					String linkUrl = elmTitle.attr("href");

					if (!linkUrl.startsWith("http")) {
						linkUrl = BASE_URL + linkUrl;
					}

					String title = elmTitle.text();
					String strChapter = "";
					if (elmChapter != null) {
						strChapter = elmChapter.text();
					}

					int status = Manga.STATUS_UNKNOWN;

					Manga mg = new Manga(title, linkUrl, status);
					mg.setSiteId(SiteManager.SITE_DE_MANGA);
					mg.setChapterInfo(strChapter);

					lstManga.add(mg);
				}

			}
		} catch (Exception e) {
			throw new CrawlerException(SysMessage.getErrMsgParsePopular(SiteManager.SITE_DE_MANGA));
		}

		return lstManga;

	}

	@Override
	public ListManga getListToday() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_DE_MANGA);

		String html = getHtmlContent(BASE_URL);
		try {
			// select("li") matches all li descendants of the first chapterlist, not only its
			// direct children. Entries without an h4 > a are skipped, and the chapter info and
			// update time are left empty.
			Elements elmUpdates = Jsoup.parse(html).select("div.center > ul.chapterlist").first().select("li");
			for (Element elmUpdate : elmUpdates) {
				Element elmH4 = elmUpdate.select("> h4").first();

				if (elmH4 != null) {
					Element elmTitle = elmUpdate.select("> h4 > a").first();
					if (elmTitle != null) {
						String linkUrl = elmTitle.attr("href");

						if (!linkUrl.startsWith("http")) {
							linkUrl = BASE_URL + linkUrl;
						}

						String title = elmTitle.text();
						String strChapter = "";

						int status = Manga.STATUS_UNKNOWN;

						Manga mg = new Manga(title, linkUrl, status);
						mg.setSiteId(SiteManager.SITE_DE_MANGA);
						mg.setChapterInfo(strChapter);
						mg.setLastUpdateTime("");
						lstManga.add(mg);
					}
				}

			}
		} catch (Exception e) {
			throw new CrawlerException(SysMessage.getErrMsgParseLastUpdate(SiteManager.SITE_DE_MANGA));
		}

		return lstManga;

	}

}
