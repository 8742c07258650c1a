/*
 * Scrapes a manga website's HTML pages with Jsoup and turns them into the crawler's entity
 * objects: manga lists, paging info, manga details with chapters, chapter page links, image URLs,
 * genre catalogs, and home-page popular and latest-update lists. Each public method fetches one
 * URL through getHtmlContent, parses it, and reads elements by id or CSS selector. Parsing
 * failures are caught, printed, and rethrown as CrawlerException with a site-specific SysMessage.
 * The two paging methods read the total page count, then call the matching list method for page 1
 * and store the result under that page number.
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
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Returned through getInstance as the site-specific BaseCrawler; the private constructor leaves
 * the static getter as the only way to obtain it.
 */
public class MangaEdenCrawler extends BaseCrawler{
	//Singleton
	protected static BaseCrawler instance=null;
	
	/**
	 * Maps the id attribute of each genre link in the directory's genre box to a display name;
	 * getListCatalog falls back to "Unknown" for ids that are not listed here.
	 */
	private static HashMap<String, String> mapIdGenres=new HashMap<String, String>();
	
	private MangaEdenCrawler(){
	}
	
	static {
		// Fills the genre table once, when the class is loaded, so every getListCatalog call sees
		// the same entries.
		mapIdGenres.put("4e70ea8cc092255ef70073d3", "Avventura");
		mapIdGenres.put("4e70ea8cc092255ef70073c3", "Azione");
		mapIdGenres.put("4e70ea90c092255ef70074b7", "Bara");
		mapIdGenres.put("4e70ea8cc092255ef70073d0", "Commedia");
		mapIdGenres.put("4e70ea8fc092255ef7007475", "Demenziale");
		mapIdGenres.put("4e70ea93c092255ef70074e4", "Dounshinji");
		mapIdGenres.put("4e70ea8cc092255ef70073f9", "Drama");
		mapIdGenres.put("4e70ea8cc092255ef70073cd", "Ecchi");
		mapIdGenres.put("4e70ea8cc092255ef70073c4", "Fantasy");
		mapIdGenres.put("4e70ea8cc092255ef70073d1", "Harem");
		mapIdGenres.put("4e70ea90c092255ef700749a", "Hentai");
		mapIdGenres.put("4e70ea8cc092255ef70073ce", "Horror");
		mapIdGenres.put("4e70ea90c092255ef70074bd", "Josei");
		mapIdGenres.put("4e70ea93c092255ef700751b", "Magico");
		mapIdGenres.put("4e70ea8cc092255ef70073ef", "Mecha");
		mapIdGenres.put("4e70ea8dc092255ef700740a", "Misteri");
		mapIdGenres.put("4e70ea8fc092255ef7007456", "Musica");
		mapIdGenres.put("4e70ea8ec092255ef7007439", "Psicologico");
		mapIdGenres.put("4e70ea90c092255ef70074ae", "Raccolta");
		mapIdGenres.put("4e70ea8cc092255ef70073c5", "Romantico");
		mapIdGenres.put("4e70ea8cc092255ef70073e4", "Sci-Fi");
		mapIdGenres.put("4e70ea8cc092255ef70073e5", "Scolastico");
		mapIdGenres.put("4e70ea8cc092255ef70073ea", "Seinen");
		mapIdGenres.put("4e70ea8dc092255ef7007432", "Sentimentale");
		mapIdGenres.put("4e70ea90c092255ef70074b8", "Shota");
		mapIdGenres.put("4e70ea8dc092255ef7007421", "Shoujo");
		mapIdGenres.put("4e70ea8cc092255ef70073c6", "Shounen");
		mapIdGenres.put("4e70ea8cc092255ef70073c7", "Sovrannaturale");
		mapIdGenres.put("4e70ea99c092255ef70075a3", "Splatter");
		mapIdGenres.put("4e70ea8dc092255ef7007426", "Sportivo");
		mapIdGenres.put("4e70ea8cc092255ef70073f4", "Storico");
		mapIdGenres.put("4e70ea8ec092255ef700743f", "Vita Quotidiana");
		mapIdGenres.put("4e70ea8cc092255ef70073de", "Yaoi");
		mapIdGenres.put("4e70ea9ac092255ef70075d1", "Yuri");
	}
	
	/**
	 * Lazily creates the single instance on the first call and returns that same object on every
	 * later call.
	 */
	public static BaseCrawler getInstance(){
		if(instance == null){
			instance = new MangaEdenCrawler();
		}
		return instance;
	}
	
	/**
	 * Relative hrefs found on any page are turned into absolute links by prefixing this value.
	 */
	public final String BASE_URL = "http://www.mangaeden.com";
	/**
	 * Used as-is for the "All" catalog and for genre filters, and with "/?title=" appended for
	 * searches.
	 */
	public final String ADVANCE_SEARCH_URL = "http://www.mangaeden.com/it-directory/";
	
	/*
	 * Parse MangaList
	 * 1 -> Get Total Page
	 * 2 -> get List Manga By Page Number
	 */
	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception{
		//step 1: get content by url
		String html = getHtmlContent(link);
		
		//step 2: Parse html content
		Document doc  = Jsoup.parse(html);
		
		//Step 3: Parse Total Page
		int numPage = 0;
		// Stays true unless pagination parsing fails; a page count below 1 is rejected along with
		// it.
		boolean parseSuccess=true;
		try{
			// The total page count is read from the second-to-last pagination link, because the
			// last one is treated as the "next" control. For example, links "1 2 3 12 Next" give
			// size 5 and index 3, so numPage is 12.
			Element elmPaging = doc.getElementById("contentIn").select(".pagination").first();
			Elements elmLinks = elmPaging == null ? new Elements() : elmPaging.select("a");
			// A missing pagination block, or one with no links, means everything fits on one page;
			// a missing "contentIn" throws inside the try and is reported as a parse error.
			if(elmLinks.size() == 0){
				numPage = 1;
			}else{
				String tmp = elmLinks.get(elmLinks.size() - 2).text();
				try{
					numPage = Integer.parseInt(tmp);
				}catch(Exception ex){
					parseSuccess = false;
				}
				
			}
		}catch(Exception ex){
			ex.printStackTrace();
			parseSuccess = false;
		}
		// Non-numeric text in that link also ends up here, because parseSuccess was cleared.
		if(!parseSuccess || numPage < 1){
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGA_EDEN));
		}
		
		// Only page 1 is fetched now; the caller loads later pages by calling
		// getListMangaByCatalog with the same link, which is kept as the tag.
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MANGA_EDEN);
		mangaPaging.setTag(link);
		mangaPaging.setTotalPage(numPage);
		
		int page=1;
		mangaPaging.setCurrentPage(page);
		ListManga lstManga = getListMangaByCatalog(link,1);
		mangaPaging.putListManga(page, lstManga);
		 
		return mangaPaging;
	}
	
	/**
	 * Builds the page URL by adding the page parameter with "&" when the link already has a query
	 * string, otherwise with "?". For example, "/it-directory/?categoriesInc=x" with page 2
	 * becomes "...?categoriesInc=x&page=2". Each table row becomes one Manga.
	 */
	@Override
	public ListManga getListMangaByCatalog(String link, int page) throws Exception{
		String url="";
		if(link.indexOf("?")>0){
			url = link + "&page=" + page;
		}else{
			url = link + "?page=" + page;
		}
		String html = getHtmlContent(url);
		
		ListManga lstManga = new ListManga();
		//Step4: Parse List Manga
		boolean parseSuccess;
		try{
			parseSuccess=true;
			
			//get table list
			Document doc = Jsoup.parse(html);
			// A missing "mangaList" table, a missing tbody or a row without a "td > a" link throws
			// inside the try and is reported as a list parse error.
			Element elmTblMg = doc.getElementById("mangaList").select("tbody").first();
			Elements elmMgs = elmTblMg.getElementsByTag("tr");
			for(Element elm:elmMgs){
				Element elmLink = elm.select("td > a").first();
				String href = elmLink.attr("href");
				if((!href.startsWith("http"))){
					href = this.BASE_URL + href;
				}
				// The link's class decides the status: any class containing "open" means ongoing,
				// and everything else, including no class, means completed.
				String completeStatus = elmLink.attr("class");
				String chapInfo = "";
				Elements elmTds = elm.select("td");
				// The third cell holds the chapter count; rows with fewer cells leave chapInfo
				// empty.
				if(elmTds.size()>=3){
					chapInfo = elmTds.get(2).text();
				}
				String title = elmLink.text();
				
				int status;
				if(completeStatus.indexOf("open")>=0){
					status = Manga.STATUS_INCOMPLETED;
				}else{
					status = Manga.STATUS_COMPLETED;
				}
				
				Manga mg = new Manga(title, href, status);
				mg.setSiteId(SiteManager.SITE_MANGA_EDEN);
				// A non-numeric count leaves totalChapter unset, but the raw text is still shown
				// through chapterInfo below, e.g. "45" gives totalChapter 45 and "Chapters 45".
				try{
					int tmp = Integer.parseInt(chapInfo);
					mg.setTotalChapter(tmp);
				}catch(Exception ex){}
				if(!chapInfo.equals("")){
					mg.setChapterInfo("Chapters " + chapInfo);
				}
				lstManga.add(mg);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			parseSuccess = false;
		}
		if(!parseSuccess){
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(SiteManager.SITE_MANGA_EDEN));
		}
		 
		return lstManga;
	}
	
	/*
	 * Collect the page links of a chapter, starting with the chapter link itself
	 */
	@Override
	public List<String> getListChapterPage(String chapLink) throws Exception{
		
		// Any failure here, such as a page without a "div.pagination" block, is rethrown as a
		// chapter parse error.
		try{
			String html = getHtmlContent(chapLink);
			
			Document doc = Jsoup.parse(html);
			List<String> list = new ArrayList<String>();
			Elements elmPages = doc.select("div.pagination").first().select("a");
			
			// The chapter URL itself stands for page 1, so the first list entry needs no lookup.
			list.add(chapLink);
			for(Element elmPage:elmPages){
				String text = elmPage.text();
				text = text.toLowerCase();
				// Page "1" is skipped because it is already in the list, and prev/next are skipped
				// because they repeat other pages. Comparison is done on lower-cased text.
				if(text.equals("1") || text.equals("prev") || text.equals("next")){
					continue;
				}
				String link = elmPage.attr("href");
				if(!link.startsWith("http")){
					link = this.BASE_URL + link;
				}
				list.add(link);
			}
			
			return list;
		}catch(Exception ex){
			boolean parseSuccess=false;
			if(!parseSuccess){
				throw new CrawlerException(SysMessage.getErrMsgParseChapter(SiteManager.SITE_MANGA_EDEN));
			}
			return null;
		}
	}
	
	/*
	 * Get Manga Detail by LINK
	 */
	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle) throws Exception{
		
		// The title comes from the caller rather than from the page. Cover, description and author
		// are optional, but the chapter table is required.
		String html = getHtmlContent(mangaLink);
		
		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(SiteManager.SITE_MANGA_EDEN);
		
		Document doc = Jsoup.parse(html);
		boolean parseSuccess;
		try{
			parseSuccess =true;
			
			mg.setTitle(mangaTitle);
			
			// A missing "rightContent" element throws at the next select and is reported as a
			// detail parse error.
			Element elmRight = doc.getElementById("rightContent");
			//get image cover
			Element elmCover = elmRight.select("div.mangaImage2 > img").first();
			if(elmCover!=null){
				String coverLink = elmCover.attr("src");
				if(coverLink.startsWith("http:")== false){
					coverLink="http:" + coverLink;
				}
				mg.setUrlImgCover(coverLink);
			}
			//Get description
			Element elmDesc = doc.select("#leftContent > p").first();
			// Only the first paragraph directly under "leftContent" is used as the description.
			if(elmDesc!=null){
				mg.setDescription(elmDesc.text()); 
			}
			//Get Author
			Element elmAuthor = doc.select("#rightContent > div.rightbox > a").first();
			if(elmAuthor!=null){
				mg.setAuthor(elmAuthor.text());
			}
			//Check is licensed
			boolean licensed = false;
			if(!licensed){//KO BI BAN PHEP
				ListChapter lstChap = new ListChapter();
				// The first table under "leftContent" is the chapter list; get(0) throws when
				// there is none, which turns the whole detail call into a parse error.
				Element elmTblChapter = doc.select("#leftContent > table").get(0);
				Element elmTbody = elmTblChapter.select("tbody").first();//Phan NOI DUNG table chapter
				Elements elmChapters = elmTbody.select("tr");
				for(Element elmChapter:elmChapters){
					Element elmChapLink = elmChapter.select("a.chapterLink").first();
					String chapName = elmChapLink.text();
					String chapLink = elmChapLink.attr("href");
					if(!chapLink.startsWith("http")){
						chapLink = this.BASE_URL + chapLink;
					}
					
					Chapter chap = new Chapter();
					chap.setChapterName(chapName);
					chap.setLink(chapLink);
					chap.setSiteId(SiteManager.SITE_MANGA_EDEN);
					lstChap.add(chap);
				}
				//update chapterIndex : the last row (oldest chapter) gets index 0
				int size = lstChap.size();
				int count=1;
				int chapIndex;
				for(Chapter chap:lstChap){
					// Rows are listed newest first, so the indexes count down: with 3 rows, the
					// first row gets 2, the second 1 and the third 0.
					chapIndex = size-count;
					chap.setChapterIndex(chapIndex);
					count += 1;
				}
				
				
				mg.setListChapter(lstChap);
			}else{
				mg.setLicensed(true);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			 parseSuccess =false;
		}
		
		if(!parseSuccess){
			throw new CrawlerException(SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_MANGA_EDEN));
		}
			
		return mg;
	}
	
	/**
	 * Takes the "src" of the element with id "mainImg" on a single reader page and adds "http:"
	 * when the URL lacks that prefix; a page without the element throws a page parse error.
	 */
	@Override
	public String getImageUrl(String pageLink) throws Exception{
		//pageLink : http://www.mangaeden.com/it-manga/whistle/1/
		String html = getHtmlContent(pageLink);
		
		//parse imgLink
		Document doc = Jsoup.parse(html);
		Element elmImg = doc.getElementById("mainImg");
		if(elmImg==null){
			throw new CrawlerException(SysMessage.getErrMsgParsePage(SiteManager.SITE_MANGA_EDEN));
		}
		String img = elmImg.attr("src");
		if(!img.startsWith("http:")){
			img = "http:" + img;
		}
		return img;
	}
	
	/*
	 * Get info, link search. Return MangaPaging
	 * 
	 * tag : search input
	 * currentPage : first page
	 * totalPage : number of the last page in the paging
	 * mapListManga: all list manga that we got. <pageNo, listManga>
	 */
	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception{
		// The base already ends in "/", giving "it-directory//?title=...".
		String url= ADVANCE_SEARCH_URL+"/?title=" + encodeSearch(input);
		
		String html = getHtmlContent(url);
		
		Document doc = Jsoup.parse(html);
		
		int numPage = 0;
		boolean parseSuccess=true;
		try{
			// Same page-count rule as the catalog paging: no pagination block or no links means
			// one page, otherwise the second-to-last link's number is used.
			Element elmPaging = doc.getElementById("contentIn").select(".pagination").first();
			if(elmPaging==null){//There's no any link search
				numPage = 1;
			}else{
				Elements elmLinks = elmPaging.select("a");
				if(elmLinks.size() == 0){
					numPage = 1;
				}else{
					String tmp = elmLinks.get(elmLinks.size() - 2).text();
					try{
						numPage = Integer.parseInt(tmp);
					}catch(Exception ex){
						parseSuccess = false;
					}
					
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			parseSuccess = false;
		}
		if(!parseSuccess || numPage < 1){
			throw new CrawlerException(SysMessage.getErrMsgParseSearch(SiteManager.SITE_MANGA_EDEN));
		}
		
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_MANGA_EDEN);
		// The raw search input is kept as the tag so later pages can be requested through
		// getListMangaBySearch(input, page).
		mangaPaging.setTag(input);
		mangaPaging.setTotalPage(numPage);
		
		int page = 1;
		mangaPaging.setCurrentPage(page);
		ListManga lstManga = getListMangaBySearch(input, page);
		mangaPaging.putListManga(page, lstManga);
		 
		return mangaPaging;
	}
	
	@Override
	public ListManga getListMangaBySearch(String input, int page) throws Exception{
		// Page numbers after the first use the same encoded title query with "&page=" appended.
		String url= ADVANCE_SEARCH_URL+"/?title=" + encodeSearch(input) + "&page=" + page;
		String html = getHtmlContent(url);
		
		ListManga lstManga = new ListManga();
		//Step4: Parse List Manga
		boolean parseSuccess;
		try{
			parseSuccess=true;
			Document doc = Jsoup.parse(html);
			Element elmTblMg = doc.getElementById("mangaList").select("tbody").first();
			Elements elmMgs = elmTblMg.getElementsByTag("tr");
			for(Element elm:elmMgs){
				Element elmLink = elm.select("td > a").first();
				// Unlike the catalog list, rows without a "td > a" link are skipped instead of
				// failing the whole page.
				if(elmLink==null){
					continue;
				}
				String href = elmLink.attr("href");
				if((!href.startsWith("http"))){
					href = this.BASE_URL + href;
				}
				String completeStatus = elmLink.attr("class");
				String chapInfo = "";
				Elements elmTds = elm.select("td");
				if(elmTds.size()>=3){
					chapInfo = elmTds.get(2).text();
				}
				String title = elmLink.text();
				
				int status;
				if(completeStatus.indexOf("open")>=0){
					status = Manga.STATUS_INCOMPLETED;
				}else{
					status = Manga.STATUS_COMPLETED;
				}
				
				Manga mg = new Manga(title, href, status);
				mg.setSiteId(SiteManager.SITE_MANGA_EDEN);
				try{
					int tmp = Integer.parseInt(chapInfo);
					mg.setTotalChapter(tmp);
				}catch(Exception ex){}
				if(!chapInfo.equals("")){
					mg.setChapterInfo("Chapters " + chapInfo);
				}
				lstManga.add(mg);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			parseSuccess = false;
		}
		if(!parseSuccess){
			throw new CrawlerException(SysMessage.getErrMsgParseListManga(SiteManager.SITE_MANGA_EDEN));
		}
		 
		return lstManga;
	}
	
	/**
	 * Builds the genre catalog from the directory page: an "All" entry pointing at the unfiltered
	 * directory, then one entry per genre link.
	 */
	@Override
	public ListCatalog getListCatalog() throws Exception{
		ListCatalog lstCat = new ListCatalog();
		
		String html = getHtmlContent(ADVANCE_SEARCH_URL);
		
		Document doc = Jsoup.parse(html);
		boolean parseSuccess=true;
		try{
			// If "genresBox" is missing, the exception happens before "All" is added, so the list
			// is empty and the method throws.
			Element elmDivGenre = doc.getElementById("genresBox");
			Elements elmGenres = elmDivGenre.select("a");
			
			// Added after the genre box is found and before any genre, so a failure part-way
			// through the loop still returns "All" plus the genres read so far.
			lstCat.add(new Catalog("All", ADVANCE_SEARCH_URL));
			
			for(int i = 0; i < elmGenres.size(); ++i) {
				Element element = elmGenres.get(i);
				String id    = element.attr("id");
				// Each genre filters the directory by its link id, e.g. id "abc" gives
				// ADVANCE_SEARCH_URL + "?categoriesInc=abc".
				String searchUrl = ADVANCE_SEARCH_URL + "?categoriesInc=" + id;
				String title = "";
				if(mapIdGenres.containsKey(id) == false)
					title = "Unknown";
				else
					title = mapIdGenres.get(id);
				lstCat.add(new Catalog(title, searchUrl));
			}
		}catch(Exception ex){
			ex.printStackTrace();
			parseSuccess = false;
		}
		// Throws only when parsing failed and nothing was collected; partial results are returned
		// without an error.
		if(parseSuccess==false && lstCat.size()==0){
			throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_MANGA_EDEN));
		}
		
		return lstCat;
	}
	
	/**
	 * Reads the "popular" block of the home page; each "li" with both a ".top" title link and a
	 * ".chapter" element becomes a Manga with unknown status.
	 */
	@Override
	public ListManga getListMostPopular() throws Exception{
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MANGA_EDEN);
		
		//step : get content by url
		String html = getHtmlContent(BASE_URL);
		
		//step 2: Parse html content
		Element elmPopDiv = Jsoup.parse(html).getElementById("popular");
		
		boolean parseSuccess = true;
		// A home page without the "popular" element leaves the list empty and leads to the error
		// below.
		if(elmPopDiv!=null){
			Elements elmPops = elmPopDiv.select("li");
			if(elmPops==null){
				parseSuccess=false;
			}else{
				for(Element elmPop:elmPops){
					Element elmTitle = elmPop.select(".top").first();
					Element elmChapter = elmPop.select(".chapter").first();
					// Entries missing either element are dropped quietly rather than failing the
					// list.
					if(elmTitle==null || elmChapter==null){
						continue;
					}
					String linkUrl = elmTitle.attr("href");
					if(!linkUrl.startsWith("http")){
						linkUrl = BASE_URL + linkUrl;
					}
					String title = elmTitle.text();
					int status = Manga.STATUS_UNKNOWN;
					
					Manga mg = new Manga(title, linkUrl, status);
					mg.setSiteId(SiteManager.SITE_MANGA_EDEN);
					mg.setChapterInfo(elmChapter.text());
					lstManga.add(mg);
				}
			}
		}else{
			parseSuccess = false;
		}
		
		// As with the catalog, an error is raised only when nothing could be collected.
		if(!parseSuccess && lstManga.size()==0){
			throw new CrawlerException(SysMessage.getErrMsgParsePopular(SiteManager.SITE_MANGA_EDEN));
		}		
		return lstManga;
	}

	/**
	 * Reads the "updates" block of the home page; each "li" with a ".manga_open" link and a "dt"
	 * becomes a Manga, with the chapter and update time taken from inside that "dt".
	 */
	@Override
	public ListManga getListToday() throws Exception{
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_MANGA_EDEN);
		//step : get content by url
		String html = getHtmlContent(BASE_URL);
		
		//step 2: Parse html content
		Document doc = Jsoup.parse(html);
		// A missing "updates" element leaves the list empty, which produces the last-update parse
		// error below.
		Element elmDivUpdate = doc.getElementById("updates");
		
		boolean parseSuccess = true;
		if(elmDivUpdate!=null){
			Elements elmUpdates = elmDivUpdate.select("li");
			if(elmUpdates==null){
				parseSuccess=false;
			}else{
				for(Element elmUpdate:elmUpdates){
					Element elmTitle = elmUpdate.select(".manga_open").first();
					// Only the first "dt" of an entry is read, and both the time from its "em" and
					// the chapter from its ".chapter" come from it.
					Element elmChapter = elmUpdate.select("dt").first();
					if(elmTitle==null || elmChapter==null){
						continue;
					}
					String linkUrl = elmTitle.attr("href");
					if(!linkUrl.startsWith("http")){
						linkUrl = BASE_URL + linkUrl;
					}
					
					String title = elmTitle.text();
					int status = Manga.STATUS_UNKNOWN;
					
					Manga mg = new Manga(title, linkUrl, status);
					mg.setSiteId(SiteManager.SITE_MANGA_EDEN);
					//parse time and chapter
					Element time = elmChapter.select("em").first();
					Element chapter = elmChapter.select(".chapter").first();
					// Chapter text and update time are each optional; the manga is added even when
					// both are absent.
					if(chapter!=null){
						mg.setChapterInfo(chapter.text());
					}
					if(time!=null){
						mg.setLastUpdateTime(time.text());
					}
					lstManga.add(mg);
				}
			}
		}else{
			parseSuccess = false;
		}
		
		// Entries that were skipped do not cause an error; the method throws only when parsing
		// failed and the list stayed empty.
		if(!parseSuccess && lstManga.size()==0){
			throw new CrawlerException(SysMessage.getErrMsgParseLastUpdate(SiteManager.SITE_MANGA_EDEN));
		}		
		return lstManga;
	}
}
