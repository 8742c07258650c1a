/*
 * Scrapes a manga directory site with jsoup into the app's entity objects: directory pages, search
 * results, genres, popular and latest lists, manga details with chapters, and chapter page and
 * image URLs. Each method fetches HTML through the inherited getHtmlContent, picks elements by CSS
 * selector and makes relative hrefs absolute by prefixing BASE_URL. The paging methods fill only
 * page 1, and do it by calling getListMangaByCatalog or getListMangaBySearch. Parse failures
 * inside the try blocks are rethrown as CrawlerException with this site's SysMessage text.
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

public class MangaHereCrawler extends BaseCrawler {
	protected static BaseCrawler instance;
	/**
	 * Creates the single instance on the first call and returns that same object afterwards.
	 */
	public static BaseCrawler getInstance(){
		if(instance == null){
			instance = new MangaHereCrawler();
		}
		return instance;
	}
	
	private MangaHereCrawler(){
		// Every list, paging object and entity built here is tagged with this id, and SysMessage
		// uses it to pick the site's error text.
		siteId = SiteManager.SITE_MANGA_HERE;
	};
	
	public final String BASE_URL = "http://www.mangahere.com";
	public final String GENRE_URL = "http://www.mangahere.com/directory/";
	public final String SEARCH_URL = "http://www.mangahere.com/search.php?name=";
	private int siteId;
	
	
	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception {
		// Fetched outside the try, so a download failure propagates as whatever getHtmlContent
		// throws, not as the paging CrawlerException.
		String htmlContent = getHtmlContent(link);
		int numPage = 1;
		try {			
			Document doc = Jsoup.parse(htmlContent);
			// The total page count is the text of the second-to-last link in the footer's
			// next-page block; for example, links reading 1, 2, 57 and a final arrow give 57.
			// Fewer than two links, or text that is not a number, throws and becomes the paging
			// CrawlerException.
			Elements elmLink = doc.select("div.directory_footer > div.next-page").select("> a");
	        Element elmPrevLast = elmLink.get(elmLink.size() - 2);
	        String strNumber = elmPrevLast.text();
	        numPage = Integer.parseInt(strNumber);	
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(siteId));
		}
		
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(siteId);		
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
		// A negative page means the link is used as is
		link = (page >= 0) ? link + page + ".htm" : link;
		// For example, with page 3 and a link ending in a slash, the request goes to that link
		// followed by "3.htm".
		String html = getHtmlContent(link);
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(siteId);
		try{				
			Document doc = Jsoup.parse(html);
			// Only the first directory list is read. If it is absent, first() returns null and the
			// whole page fails as a list CrawlerException, as it does when any entry lacks a title
			// link or a paragraph.
			Elements elmMgs = doc.select("div.directory_list > ul").first().select(" > li");
	        for (Element elm : elmMgs) {  	
	        	Element elmMgName = elm.select("div.title > a").first();
	            String href = elmMgName.attr("href");
	            String mgTitle = elmMgName.text();
	            String chapInfo = elm.select("p").first().text();               
	            if (!href.startsWith("http")) {
	                href = BASE_URL + href;
	            }	            
	            int status = Manga.STATUS_UNKNOWN;
	            Manga mg = new Manga(mgTitle, href, status);
	            mg.setSiteId(siteId);
	            // The entry's first paragraph is shown as a rating. Completion status stays
	            // unknown until getMangaDetail.
	            mg.setChapterInfo("Rate: "+ chapInfo);
	            lstManga.add(mg);
	        }
	        
			
		}catch(Exception ex){
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(siteId));
		}		
		return lstManga;
	}

	@Override
	public List<String> getListChapterPage(String chapLink)
			throws Exception {
		String html = getHtmlContent(chapLink);			
		try{
			Document doc = Jsoup.parse(html);
			List<String> lstPageLink = new ArrayList<String>();					
			// Each option of the first select.wid60 gives one page URL, taken from its value
			// attribute and not prefixed with BASE_URL. If there is no such select, the chapter
			// CrawlerException is thrown; a select with no options yields an empty list.
			Elements elmPageLinks = doc.select("select.wid60").first().select("option");
			for(Element element : elmPageLinks){
				String link = element.attr("value");
				lstPageLink.add(link);
			}	
			return lstPageLink;		
		} catch(Exception ex){
			throw new CrawlerException(SysMessage.getErrMsgParseChapter(siteId));
		}
	}
 
	@Override
	public Manga getMangaDetail(String mangaLink,String mangaTitle) throws Exception {
		String html = getHtmlContent(mangaLink);
		
		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(siteId);
		Document doc = Jsoup.parse(html);	
		try{
	        Element elmDetail = doc.select("section#main div.manga_detail").first();
	        Element elmMngInfo = elmDetail.select("div.manga_detail_top").first();
			Element elmCover = elmMngInfo.select("> img").first();
			String imgUrlCover = "";
			if(elmCover!=null){
				imgUrlCover = elmCover.attr("src");				
			}
			mg.setUrlImgCover(imgUrlCover);
			
			// Genre and author come from fixed positions 3 and 4, and only when at least six items
			// exist. The description is always the last item, so an empty list throws on get(-1)
			// and the whole detail parse fails.
			Elements elmLis = elmMngInfo.select("ul.detail_topText > li");
			String author = "";
			String genre = "";
			if(elmLis.size()>=6){
				genre = elmLis.get(3).text();
				author = elmLis.get(4).text();
			}
			String desc = elmLis.get(elmLis.size()-1).text();    			
		
			mg.setTitle(mangaTitle);
			mg.setAuthor(author);			
			mg.setGenre(genre);
			mg.setDescription(desc);
			mg.setCompletedStatus(Manga.STATUS_UNKNOWN);
			
			// Notice text that contains "licensed" in any letter case marks the manga licensed and
			// skips chapter parsing, so its chapter list is never set.
			Element elmLicensed = elmDetail.select("div.detail_list > div.mt10").first();
			boolean isLicensed = false;
			if(elmLicensed!=null){
				String tmpTxt =elmLicensed.text();
				if(tmpTxt.toLowerCase().contains("licensed")){
					mg.setLicensed(true);
					isLicensed = true;
				}
			}
			
			if(!isLicensed){
				Element elmChapters = elmDetail.select("div.detail_list > ul").first();
				Elements elmChapLis = elmChapters.select("li");	
				
				ListChapter lstChap  = new ListChapter();
		        for(Element elmLi: elmChapLis){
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
		        
		        
		        // Reset chapter index, descending index
		        int chapCount = lstChap.size();
				// Indexes count down in page order: with 3 chapters the first gets 2, the second 1
				// and the last 0.
				for(Chapter chap : lstChap){
					chap.setChapterIndex(chapCount - 1);
					chapCount--;
				}
				
				mg.setListChapter(lstChap);
			}
			
			
			
		}catch(Exception ex){
			ex.printStackTrace();
			throw new CrawlerException(SysMessage.getErrMsgParseMangaDetail(siteId));
		}
		
		return mg;		
	}
	
	@Override
	public String getImageUrl(String pageLink) throws Exception {
		String html = getHtmlContent(pageLink);	
		// The src is returned exactly as written, without BASE_URL. A page with no viewer image
		// throws the page CrawlerException, while download errors pass through unwrapped.
		Element elmImg = Jsoup.parse(html).select("section#viewer > a > img").first();
		if(elmImg == null){
			throw new CrawlerException(SysMessage.getErrMsgParsePage(siteId));
		}		
		String img = elmImg.attr("src");
		return img;
	}
	
	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception {
		// Search results are treated as one page: the total is fixed at 1 and the tag holds the
		// raw, unencoded query.
		int numPage = 1;
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(siteId);
		mangaPaging.setTag(input);
		mangaPaging.setTotalPage(numPage);
		int page = 1;
		mangaPaging.setCurrentPage(page);
		
		// Them danh sach manga cho trang hien tai
		ListManga lstManga = getListMangaBySearch(input, 1);
		mangaPaging.putListManga(page, lstManga);
		
		return mangaPaging;
	}
	

	/**
	 * The page argument is ignored, and the query is URL-encoded into the URL. Result blocks
	 * without a manga link are skipped.
	 */
	@Override
	public ListManga getListMangaBySearch(String input, int page)
			throws Exception {
		String url = SEARCH_URL + encodeSearch(input);
		String html = getHtmlContent(url);
		ListManga lstManga = new ListManga();
		try {
			Document doc = Jsoup.parse(html);
			
			Elements elmMgs = doc.select("div.mr176 > div.result_search > dl");
			if(elmMgs!=null){
				
				for(Element element : elmMgs){
					Element elmMgName = element.select("a.manga_info").first();
					if(elmMgName != null){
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
			        
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(siteId));
		}	
		
		return lstManga;
	}
	
	
	@Override
	public ListCatalog getListCatalog() throws Exception {
		ListCatalog lstCat = new ListCatalog();
		String html = getHtmlContent(GENRE_URL);		
		try {
			Document doc = Jsoup.parse(html);			
			// Each category item must hold a direct link. Its text becomes the genre title, and
			// its href, made absolute, becomes the catalog link that getMangaCatalogPaging and
			// getListMangaByCatalog later page through.
			Elements elmGenres = doc.select("div.box_radius > div.browse_manga > ul.by_categories > li");
			for(int i=0; i<elmGenres.size(); i++) {
				Element elmLink = elmGenres.get(i).select("> a").first();				
				String genreTitle = elmLink.text();
				String genreLink = elmLink.attr("href");
				if(!genreLink.startsWith("http")) {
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
		// Passing page -1 makes getListMangaByCatalog request this sorted URL unchanged, then
		// parse it like any directory page.
		String popUrl = BASE_URL + "/directory/?views.za";
		return getListMangaByCatalog(popUrl, -1);
	}


	@Override
	public ListManga getListToday() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(siteId);
		// Both the download and the parse sit outside any try, so their errors propagate
		// unwrapped.
		String html = getHtmlContent(BASE_URL);
		Document doc = Jsoup.parse(html);
		Elements elmDivUpdates = doc.select("table.updates");
		int count = 0;
		for(Element elmDivUpdate : elmDivUpdates) {
			boolean parseSuccess = true;
			count++;
			// The first table keeps its time in another column than the rest
			String timeElement;
			if (count <= 1) {
				timeElement = ".c2";
			} else {
				timeElement = ".c4";
			}
			if(elmDivUpdate != null) {
				Elements elmUpdates = elmDivUpdate.select("tr");
				if(elmUpdates == null) {
					parseSuccess = false;
				} else {
					for(Element elmUpdate : elmUpdates) {
						Element elmTitle = elmUpdate.select(".chapter").first();
						Element elmChapter = elmUpdate.select(".chaptersrec").first();
						// Rows without both a .chapter element and a .chaptersrec element are
						// skipped without counting as a failure.
						if(elmTitle != null && elmChapter != null) {
							String linkUrl = elmTitle.attr("href");
							if (!linkUrl.startsWith("http")) {
								linkUrl = BASE_URL + linkUrl;
							}
							String title = elmTitle.text();
							String strChapter = elmChapter.text();
							int status = Manga.STATUS_UNKNOWN;
							Manga mg = new Manga(title, linkUrl, status);
							mg.setSiteId(siteId);
							mg.setChapterInfo(strChapter);
	
							Element time = elmUpdate.select(timeElement).first();
							if(time != null) {
								mg.setLastUpdateTime(time.text());
							}
							lstManga.add(mg);
						}
					}
				}
			} else {
				parseSuccess = false;
			}
			
			// The check runs once for each table and throws only while nothing has been collected
			// yet. A failed table that comes after successful ones therefore still returns the
			// partial list.
			if(!parseSuccess && lstManga.size()==0){
				throw new CrawlerException(SysMessage.getErrMsgParseLastUpdate(siteId));
			}
		}
		
		return lstManga;
	}
	
	
	

}
