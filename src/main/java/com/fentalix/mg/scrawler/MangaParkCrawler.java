/*
 * Scrapes a second manga site with jsoup into the shared entity types: catalog pages, genre
 * filters, search results, popular and latest lists, manga details with chapters, and chapter page
 * and image URLs. Each method downloads HTML through the inherited getHtmlContent, selects
 * elements by CSS path, makes relative links absolute with BASE_URL and wraps parse failures as
 * CrawlerException with this site's SysMessage text. getListMangaByCatalog appends "&page=N" to
 * any link it gets, and the genre and search URLs built here already carry a query string for it
 * to extend.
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

/**
 * Crawler for a second site, reached only through getInstance. The site id SITE_MANGA_PARK is
 * named at each use instead of being held in a field.
 */
public class MangaParkCrawler extends BaseCrawler {
	protected static BaseCrawler instance;
	/**
	 * Creates the single instance on the first call and returns that same object afterwards.
	 */
	public static BaseCrawler getInstance(){
		if(instance == null){
			instance = new MangaParkCrawler();
		}
		return instance;
	}
	
	private MangaParkCrawler(){};
	
	public final String BASE_URL = "http://www.mangapark.com";
	/**
	 * Both constants hold the same page. ADVANCE_SEARCH_URL is fetched for the genre form and
	 * serves as the base of genre links, while SEARCH_URL is the base of name searches.
	 */
	public final String ADVANCE_SEARCH_URL = "http://www.mangapark.com/search";
	public final String SEARCH_URL = "http://www.mangapark.com/search";


	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception {
		String html = getHtmlContent(link);
		Document document = Jsoup.parse(html);
		int numPage;
		try{
			// Total pages come from the last option of the paging drop-down: the text after its
			// last slash is trimmed and parsed, so "3 / 40" gives 40. With no slash, lastIndexOf
			// returns -1 and the whole text is parsed. A missing paging bar or text that is not a
			// number becomes the paging CrawlerException.
			Elements elmOptions = document.select("div#paging-bar > ul.paging").first().select("> li > select > option");
			Element elmOptionLast = elmOptions.last();
			String textPage = elmOptionLast.text();
			int pos = textPage.lastIndexOf("/");
			String strTotal = textPage.substring(pos + 1).trim();
			numPage = Integer.parseInt(strTotal);
		}catch(Exception ex){
			ex.printStackTrace();
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGA_PARK));
		}
		
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MANGA_PARK);
		// Tag dung de request more khong phai Manga
		mangaPaging.setTag(link);
		mangaPaging.setTotalPage(numPage);
		int page = 1;
		mangaPaging.setCurrentPage(page);
		
		// Them danh sach manga cho trang hien tai
		ListManga lstManga = getListMangaByCatalog(link, 1);
		mangaPaging.putListManga(page, lstManga);
		
		return mangaPaging;
	}

	@Override
	public ListManga getListMangaByCatalog(String link, int page)
			throws Exception {
		// For example, a genre link ending in "&hide-summary" with page 2 is requested as that
		// link plus "&page=2".
		String url = link + "&page=" + page;
		String html = getHtmlContent(url);
		
		ListManga lstManga = new ListManga();
		Document doc = Jsoup.parse(html);
		try{			
			// Lay ra danh sach
			Elements elmMgItems = doc.select("div.content > div.manga-list > div.item");
			for(Element elm : elmMgItems){
				// The second table cell holds the title link and the optional rating. An item with
				// fewer than two cells, or with no h2 link, throws and the whole page fails.
				Element elmInfo = elm.select("table > tbody > tr > td").get(1);
				Element elmMgLink = elmInfo.select("> h2 > a").first();
				String chapInfo = "";
	            String href = elmMgLink.attr("href");
	            if (!href.startsWith("http")) {
	                href = BASE_URL + href;
	            }
	            Element elmRate = elmInfo.select("> div.rate > i").first();
	            if(elmRate != null){
	            	chapInfo = "Rate " + elmRate.text();
	            }
	            String title = elmMgLink.text();
	            int status = Manga.STATUS_UNKNOWN;
	            Manga mg = new Manga(title, href, status);
	            mg.setSiteId(SiteManager.SITE_MANGA_PARK);
	            mg.setChapterInfo(chapInfo);				
				lstManga.add(mg);
			}			
			
		}catch(Exception e){
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(SiteManager.SITE_MANGA_PARK));
		}
		
		return lstManga;
	}
	
	
	@Override
	public List<String> getListChapterPage(String chapLink)
			throws Exception {
		// Page URLs replace the chapter link's last path segment with 1..N; for example, "a/b/c"
		// with 3 pages gives "a/b/1", "a/b/2", "a/b/3". A link with no slash makes substring throw
		// here, before the try, so that error is not wrapped.
		int pos = chapLink.lastIndexOf("/");
		String pageLinkBase = chapLink.substring(0, pos);
		
		try{
			String html = getHtmlContent(chapLink);
			Document doc = Jsoup.parse(html);
			List<String> lstPageLink = new ArrayList<String>();			
	       	int totalPage = 0;
	       	// The page count is read from the "_page_total" script variable
	       	Elements elmScripts = doc.select("script");
	        for(Element elmScript: elmScripts){
	        	String strScript = elmScript.html();
	        	if(strScript.contains("_page_total")){
	        		// The count is the trimmed text between the first "=" and the first ";" after
	        		// the name, so "_page_total = 24;" gives 24. If several scripts contain the
	        		// name, the last one wins.
	        		int posTotal = strScript.indexOf("_page_total");
	        		int pos1 = strScript.indexOf("=", posTotal);
	        		int pos2 = strScript.indexOf(";", posTotal);
	        		String strTotal = strScript.substring(pos1 + 1, pos2).trim();
	        		totalPage = Integer.parseInt(strTotal);
	        	}		            	
	        	
	        }
	       
	        for(int i=1; i<=totalPage; i++){
	       		String link = pageLinkBase + "/" + i;
	       		lstPageLink.add(link);
	        }
	        
	        // If no script gives a positive count, the list is empty, and this bare exception
	        // turns that case into the same chapter CrawlerException used for parse errors.
	        if (lstPageLink.size()==0){
	            throw new Exception("");
	        }
			
			return lstPageLink;
		}catch(Exception e){
			throw new CrawlerException(SysMessage.getErrMsgParseChapter(SiteManager.SITE_MANGA_PARK));
		}
		
	}
	
	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle)
			throws Exception {
		String html = getHtmlContent(mangaLink);
		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(SiteManager.SITE_MANGA_PARK);		
		Document doc = Jsoup.parse(html);
		try{
			mg.setTitle(mangaTitle);
			Element elmInfo = doc.select("table.outer > tbody > tr").first();
			Element elmCover = elmInfo.select("> td > div.cover > img").first();			
			if (elmCover != null) {
				mg.setUrlImgCover(elmCover.attr("src"));
			}
			
			// Tieu de, the loai, tac gia, mo ta
			Elements elmTds = elmInfo.select("> td > table.attr > tbody > tr");
			
			// Attributes are read by fixed row position, and only when at least ten rows exist:
			// row 4 is the author, row 6 the genres and row 9 the status. With fewer rows all
			// three are left unset.
			if(elmTds.size() >= 10){
				Element elmGenres = elmTds.get(6).select("> td").first();
				if(elmGenres != null){
					mg.setGenre(elmGenres.text());
				}
				
				Element elmAuthor = elmTds.get(4).select("> td").first();
				if (elmAuthor != null) {
					mg.setAuthor(elmAuthor.text());
				}
				
				Element elmStatus = elmTds.get(9).select("> td").first();
				String strStatus = "";
				if(elmStatus != null){
					strStatus = elmStatus.text().toLowerCase();
				}					
				// Status text containing "ongoing" means incomplete. Any other text, including an
				// empty or missing cell, is recorded as completed.
				if(strStatus.indexOf("ongoing")>=0 ){  //Ongoing, Completed
					mg.setCompletedStatus(Manga.STATUS_INCOMPLETED);
				}
				else {
					mg.setCompletedStatus(Manga.STATUS_COMPLETED);
				}
				
			}
			
			Element elmDesc = doc.select("div.content > p").first();
			if(elmDesc != null){
				mg.setDescription(elmDesc.text());
			}
			

			boolean licensed = false;
			
			if(!licensed) {
				ListChapter lstChap  = new ListChapter();		
				// A missing chapter stream makes first() return null and fails the whole detail
				// parse. Chapters from all volumes are collected into one flat list in page order.
				Element elmStream = doc.select("div#list > div.stream").first();
				Elements elmVolumns = elmStream.select("> div.volume");//volume
				for(Element elmVolumn : elmVolumns){
					Elements elmChapters = elmVolumn.select("> ul > li");
			        for(Element elmChapter: elmChapters){
			        	Element elmChapLink = elmChapter.select("span > a").first();
			            String chapLink = elmChapLink.select("a").first().attr("href");
			            if(!chapLink.startsWith("http")){
			            	chapLink = BASE_URL + chapLink;
			            }
			            String chapName = elmChapter.select("span").first().text();
			            
			            Chapter chap = new Chapter();
			            chap.setChapterName(chapName);
				        chap.setLink(chapLink);
				        chap.setSiteId(SiteManager.SITE_MANGA_PARK);
				        lstChap.add(chap);    	
			        }
				}
				// Indexes count down in list order: with 4 chapters the first gets 3 and the last
				// gets 0.
				int size = lstChap.size();
				int count = 1;
		        for(Chapter chap: lstChap){
		        	chap.setChapterIndex(size - count);
		        	count++;
		        }		        
			    
				mg.setListChapter(lstChap);
			}
			else {
		        mg.setLicensed(true);
		    }
		    		
			
		}catch(Exception ex){
			ex.printStackTrace();
			throw new CrawlerException(SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_MANGA_PARK));
		}
		
		return mg;		
	}
	
	@Override
	public String getImageUrl(String pageLink) throws Exception {
		String html = getHtmlContent(pageLink);	
		// The src is returned unchanged, without BASE_URL. A page without the linked image throws
		// the page CrawlerException.
		Element elmImg = Jsoup.parse(html).select("a.img-link > img.img").first();
		if(elmImg == null){
			throw new CrawlerException(SysMessage.getErrMsgParsePage(SiteManager.SITE_MANGA_PARK));
		}		
		String img = elmImg.attr("src");
		return img;
	}
	
	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception {		
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MANGA_PARK);
		mangaPaging.setTag(input);
		mangaPaging.setTotalPage(1);
		int page = 1;
		mangaPaging.setCurrentPage(page);
		
		// Them danh sach manga cho trang hien tai
		ListManga lstManga = getListMangaBySearch(input, 1);
		mangaPaging.putListManga(page, lstManga);
		
		return mangaPaging;
	
	}
	
	/**
	 * The page argument is ignored, since the catalog parser always requests page 1 of this URL.
	 * The query is URL-encoded into the URL.
	 */
	@Override
	public ListManga getListMangaBySearch(String input, int page)
			throws Exception {
		String url = SEARCH_URL + "?name=" + encodeSearch(input) + "&hide-summary";
		// getListMangaByCatalog then requests SEARCH_URL + "?name=" + the encoded query +
		// "&hide-summary&page=1" and parses the results with the catalog item layout.
		return getListMangaByCatalog(url, 1);
	}
	
	@Override
	public ListCatalog getListCatalog() throws Exception {
		ListCatalog lstCat = new ListCatalog();
		String html = getHtmlContent(ADVANCE_SEARCH_URL);
		Document document = Jsoup.parse(html);	
		try{
			// Genres come from the second row of the filter table in the form named form_filter.
			// Each li's span gives the title from its text and the filter value from its rel
			// attribute; a missing form or a single row throws.
			Elements elmGenres = document.select("form[name=form_filter] > table > tbody#filter-option-cnt").first().select("> tr").get(1).select("td > ul.genres > li");
			for(Element element : elmGenres){
				Element elmSpan = element.select("> span").first();
				String strGenre = elmSpan.attr("rel");
				String title = elmSpan.text();
				String urlGenre = ADVANCE_SEARCH_URL +  "?genres=" + strGenre + "&hide-summary";				
				lstCat.add(new Catalog(title, urlGenre));
			}
			
			// Sorting ignores letter case, so "action", "Comedy" and "drama" come out in that
			// order.
			Collections.sort(lstCat, new Comparator<Catalog>() {
	            @Override
	            public int compare(Catalog lhs, Catalog rhs) {
	                String genre1 = lhs.getTitle();
	                String genre2 = rhs.getTitle();
	                return genre1.compareToIgnoreCase(genre2);
	            }
	        });
		}catch(Exception ex){
			ex.printStackTrace();
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGA_PARK));
		}
		


		return lstCat;
	}

	@Override
	public ListManga getListMostPopular() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MANGA_PARK);
		String html = getHtmlContent(BASE_URL);
		
		try{	
			Document doc = Jsoup.parse(html);
			// A top-list entry is kept only if it has an h3 title link; the chapter link next to
			// it is optional and becomes empty text when absent.
			Elements elmPops = doc.select("div.top > ul > li");
			for(Element elmPop: elmPops){
				Element elmTitle = elmPop.select("div > h3 > a").first();
				Element elmChapter = elmPop.select("div > a").first();
				
				if(elmTitle != null){
					String linkUrl = elmTitle.attr("href");
					if(!linkUrl.startsWith("http")){
						linkUrl = BASE_URL + linkUrl;
					}
					String title = elmTitle.text();
					String strChapter = "";
					if(elmChapter != null){
						strChapter = elmChapter.text();
					}
					int status = Manga.STATUS_UNKNOWN;
					Manga mg = new Manga(title, linkUrl, status);
					mg.setSiteId(SiteManager.SITE_MANGA_PARK);
					mg.setChapterInfo(strChapter);
					lstManga.add(mg);
				}
			}			
		}catch(Exception ex){
			ex.printStackTrace();
			throw new CrawlerException(SysMessage.getErrMsgParsePopular(SiteManager.SITE_MANGA_PARK));
		}
		
		return lstManga;
	}

	@Override
	public ListManga getListToday() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MANGA_PARK);
		String html = getHtmlContent(BASE_URL);
		try{	
			Document doc = Jsoup.parse(html);	
			// Updates are the items directly under the first article body. If that body is
			// missing, the last-update CrawlerException is thrown; items without a title link are
			// skipped.
			Element elmListUpdate = doc.select("div.content > article > div.bd").first();
			Elements elmUpdates = elmListUpdate.select("> div.item");
			for(Element element: elmUpdates){
				Element elmTitle = element.select("> ul > h3 > a").first();			
				if(elmTitle != null){
					String linkUrl = elmTitle.attr("href");
					if(!linkUrl.startsWith("http")){
						linkUrl = BASE_URL + linkUrl;
					}
					String title = elmTitle.text();
					String strChapter = "";		
					int status = Manga.STATUS_UNKNOWN;
					Manga mg = new Manga(title, linkUrl, status);
					mg.setSiteId(SiteManager.SITE_MANGA_PARK);
					mg.setChapterInfo(strChapter);
					// This layout yields no chapter text or update time, so both are set to empty
					// strings.
					mg.setLastUpdateTime("");				
					lstManga.add(mg);
				}
			}			
		}catch(Exception ex){
			ex.printStackTrace();
			throw new CrawlerException(SysMessage.getErrMsgParseLastUpdate(SiteManager.SITE_MANGA_PARK));
		}	
		return lstManga;
	}


	
	
	
	
	
}
