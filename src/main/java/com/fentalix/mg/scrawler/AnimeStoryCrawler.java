/*
 * Scrapes a French manga site into the app's entities: manga lists from genre pages, search and
 * the home page, a manga's details and chapters, a chapter's page links and each page's image URL.
 * Every method fetches HTML through the inherited getHtmlContent, parses it with Jsoup and walks
 * fixed CSS selectors. Relative hrefs are made absolute by prefixing BASE_URL and "/". Parse
 * failures become a CrawlerException carrying a site-specific message. The catalog, popular and
 * today lists keep partial results and throw only when nothing was collected.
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

public class AnimeStoryCrawler extends BaseCrawler {

	
	/**
	 * Typed as BaseCrawler, so callers only see the base API. It is created on the first
	 * getInstance call, and every later call returns that same object.
	 */
	protected static BaseCrawler instance;
	
	public final String BASE_URL = "http://www.anime-story.com";
	public final String ADVANCE_SEARCH_URL = "http://www.anime-story.com/mangas/";
	
	private AnimeStoryCrawler() {
		super();
	}
	
	/**
	 * The constructor is private, so this is the only way to obtain the crawler.
	 */
	public static BaseCrawler getInstance() {
		if(instance == null) {
			instance = new AnimeStoryCrawler();
		}
		return instance;
	}
	
	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception {
		
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_ANIME_STORY);
		
		mangaPaging.setTag(link);
		mangaPaging.setTotalPage(1);
		int page = 1;
		mangaPaging.setCurrentPage(page);
		mangaPaging.putListManga(page, getListMangaByCatalog(link, 1));
		
		return mangaPaging;
	}

	@Override
	public ListManga getListMangaByCatalog(String link, int page) throws Exception {

		String url = link;
		
		String html = getHtmlContent(url);
		
		ListManga lstManga = new ListManga();
		
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;
		
		Element elmTblMg = doc.getElementById("mangalist");
		
		// A page without a mangalist element makes the method throw. A found list that yields no
		// entries returns an empty ListManga instead.
		if(elmTblMg != null) {
		
			Element elmUl = elmTblMg.select("ul.clear").first();
			
			Elements elmMgs = elmUl.getElementsByTag("li");
			
			Element elmMgLink;
			Element elmStatus;
			int status;
			
			Manga mg;
			
			for(Element elm : elmMgs) {
				// li items that carry an id attribute are skipped, so only unmarked rows become
				// Manga entries.
				if(!elm.hasAttr("id")) {
					elmMgLink = elm.select("div.left a").first();
					elmStatus = elm.select("div.right > span").first();
					
					String href = elmMgLink.attr("href");
					String completeStatus = elmStatus.text();
					String title = elmMgLink.text();
					
					String mgLink;
					// An href that already starts with "http" is kept as is. For example,
					// "manga/x" becomes BASE_URL + "/manga/x".
					if(href.startsWith("http")) {
						mgLink = href;
					} else {
						mgLink = BASE_URL + "/" + href;
					}
					
					// "en cours" = ongoing
					if(completeStatus.toLowerCase().indexOf("en cours") >= 0) {
						status = Manga.STATUS_INCOMPLETED;
					} else {
						status = Manga.STATUS_COMPLETED;
					}
					
					mg = new Manga(title, mgLink, status);

					mg.setSiteId(SiteManager.SITE_ANIME_STORY);
					mg.setChapterInfo("");
					
					lstManga.add(mg);
				}
			}
		} else {
			parseSuccess = false;
		}
		
		if(!parseSuccess) {
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(SiteManager.SITE_ANIME_STORY));
		}
		
		return lstManga;
	}

	@Override
	public List<String> getListChapterPage(String chapLink) throws Exception {
		String html = getHtmlContent(chapLink);
		
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;
		
		List<String> lstPageLink = new ArrayList<String>();
		
		try {
			// If there is no "#page select", first() returns null and the next call throws. The
			// catch below turns that into the parse-failure exception.
			Elements elmPagesNum = doc.select("#page select").first().select("option");
			
			// An empty option list is also treated as a failure, even though the loop would simply
			// add nothing.
			if(elmPagesNum == null || elmPagesNum.size() == 0) {
				parseSuccess = false;
			}
			
			for(Element element : elmPagesNum) {
				String link = element.attr("value");
				if(!link.startsWith("http")) {
					link = BASE_URL + "/" +link;
				}
				lstPageLink.add(link);
			}
			
		} catch (Exception e) {
			parseSuccess = false;
		}
		
		if(!parseSuccess) {
			throw new CrawlerException(SysMessage.getErrMsgParseChapter(SiteManager.SITE_ANIME_STORY));
		}
		
		return lstPageLink;
	}

	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle)
			throws Exception {
		String html = getHtmlContent(mangaLink);
		Manga mg = new Manga();
		
		mg.setLink(mangaLink);
		mg.setSiteId(SiteManager.SITE_ANIME_STORY);
		
		Document doc = Jsoup.parse(html);
		
		boolean parseSuccess = true;
		
		try {
			// image cover
			Element elmPicture = doc.select("#picture img").first();
			// The cover src is always prefixed with BASE_URL, unlike the list links, which check
			// for "http" first.
			mg.setUrlImgCover(BASE_URL + "/" + elmPicture.attr("src"));
			
			// detail info
			Element elmDetail = doc.select("#infos table.sep").first();

			mg.setTitle(mangaTitle);
			
			Elements elmInfos = elmDetail.select("tr");
			
			// Author, time, status and genre are read by fixed row positions 1, 3, 6 and 8, so
			// nine rows are needed. With fewer rows these fields stay unset and parsing continues.
			if(elmInfos.size() >= 9) {
				// Author
				Element elmAuthor = elmInfos.get(1);
				mg.setAuthor(elmAuthor.select("td").first().text());
				
				// Time
				Element elmTime = elmInfos.get(3);
				mg.setTimeReleased(elmTime.select("td").first().text());
				
				// Status
				Element elmStatus = elmInfos.get(6);
				String status = elmStatus.select("td").first().text();
				mg.setCompletedStatus( status.toLowerCase().
						indexOf("en cours") >= 0  ? Manga.STATUS_INCOMPLETED : Manga.STATUS_COMPLETED);
				
				// Genre
				Element elmGenre = elmInfos.get(8);
				
				mg.setGenre(elmGenre.select("td").first().text());
			}
			
			// Description
			Element elmDesc = doc.select("#synopsis p").first();
			if(elmDesc != null)
				mg.setDescription(elmDesc.text());
			
			// Parse chapter
			Element elmTblChapter = doc.select("div.listchapseries.block").first();
			
			// With no chapter block the manga is flagged licensed and gets no chapter list. The
			// same happens below when the block holds the warning fieldset.
			if(elmTblChapter == null) {
				mg.setLicensed(true);
			} else {
			
				// A warning block marks the manga as licensed
				Element elmLicensed = elmTblChapter.select("fieldset#warning.desactivated").first();
				if(elmLicensed == null) {
					mg.setLicensed(false);
					
					Elements elmRows = elmTblChapter.select("li");
					
					ListChapter lstChap = new ListChapter();
					
					Chapter chap;
					
					for(Element elm : elmRows) {
						Element elmChapTitle = elm.select("p span").first();
						Elements elmChapLinks = elm.select("div a");
						
						String href = "";
						// Takes the href of the first anchor whose alt starts with "lire",
						// ignoring case. If no anchor matches, href stays empty and the chapter
						// link becomes BASE_URL + "/".
						for(Element elmTmp : elmChapLinks) {
							String alt = elmTmp.attr("alt");
							if(alt.toLowerCase().startsWith("lire")) {
								href = elmTmp.attr("href"); 
								break;
							}
						}
						
						String chapName = elmChapTitle.text();
						
						String chapLink;
						if(href.startsWith("http")) {
							chapLink = href;
						} else {
							chapLink = BASE_URL + "/" + href;
						}
						
						chap = new Chapter();
						
						chap.setChapterName(chapName);
						chap.setLink(chapLink);
						chap.setSiteId(SiteManager.SITE_ANIME_STORY);
						
						lstChap.add(chap);
					}
					
					
					// Chapter indexes count down in page order. With 3 chapters, the first listed
					// gets 2, the next 1 and the last 0.
					int size = lstChap.size();
					int count = 1;
					for(Chapter chapter : lstChap) {
						chapter.setChapterIndex(size - count);
						count++;
					}
					
					mg.setListChapter(lstChap);
				} else {
					mg.setLicensed(true);
				}
			}
		} catch (Exception e) {
			parseSuccess = false;
		}
		
		if(!parseSuccess) {
			throw new CrawlerException(SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_ANIME_STORY));
		}
		
		return mg;
	}

	@Override
	public String getImageUrl(String pageLink) throws Exception {
		String html = getHtmlContent(pageLink);
		
		Document doc = Jsoup.parse(html);
		
		Element elmImg = doc.getElementById("chpimg");
		if(elmImg == null) {
			throw new CrawlerException(SysMessage.getErrMsgParsePage(SiteManager.SITE_ANIME_STORY));
		}
		
		String img = elmImg.attr("src");
		
		return img;
	}

	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception {
		
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_ANIME_STORY);
		// TAG is search input of this site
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
		
		// The input goes through the inherited encodeSearch before it is put in the query. The
		// fixed search=Rechercher parameter is sent along with it.
		String url = BASE_URL + "/search?name=" + encodeSearch(input) + "&search=Rechercher";
		
		String html = getHtmlContent(url);
		
		ListManga lstManga = new ListManga();
		
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;
		
		// Parsing is the same as in getListMangaByCatalog: id-marked li rows are skipped, relative
		// hrefs get BASE_URL, and "en cours" marks an entry as incomplete.
		Element elmTblMg = doc.getElementById("mangalist");
		
		if(elmTblMg != null) {
		
			Element elmUl = elmTblMg.select("ul.clear").first();
			
			Elements elmMgs = elmUl.getElementsByTag("li");
			
			Element elmMgLink;
			Element elmStatus;
			int status;
			
			Manga mg;
			
			for(Element elm : elmMgs) {
				if(!elm.hasAttr("id")) {
					elmMgLink = elm.select("div.left a").first();
					elmStatus = elm.select("div.right > span").first();
					
					String href = elmMgLink.attr("href");
					String completeStatus = elmStatus.text();
					String title = elmMgLink.text();
					
					String mgLink;
					if(href.startsWith("http")) {
						mgLink = href;
					} else {
						mgLink = BASE_URL + "/" + href;
					}
					
					if(completeStatus.toLowerCase().indexOf("en cours") >= 0) {
						status = Manga.STATUS_INCOMPLETED;
					} else {
						status = Manga.STATUS_COMPLETED;
					}
					
					mg = new Manga(title, mgLink, status);

					mg.setSiteId(SiteManager.SITE_ANIME_STORY);
					mg.setChapterInfo("");
					
					lstManga.add(mg);
				}
			}
		} else {
			parseSuccess = false;
		}
		
		if(!parseSuccess) {
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(SiteManager.SITE_ANIME_STORY));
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
			// search genre div
			Elements elmGenreInputs = doc.getElementById("advancedsearch").select("> div").get(7).select("[href=#]");
			
			
			String paramGenre;
			String searchUrl;
			
			for(Element elmGenre : elmGenreInputs) {
				String genreName = elmGenre.text();
				String indicator = elmGenre.attr("name");
				
				// "genre_x" becomes "genre[x]=1"
				paramGenre = indicator.replaceFirst("_", "[") + "]=1"; 
				
				// Each catalog URL is a search with one genre parameter turned on.
				searchUrl = "http://www.anime-story.com/search?search=Rechercher&" + paramGenre;

				lstCat.add(new Catalog(genreName, searchUrl));
			}
		} catch (Exception e) {
			parseSuccess = false;
		}

		// Genres collected before an exception are still returned. The exception is thrown only
		// when the list is empty.
		if(!parseSuccess && lstCat.size() == 0) {
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_ANIME_STORY));
		}
		
		return lstCat;
	}

	@Override
	public ListManga getListMostPopular() throws Exception {
		
		ListManga lstManga = new ListManga();
		
		lstManga.setSiteId(SiteManager.SITE_ANIME_STORY);
		
		String html = getHtmlContent(BASE_URL);
		Document doc = Jsoup.parse(html);
		
		boolean parseSuccess = true;
		
		try {
			// main <ul> element
			
			Elements elmPops = doc.select("div.top.block.radius ul").first().select("li");
			
			Element elmTitle;
			String title;
			int status;
			Manga mg;
			
			for(Element el : elmPops) {
				// a tag
				elmTitle = el.select("a").first();
				// li items without an anchor are skipped instead of failing the whole list.
				if(elmTitle == null) continue;
				
				String linkUrl = elmTitle.attr("href");
				if(!linkUrl.startsWith("http")) {
					linkUrl = BASE_URL + "/" + linkUrl;
				}
				title = elmTitle.text();

				status = Manga.STATUS_UNKNOWN;
				
				mg = new Manga(title, linkUrl, status);
				
				mg.setSiteId(SiteManager.SITE_ANIME_STORY);
				mg.setChapterInfo("");
				
				lstManga.add(mg);
			}
		
		} catch (Exception e) {
			parseSuccess = false;
		}
		
		if(!parseSuccess && lstManga.size() == 0) {
			throw new CrawlerException(SysMessage.getErrMsgParsePopular(SiteManager.SITE_ANIME_STORY));
		}
		
		return lstManga;
	}

	@Override
	public ListManga getListToday() throws Exception {
		ListManga lstManga = new ListManga();
		
		lstManga.setSiteId(SiteManager.SITE_ANIME_STORY);
		
		String html = getHtmlContent(BASE_URL);
		Document doc = Jsoup.parse(html);
		
		boolean parseSuccess = true;
		
		try {
			// main <ul> element
			
			Element elmDivUpdate = doc.select("div.listchapseries.block ul").first();
			
			Elements elmUpdates = elmDivUpdate.select("li");
			Element elmP;
			Element elmLink;
			Elements elmSpans;
			
			String linkUrl, title;
			Element elmChap;
			Manga mg;

			int status;
			
			Manga lastMg;
			
			for(Element elm : elmUpdates) {
				// li element
				elmP = elm.select("p").first();
				elmSpans = elmP.select("span");
				
				elmLink = elmSpans.get(0).select("a").first();
				
				linkUrl = elmLink.attr("href");
				if(!linkUrl.startsWith("http")) {
					linkUrl = BASE_URL + "/" + linkUrl;
				}
				
				// skip consecutive entries of the same manga
				if(lstManga.size() > 0) {
					lastMg = lstManga.get(lstManga.size() - 1);
					if(lastMg.getLink().equals(linkUrl)) continue;
				}
				title = elmLink.text();

				elmChap = elmSpans.get(1);
				status = Manga.STATUS_UNKNOWN;
				
				mg = new Manga(title, linkUrl, status);
				
				mg.setSiteId(SiteManager.SITE_ANIME_STORY);
				mg.setChapterInfo(elmChap.text());
				mg.setLastUpdateTime("");
				
				lstManga.add(mg);
			}
		
		} catch (Exception e) {
			parseSuccess = false;
		}
		
		// A row that breaks parsing stops the loop, but the entries added before it are still
		// returned if there is at least one.
		if(!parseSuccess && lstManga.size() == 0) {
			throw new CrawlerException(SysMessage.getErrMsgParseLastUpdate(SiteManager.SITE_ANIME_STORY));
		}
		
		return lstManga;
	}
	
}
