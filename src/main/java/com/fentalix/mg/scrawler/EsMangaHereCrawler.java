/*
 * Scrapes another manga site with Jsoup into the same entity types as the other crawlers, and
 * stamps siteId on every entity and every error message. Catalog pages are addressed as
 * "<page>.htm". The detail page supplies the chapter list directly, unless a licensed notice
 * suppresses it. Latest updates are read from several update tables. The popular list and catalog
 * paging both reuse getListMangaByCatalog: the popular list passes page -1 with a sorting URL, and
 * catalog paging stores page 1 in a MangaPaging.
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

public class EsMangaHereCrawler extends BaseCrawler {

	/**
	 * Holds the single crawler object, which getInstance creates lazily on the first call and
	 * returns unchanged after that.
	 */
	protected static BaseCrawler instance;

	public final String BASE_URL = "http://es.mangahere.com";
	public final String GENRE_URL = "http://es.mangahere.com/directory/";
	public final String SEARCH_URL = "http://es.mangahere.com/site/search?name=";
	/**
	 * This site identifier is put on every Manga, Chapter and list, and is used to choose the
	 * SysMessage error text.
	 */
	private int siteId = SiteManager.SITE_ESMANGA_HERE;

	private EsMangaHereCrawler() {

	}

	public static BaseCrawler getInstance() {
		if (instance == null) {
			instance = new EsMangaHereCrawler();
		}
		return instance;
	}

	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception {

		String htmlContent = getHtmlContent(link);
		int numPage = 0;

		try {
			Document document = Jsoup.parse(htmlContent);

			// The text of the second-to-last footer anchor is parsed as the page count. With fewer
			// than two anchors, or text that is not a number, the call throws and the error is
			// wrapped.
			Elements elmLink = document.select("div.directory_footer > div.next-page").select("> a");
			Element elmPrevLast = elmLink.get(elmLink.size() - 2);

			String strNumber = elmPrevLast.text();
			numPage = Integer.parseInt(strNumber);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(siteId));
		}

		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(siteId);
		mangaPaging.setTag(link);
		mangaPaging.setTotalPage(numPage);
		mangaPaging.setCurrentPage(1);
		mangaPaging.putListManga(1, getListMangaByCatalog(link, 1));

		return mangaPaging;
	}

	@Override
	public ListManga getListMangaByCatalog(String link, int page) throws Exception {

		String url;
		if (page >= 0) {
			// For example, link "…/directory/action/" with page 3 gives
			// "…/directory/action/3.htm". A negative page leaves the link unchanged, as
			// getListMostPopular relies on.
			url = link + page + ".htm";
		} else {
			url = link;
		}

		String html = getHtmlContent(url);
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(siteId);

		try {
			Element elmUl = Jsoup.parse(html).select("div.directory_list > ul").first();

			Elements elmMgs = elmUl.select(" > li");

			for (Element elm : elmMgs) {
				Element elmMgName = elm.select("div.title > a").first();
				String href = elmMgName.attr("href");
				String mgTitle = elmMgName.text();

				// The text of the first paragraph in each entry is shown with the prefix "Rate: ".
				// A missing paragraph throws and ends up as a CrawlerException.
				String chapInfo = elm.select("p").first().text();

				if (!href.startsWith("http")) {
					href = BASE_URL + href;
				}

				int status = Manga.STATUS_UNKNOWN;

				Manga mg = new Manga(mgTitle, href, status);
				mg.setSiteId(siteId);
				mg.setChapterInfo("Rate: " + chapInfo);

				lstManga.add(mg);
			}

		} catch (Exception e) {

			throw new CrawlerException(SysMessage.getErrMsgParseListManga(siteId));
		}

		return lstManga;
	}

	@Override
	public List<String> getListChapterPage(String chapLink) throws Exception {
		String html = getHtmlContent(chapLink);

		try {
			Document doc = Jsoup.parse(html);

			List<String> lstPageLink = new ArrayList<String>();

			// The option values of the first select with class wid60 are page URLs, and relative
			// ones get BASE_URL in front.
			Elements elmPageLinks = doc.select("select.wid60").first().select("option");
			for (Element element : elmPageLinks) {

				String link = element.attr("value");
				if (!link.startsWith("http")) {
					link = BASE_URL + link;
				}

				lstPageLink.add(link);
			}
			return lstPageLink;
		} catch (Exception e) {
			throw new CrawlerException(SysMessage.getErrMsgParseChapter(siteId));
		}

	}

	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle) throws Exception {

		String html = getHtmlContent(mangaLink);
		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(siteId);

		Document doc = Jsoup.parse(html);

		try {
			Element elmDetail = doc.select("section#main div.manga_detail").first();

			Element elmMngInfo = elmDetail.select("div.manga_detail_top").first();
			Element elmCover = elmMngInfo.select("> img").first();

			String imgUrlCover = "";
			if (elmCover != null) {
				imgUrlCover = elmCover.attr("src");
			}

			mg.setUrlImgCover(imgUrlCover);

			Elements elmLis = elmMngInfo.select("ul.detail_topText > li");

			String author = "";
			String status = "";
			String genre = "";

			// With at least six items, items 3, 4 and 5 give the genre, author and status;
			// otherwise all three stay empty.
			if (elmLis.size() >= 6) {

				genre = elmLis.get(3).text();
				author = elmLis.get(4).text();
				status = elmLis.get(5).text();
			}

			// The last item is always used as the description, whatever the count. An empty list
			// makes get(-1) throw, and the error is wrapped.
			String desc = elmLis.get(elmLis.size() - 1).text();

			mg.setTitle(mangaTitle);
			mg.setAuthor(author);
			mg.setGenre(genre);
			mg.setDescription(desc);
			// A status that contains "ongoing", in any case, marks the manga incomplete. Anything
			// else, including the empty status left when there are fewer than six items, marks it
			// completed.
			if (status.toLowerCase().indexOf("ongoing") >= 0) {
				mg.setCompletedStatus(Manga.STATUS_INCOMPLETED);
			} else {
				mg.setCompletedStatus(Manga.STATUS_COMPLETED);
			}

			// Check for Licensed
			Element elmLicensed = elmDetail.select("div.detail_list > div.mt10").first();
			boolean isLicensed = false;
			if (elmLicensed != null) {
				String tmpTxt = elmLicensed.text();
				if (tmpTxt.toLowerCase().contains("licensed")) {
					mg.setLicensed(true);
					isLicensed = true;
				}
			}

			// Not Licensed
			if (!isLicensed) {

				Element elmChapters = elmDetail.select("div.detail_list > ul").first();
				Elements elmChapLis = elmChapters.select("li");

				ListChapter lstChap = new ListChapter();

				for (Element elmLi : elmChapLis) {
					Element elmChapLink = elmLi.select("span.left > a").first();

					String href = elmChapLink.attr("href");

					if (!href.startsWith("http")) {
						href = BASE_URL + href;
					}

					Chapter chap = new Chapter();
					chap.setChapterName(elmChapLink.text());
					chap.setLink(href);
					chap.setSiteId(siteId);

					lstChap.add(chap);

				}

				// Indexes run in reverse of page order: with 3 chapters, the first gets 2, then 1,
				// then 0. The list is not sorted afterwards.
				int chapCount = lstChap.size();

				for (Chapter chap : lstChap) {
					chap.setChapterIndex(chapCount - 1);
					chapCount--;
				}

				mg.setListChapter(lstChap);

			}
		} catch (Exception ex) {

			ex.printStackTrace();
			throw new CrawlerException(SysMessage.getErrMsgParseMangaDetail(siteId));
		}

		return mg;
	}

	@Override
	public String getImageUrl(String pageLink) throws Exception {

		String html = getHtmlContent(pageLink);

		// The first image inside a link in the viewer section is used, and its src is returned
		// unchanged.
		Element elmImg = Jsoup.parse(html).select("section#viewer > a > img").first();

		if (elmImg == null)
			throw new CrawlerException(SysMessage.getErrMsgParsePage(siteId));

		String img = elmImg.attr("src");

		return img;
	}

	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception {

		// The search is treated as a single page of results.
		int numPage = 1;

		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(siteId);
		mangaPaging.setTag(input);
		mangaPaging.setTotalPage(numPage);
		mangaPaging.setCurrentPage(1);
		mangaPaging.putListManga(1, getListMangaBySearch(input, 1));

		return mangaPaging;

	}

	@Override
	public ListManga getListMangaBySearch(String input, int page) throws Exception {

		// The page argument is ignored; the encoded query is appended to SEARCH_URL.
		String url = SEARCH_URL + encodeSearch(input);
		String html = getHtmlContent(url);
		ListManga lstManga = new ListManga();

		try {
			Document document = Jsoup.parse(html);
			Elements elmMgs = document.select("div.mr176 > div.result_search > dl");
			if (elmMgs == null)
				return lstManga;
			for (Element element : elmMgs) {

				Element elmMgName = element.select("a.manga_info").first();
				// Result entries without a manga_info anchor are skipped rather than failing the
				// whole list.
				if (elmMgName == null)
					continue;
				String href = elmMgName.attr("href");

				if (!href.startsWith("http")) {
					href = BASE_URL + href;
				}

				String mgTitle = elmMgName.text();
				String chapInfo = "";

				int status = Manga.STATUS_UNKNOWN;

				Manga mg = new Manga(mgTitle, href, status);
				mg.setSiteId(siteId);
				mg.setChapterInfo(chapInfo);

				lstManga.add(mg);
			}
		} catch (Exception e) {

			throw new CrawlerException(SysMessage.getErrMsgParseListManga(siteId));
		}

		return lstManga;

	}

	@Override
	public ListCatalog getListCatalog() throws Exception {

		ListCatalog lstCat = new ListCatalog();
		String html = getHtmlContent(GENRE_URL);

		try {
			Document document = Jsoup.parse(html);

			// Each category list item supplies one Catalog from its direct child anchor.
			Elements elmGenres = document.select("div.box_radius > div.browse_manga > ul.by_categories > li");
			for (int i = 0; i < elmGenres.size(); i++) {

				Element elmLink = elmGenres.get(i).select("> a").first();

				String genreTitle = elmLink.text();
				String genreLink = elmLink.attr("href");

				if (!genreLink.startsWith("http")) {
					genreLink = BASE_URL + genreLink;
				}

				lstCat.add(new Catalog(genreTitle, genreLink));
			}
		} catch (Exception e) {
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(siteId));
		}

		return lstCat;
	}

	@Override
	public ListManga getListMostPopular() throws Exception {

		// The directory URL carries a sorting query, and -1 keeps getListMangaByCatalog from
		// appending a page suffix.
		String popUrl = "http://es.mangahere.com/directory/?views.za";
		return getListMangaByCatalog(popUrl, -1);
	}

	@Override
	public ListManga getListToday() throws Exception {
		
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(siteId);

		
		String html = getHtmlContent(BASE_URL);
		Document doc = Jsoup.parse(html);
		
		// Every updates table on the home page is read, and the entries from all tables are
		// collected into one list.
		Elements elmDivUpdates = doc.select("table.updates");
		
		int count = 0;
		for(Element elmDivUpdate: elmDivUpdates) {
			
			boolean parseSuccess = true;
			
			// 1st is the date's update
			String timeElement = ".c2";
			
			// The count is incremented before the test, so the first table reads its time from .c2
			// and every later table reads it from .c4.
			if(++count > 1) {
				// others are time's update
				timeElement = ".c4";
			}
			
			if(elmDivUpdate == null) {
				
				parseSuccess = false;
			} else {
			
				Elements elmUpdates = elmDivUpdate.select("tr");
				if(elmUpdates == null) {
					parseSuccess = false;
				} else {
			
					for(Element elmUpdate: elmUpdates) {
						
						Element elmTitle = elmUpdate.select(".chapter").first();
						Element elmChapter = elmUpdate.select(".chaptersrec").first();  
						
						// Rows that lack either the title element or the chapter element are
						// skipped.
						if(elmTitle != null && elmChapter != null) {
							
							String linkUrl = elmTitle.attr("href");
							if(!linkUrl.startsWith("http")) {
								linkUrl = BASE_URL + linkUrl;
							}

							String title = elmTitle.text();
							
							int status = Manga.STATUS_UNKNOWN;

							Manga mg = new Manga(title, linkUrl, status);
							mg.setSiteId(siteId);
							mg.setChapterInfo(elmChapter.text());
							
							Element time = elmUpdate.select(timeElement).first();
							if(time != null) {
								mg.setLastUpdateTime(time.text());
							}
							
							lstManga.add(mg);
						}

					}
				}
			}
			
			
			// An error is raised only when this table failed and no manga has been collected yet;
			// once any entry exists, later failures are ignored. There is no try block here, so
			// other exceptions propagate without being wrapped.
			if(!parseSuccess && lstManga.size() == 0) {
				
				throw new CrawlerException(SysMessage.getErrMsgParseLastUpdate(siteId));
			}

		}
		
		return lstManga;

	}

}
