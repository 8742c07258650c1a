/*
 * Scrapes a manga website into the crawler entity types through a lazily created single instance.
 * Most methods fetch a page with the inherited getHtmlContent and parse it with Jsoup CSS
 * selectors. They make hrefs that don't start with "http" absolute by prefixing BASE_URL, and tag
 * results with SiteManager.SITE_CENTRAL_MANGA. Parse failures are rethrown as a CrawlerException
 * whose site-specific message comes from SysMessage. Search reuses the catalog listing parser, and
 * both paging methods fetch their first page immediately.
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

public class CentralMangaCrawler extends BaseCrawler{
	//------------------- START --------------------------------------------------------
	//THIS IS SINGLETON PATTERN IMPLEMENTATION
	protected static BaseCrawler instance = null;
	private CentralMangaCrawler(){
	}
	public final String BASE_URL = "http://centraldemangas.com.br";
	public final String ADVANCE_SEARCH_URL = "http://centraldemangas.com.br/mangas";
	public final String SEARCH_URL = "http://centraldemangas.com.br/mangas/search?q=";
	/**
	 * Creates the crawler on the first call and returns that same object on every later call.
	 */
	public static BaseCrawler getInstance(){
		if(instance == null) {
	    	  instance = new CentralMangaCrawler();
	    }
		return instance;
	}
	//------------------- END --------------------------------------------------------	
	
	
	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception {
		
		String html = this.getHtmlContent(link);
		
		int numPage = 1;
		Document document = Jsoup.parse(html);
		try {
			//Using CSS Selector
			Elements elmPagings = document.select("center > ul.pagination > li");
			if(elmPagings == null){
				//there is no paging     
				numPage = 1;
			}
			else {
				// Every li in the pagination bar counts, so five items give a total of 5 pages.
				numPage = elmPagings.size();
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();		
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_CENTRAL_MANGA));
		}
		
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_CENTRAL_MANGA);
		mangaPaging.setTag(link);
		mangaPaging.setTotalPage(numPage);
		mangaPaging.setCurrentPage(1);
		// Page 1 is fetched eagerly as link plus "/1", which is a second request after the one
		// above, so callers receive its list without another call.
		mangaPaging.putListManga(1, this.getListMangaByCatalog(link, 1));
		
		return mangaPaging;
	}

	@Override
	public ListManga getListMangaByCatalog(String link, int page) throws Exception {
		//a negative page requests the link as it is
		String seqLink = link;
		// Page 2 turns link into link + "/2". getListMangaBySearch passes -1 so that its query URL
		// gets no segment appended.
		if(page >= 0){
			seqLink += "/" + page;
		}
		String html = this.getHtmlContent(seqLink);
		
		ListManga lstManga = new ListManga();
		
		Document document = Jsoup.parse(html);
		try {
			//Using CSS Selector
			Element elmTable = document.select("div.row > div.col-xs-9 > table").first();
			// A page without the listing table yields an empty list rather than an error.
			if(elmTable != null){
				Elements elmMgs = elmTable.select("> tbody > tr");
				
				for(Element elm: elmMgs){
					
					// Each row is expected to hold a link cell. A row without one makes elmMgLink
					// null, and the whole listing then fails as a CrawlerException.
					Element elmMgLink = elm.select("> td > a").first();
					String strTitle = elmMgLink.text();
					   
					String strUrl = elmMgLink.attr("href");     
					if(!strUrl.startsWith("http")){
						strUrl = BASE_URL + strUrl;
					}
					
					String chapInfo = "";//no chapter info here
					
					Manga mg = new Manga(strTitle, strUrl, Manga.STATUS_UNKNOWN);
					mg.setSiteId(SiteManager.SITE_CENTRAL_MANGA);
					mg.setChapterInfo(chapInfo);
					
					lstManga.add(mg);
				}
			}
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
			
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(SiteManager.SITE_CENTRAL_MANGA));
		}
		
		return lstManga;
	}

	@Override
	public List<String> getListChapterPage(String chapLink) throws Exception {
		try
		{
			// The fetch sits inside the try, so network failures here also surface as the
			// chapter-parse CrawlerException, with no stack trace printed.
			String html = this.getHtmlContent(chapLink);
			
			
			Document doc = Jsoup.parse(html);
			
			List<String> lstPageLink = new ArrayList<String>();
			
			Elements elmScripts = doc.select("script");
			
			Element elmScriptPage = null;
			for(Element elmScript: elmScripts){
				String textScript = elmScript.html();
				if(textScript.contains("var pages")){
					elmScriptPage = elmScript;
					break;
				}
			}
			
			// If no script declares "var pages", the list is returned empty.
			if(elmScriptPage != null){
				//page links are listed in the script's "var pages" array
				String txt = elmScriptPage.html();
				// Takes the text between the first '[' after "var pages" and the next ']', splits
				// it on commas, removes quotes and turns "\/" into "/". For example,
				// ["a\/1.jpg","a\/2.jpg"] yields a/1.jpg and a/2.jpg.
				int pos = txt.indexOf("var pages");
				int pos1 = txt.indexOf("[", pos);
				int pos2 = txt.indexOf("]", pos1);
				String strJson = txt.substring(pos1 + 1, pos2);
				String []arrPage = strJson.split(",");
				for(String strPage: arrPage){
					strPage = strPage.replace("\"", "");
					lstPageLink.add(strPage.replace("\\/", "/").trim());
				}
			}
			
			return lstPageLink;
		}
		catch (Exception e) {
			throw new CrawlerException(SysMessage.getErrMsgParseChapter(SiteManager.SITE_CENTRAL_MANGA));
		}
	}

	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle) throws Exception { 
		String html = this.getHtmlContent(mangaLink);
		
		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(SiteManager.SITE_CENTRAL_MANGA);
		
		Document doc = Jsoup.parse(html);
		
		try {
			mg.setTitle(mangaTitle);
			// Fields come from fixed positions among these rows: cover and description from row 1,
			// author from row 6, genre from row 10 and chapters from the last row. The first three
			// reads are guarded by size checks, so short pages leave those fields unset.
			Elements elmRows = doc.select("div.container > div.row > div.col-xs-9 > div.row");
			
			if(elmRows.size() > 2){
				Element elmCover = elmRows.get(1).select("img.img-thumbnail").first();
				if(elmCover != null){
					mg.setUrlImgCover(elmCover.attr("src"));
				}
				
				Element elmDesc = elmRows.get(1).select("div > p").first();
				if(elmDesc != null){
					mg.setDescription(elmDesc.text());
				}
			}
			
			if(elmRows.size() > 7){
				String strAuthor = elmRows.get(6).text();
				mg.setAuthor(strAuthor);
			}
			
			if(elmRows.size() > 11){
				String strGenre = elmRows.get(10).text(); 
				mg.setGenre(strGenre);
			}
			
			mg.setCompletedStatus(Manga.STATUS_UNKNOWN);
			
			boolean licensed = false;
			if(licensed){
				mg.setLicensed(true);
			}
			else
			{
				ListChapter lstChap = new ListChapter();
				
				// With no rows at all, last() is null and the method fails with the detail-parse
				// CrawlerException.
				Element elmRowChap = elmRows.last();
				
				Elements elmChapters = elmRowChap.select("center > a");
				for(Element elmChapter : elmChapters){
					
					String chapLink = elmChapter.attr("href");	
					if(!chapLink.startsWith("http")){		
						chapLink = BASE_URL + chapLink;		
					}
					
					String chapName = elmChapter.text();	
					
					Chapter chap = new Chapter();
					chap.setChapterName(chapName);
					chap.setLink(chapLink);
					chap.setSiteId(SiteManager.SITE_CENTRAL_MANGA);
					
					lstChap.add(chap);
				}
				
				//index chapters in page order before sorting
				int count = 0;
				for(Chapter chap : lstChap){
					chap.setChapterIndex(count);
					count++;
				}
				
				// Sorting uses Chapter's own ordering, while the indexes set above keep each
				// chapter's position as it was listed on the page.
				Collections.sort(lstChap);
				
				mg.setListChapter(lstChap);
			}
		} catch (Exception ex) {
			
			ex.printStackTrace();
			throw new CrawlerException(SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_CENTRAL_MANGA));
		}
		
		return mg;
	}

	@Override
	public String getImageUrl(String imgLink) throws Exception{
		// No lookup is done for this site, and the link is returned unchanged.
		return imgLink;
	}

	@Override
	public MangaPaging getMangaSearchPaging(String searchInput)
			throws Exception {
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_CENTRAL_MANGA);
		mangaPaging.setTag(searchInput);
		// Search results are treated as a single page, and that page is fetched immediately.
		mangaPaging.setTotalPage(1);
		mangaPaging.setCurrentPage(1);
		mangaPaging.putListManga(1, this.getListMangaBySearch(searchInput, 1));
		
		return mangaPaging;
	}

	@Override
	public ListManga getListMangaBySearch(String searchInput, int page)
			throws Exception {
		
		// The page argument is ignored. For example, "one piece" becomes SEARCH_URL +
		// "one%20piece", which is fetched as it is because page -1 is passed.
		String url = SEARCH_URL + encodeSearch(searchInput);
		
		return this.getListMangaByCatalog(url, -1);
	}

	@Override
	public ListCatalog getListCatalog() throws Exception {
		ListCatalog lstCat = new ListCatalog();
		
		String html = this.getHtmlContent(ADVANCE_SEARCH_URL);
		
		Document document = Jsoup.parse(html);
		
		try{
			// Each genre heading link becomes a Catalog made of its text and absolute URL, in page
			// order.
			Elements elmGenres = document.select("center > div.well > h3 > a");
			
			for(Element elmGenre: elmGenres){
				String title = elmGenre.text();
				String urlGenre = elmGenre.attr("href");
				if(!urlGenre.startsWith("http")){
					urlGenre = BASE_URL + urlGenre;
				}
				
				lstCat.add(new Catalog(title, urlGenre));
			}	
			
			return lstCat;
		}catch(Exception e){
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_CENTRAL_MANGA));
		}
		
	}

	@Override
    public ListManga getListMostPopular() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_CENTRAL_MANGA);
		
		String html = this.getHtmlContent(BASE_URL);
		
		try
		{
			Document doc = Jsoup.parse(html);
			// Items in the home page's side panel that have no direct link child are skipped.
			Elements elmPops = doc.select("div.col-xs-3 > div.panel-info > div.panel-body > ul > li");
			for(Element element : elmPops){
				Element elmTitle = element.select("> a").first();
				if(elmTitle != null){
					String linkUrl = elmTitle.attr("href");
					if(!linkUrl.startsWith("http")){				
						linkUrl = BASE_URL + linkUrl;
					}
					
					String title = elmTitle.text();
					
					// The match is on the whole title, ignoring case, so "BLEACH" is dropped but
					// "Naruto Gaiden" is kept.
					if(title.toLowerCase().equals("naruto")
							|| title.toLowerCase().equals("bleach"))
					{
						//not allow naruto & bleach
						continue;
					}
					
					String chapterInfo = "";
					
					Manga mg = new Manga(title, linkUrl, Manga.STATUS_UNKNOWN);
					mg.setSiteId(SiteManager.SITE_CENTRAL_MANGA);
					mg.setChapterInfo(chapterInfo);
					   
					lstManga.add(mg);
					
					   
				}
			}			
			
			return lstManga;
		}
		catch (Exception e) {
			throw new CrawlerException(SysMessage.getErrMsgParsePopular(SiteManager.SITE_CENTRAL_MANGA));
		}
	}

	@Override
	public ListManga getListToday() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_CENTRAL_MANGA);
		
		String html = this.getHtmlContent(BASE_URL);
		
		try
		{
			Document doc = Jsoup.parse(html);
			// Only the first chapter list is used. If the page has none, first() is null and the
			// method fails with the last-update CrawlerException.
			Elements elmUpdates = doc.select("div.center > ul.chapterlist").first().select("li");
			for(Element elmUpdate : elmUpdates){
				//Get manga
				Element elmH4 = elmUpdate.select("> h4").first();
				// Only items with a direct h4 that holds a link produce an entry, and their
				// chapter info and update time are left empty.
				if(elmH4 != null){
					//get text
					Element elmTitle = elmUpdate.select("> h4 > a").first();
					if(elmTitle != null){
						String linkUrl = elmTitle.attr("href");
						if(!linkUrl.startsWith("http")){				
							linkUrl = BASE_URL + linkUrl;
						}
						
						String title = elmTitle.text();
						String strChapter = "";				
						
						Manga mg = new Manga(title, linkUrl, Manga.STATUS_UNKNOWN);
						mg.setSiteId(SiteManager.SITE_CENTRAL_MANGA);
						mg.setChapterInfo(strChapter);
						mg.setLastUpdateTime("");
						   
						lstManga.add(mg);
					}	
				}
			}
			
			return lstManga;
		} catch (Exception e) {
			throw new CrawlerException(SysMessage.getErrMsgParseLastUpdate(SiteManager.SITE_CENTRAL_MANGA));
		}
	}
}
