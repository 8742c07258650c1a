/*
 * Scrapes one manga website's HTML with Jsoup and turns it into the shared entity types, reaching
 * each page through getHtmlContent inherited from BaseCrawler. Data flows from the genre list
 * (getListCatalog) to a manga list per genre or search, then to a manga's detail with its
 * chapters, then to a chapter's page links, and finally to each page's image URL. Every manga,
 * chapter and list built here is tagged with SiteManager.SITE_MANGA_AR. Most parse failures are
 * caught and rethrown as CrawlerException with a site-specific message from SysMessage.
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

public class MangaArCrawler extends BaseCrawler{
	/**
	 * Holds the single shared crawler; the constructor is private, so getInstance is the way to
	 * get it.
	 */
	protected static BaseCrawler instance;
	/**
	 * Prefix added to any href that does not start with "http", turning site-relative links into
	 * absolute ones.
	 */
	public final String BASE_URL = "http://manga-ar.net";
	public final String ADVANCE_SEARCH_URL = "http://manga-ar.net/manga/";
	private MangaArCrawler(){}

	/**
	 * Creates the crawler on the first call and returns that same object on later calls.
	 */
	public static BaseCrawler getInstance(){
		if(instance == null){
			instance = new MangaArCrawler();
		}
		return instance;
	}
	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception {
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MANGA_AR);
		mangaPaging.setTag(link);
		mangaPaging.setTotalPage(1);
		int page = 1;
		mangaPaging.setCurrentPage(page);
		mangaPaging.putListManga(page, getListMangaByCatalog(link,1));
		return mangaPaging;
	}
	
	@Override
	public ListManga getListMangaByCatalog(String link, int page) throws Exception {
		// The link is fetched exactly as given; the page argument does not change the request.
		String url = link;
		String html = getHtmlContent(url);
		ListManga lstManga = new ListManga();
		Document document = Jsoup.parse(html);
		try {
			Elements elmMangas = document.select("div.ltr > table.table > tbody > tr");
			for(Element element : elmMangas){
				// Only the first link in each row's cells is used, for both the manga URL and its
				// title.
				Element elmMgLink = element.select(" > td > a").first();
				String chapInfo = "";
				String href = elmMgLink.attr("href");
				if(!href.startsWith("http")){
					href = BASE_URL + href;
				}
				String title = elmMgLink.text();
				int status = Manga.STATUS_UNKNOWN;
				Manga mg = new Manga(title, href, status);
				mg.setSiteId(SiteManager.SITE_MANGA_AR);
				mg.setChapterInfo(chapInfo);
				lstManga.add(mg);
			}
			return lstManga;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(SiteManager.SITE_MANGA_AR));
		}
	}


	@Override
	public List<String> getListChapterPage(String chapLink) throws Exception {
		try{
			String html = getHtmlContent(chapLink);
			Document doc = Jsoup.parse(html);
			List<String> lstPageLink = new ArrayList<>();
			Elements elmOptions = doc.select("div.col-md-2 > div.btn-group > ul > li > a");
			for(Element element : elmOptions) {
				String pageLink = element.attr("href");
				lstPageLink.add(pageLink);
			}
			// An empty list counts as a parse failure, so callers always get either at least one
			// link or a CrawlerException.
			if(lstPageLink.size() == 0){
				throw new Exception("");
			}
			return lstPageLink;
		}catch(Exception e){
			throw new CrawlerException(SysMessage.getErrMsgParseChapter(SiteManager.SITE_MANGA_AR));
		}
	}

	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle) throws Exception {
		String html = getHtmlContent(mangaLink);
		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(SiteManager.SITE_MANGA_AR);
		Document doc = Jsoup.parse(html);
		try {
			mg.setTitle(mangaTitle);

			Element elmPrimary = doc.select("div#container div.panel-primary").first();
			Element elmCover = elmPrimary.select("div.col-md-3 > a > img").first();
			if(elmCover != null){
				mg.setUrlImgCover(elmCover.attr("src"));
			}
			Elements elmInfos = elmPrimary.select("div.col-md-9 > dl.dl-horizontal > dd");
			// Genre, author and description are read by fixed position (entries 0, 4 and 9), and
			// only when at least 13 entries exist; otherwise these fields stay unset.
			if(elmInfos.size() >= 13){
				Element elmGenres = elmInfos.get(0);
				if(elmGenres != null){
					mg.setGenre(elmGenres.text());
				}
				Element elmAuthor = elmInfos.get(4);
				if(elmAuthor != null){
					mg.setAuthor(elmAuthor.text());
				}
				mg.setCompletedStatus(Manga.STATUS_UNKNOWN);

				Element elmDesc = elmInfos.get(9);
				if(elmDesc != null){
					mg.setDescription(elmDesc.text());
				}
			}
			boolean licensed = false;
			if(!licensed){
				ListChapter lstChap = new ListChapter();
				// The last table inside div#video is taken as the chapter table.
				Element elmTable = doc.select("div#video > table.table").last();
				Elements elmChapters = elmTable.select("> tbody > tr");
				
				for(Element elmChapter : elmChapters) {
					// Only the first cell of each row is read, and its full text becomes the
					// chapter name.
					Element elmChapLink = elmChapter.select("> td").get(0);
					String chapLink = elmChapLink.select("> a").first().attr("href");
					if(!chapLink.startsWith("http")){
						chapLink = BASE_URL + chapLink;
					}
					String chapName = elmChapLink.text();
					Chapter chap = new Chapter();
					chap.setChapterName(chapName);
					chap.setLink(chapLink);
					chap.setSiteId(SiteManager.SITE_MANGA_AR);
					lstChap.add(chap);
				}
				// the page lists chapters newest first, so indexes count down
				int size = lstChap.size();
				int count = 1;
				for(Chapter chap : lstChap){
					// With 3 chapters the loop assigns 2, 1, 0, so the oldest chapter, listed
					// last, gets index 0.
					chap.setChapterIndex(size - count);
					count++;
				}
				mg.setListChapter(lstChap);
			}else{
				mg.setLicensed(true);
			}
			return mg;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CrawlerException(SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_MANGA_AR));
		}
	}

	@Override
	public String getImageUrl(String pageLink) throws Exception {
		String html = getHtmlContent(pageLink);
		Document doc = Jsoup.parse(html);
		// The image is the first img inside a link under div#page; its src is returned unchanged,
		// with no BASE_URL prefix added.
		Element elmImg = doc.select("div#page a > img").first();
		if(elmImg == null){
			throw new CrawlerException(SysMessage.getErrMsgParsePage(SiteManager.SITE_MANGA_AR));
		}
		String img = elmImg.attr("src");
		return img;
	}

	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception {
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MANGA_AR);
		mangaPaging.setTag(input);
		mangaPaging.setTotalPage(1);
		int page = 1;
		mangaPaging.setCurrentPage(page);
		mangaPaging.putListManga(page, getListMangaBySearch(input,1));
		return mangaPaging;
	}

	@Override
	public ListManga getListMangaBySearch(String input, int page)
			throws Exception {
		// The search text is encoded into the URL path.
		String url = "http://manga-ar.net/search/" + encodeSearch(input);
		getHtmlPostContent(url, new String[]{"autoComplete=true", "limit=10" });
		// The returned list comes from parsing the search URL with the same row selector as
		// getListMangaByCatalog.
		return getListMangaByCatalog(url, 1);		
	}

	@Override
	public ListCatalog getListCatalog() throws Exception {
		ListCatalog lstCat = new ListCatalog();
		String html = getHtmlContent(ADVANCE_SEARCH_URL);
		Document document = Jsoup.parse(html);
		try {
			// Genres come from the links in the fourth bg-primary box of the side column; if that
			// box is missing, get(3) throws and the call fails with a CrawlerException.
			Elements elmGenres = document.select("div.col-md-3 > div.bg-primary.padding_5").get(3).select("div.list-group > a");
			for(Element elmGenre : elmGenres){
				String title = elmGenre.text();
				Element elmSpan = elmGenre.select("span").first();
				if(elmSpan != null){
					// Removes the text of the first span inside the link from the title, so only
					// the link's own label is kept.
					title = title.replace(elmSpan.text(), "");
				}
				String urlGenre = elmGenre.attr("href");
				lstCat.add(new Catalog(title, urlGenre));
			}
			// Sorts genres alphabetically ignoring case, so "action" and "Action" are treated
			// alike.
			Collections.sort(lstCat, new Comparator<Catalog>() {
				@Override
				public int compare(Catalog lhs, Catalog rhs) {
					String genre1 = lhs.getTitle();
					String genre2 = rhs.getTitle();
					return genre1.compareToIgnoreCase(genre2);
				}
			});
			return lstCat;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGA_AR));
		}
	}
	@Override
	public ListManga getListMostPopular() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MANGA_AR);
		String html = getHtmlContent("http://manga-ar.net");
		try{
			Document doc = Jsoup.parse(html);
			// Reads only the first side box with class margin_b20; if it is absent, first() yields
			// null and the call ends in a CrawlerException.
			Elements elmPops = doc.select("div#container div.col-md-3.margin_b20").first().select("ul.media-list > li");
			for(Element element : elmPops) {
				Element elmTitle = element.select("div.manga-body > h4 > a").first();
				// Entries without a title link are skipped and do not end the loop.
				if(elmTitle != null){
					String linkUrl = elmTitle.attr("href");
					if(!linkUrl.startsWith("http")){
						linkUrl = BASE_URL + linkUrl;
					}

					String title = elmTitle.text(); 

					String strChapter = "";
					int status = Manga.STATUS_UNKNOWN;
					Manga mg = new Manga(title, linkUrl, status);
					mg.setSiteId(SiteManager.SITE_MANGA_AR);
					mg.setChapterInfo(strChapter);
					lstManga.add(mg);
				}
			}		
			return lstManga;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CrawlerException(SysMessage.getErrMsgParsePopular(SiteManager.SITE_MANGA_AR));
		}
	}

	@Override
	public ListManga getListToday() throws Exception {
		// Returns a list with only the site id set and no manga.
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MANGA_AR);
		return lstManga;
	}

}
