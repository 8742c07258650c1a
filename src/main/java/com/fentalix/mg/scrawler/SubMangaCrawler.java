/*
 * Scrapes one manga website's HTML with Jsoup and turns its pages into the app's entities: genre
 * catalogs, manga lists, manga details with chapter lists, chapter page links and page image URLs.
 * Every page is fetched through the inherited getHtmlContent, and elements are found with CSS
 * selectors tied to the site's layout. A typical path runs from getListCatalog for genre links, to
 * getMangaCatalogPaging or getListMangaByCatalog for a genre's manga, to getMangaDetail for its
 * chapters, then getListChapterPage for page links and getImageUrl once per page. Parse failures
 * surface as CrawlerException with a site-specific message. getListCatalog, getListMostPopular and
 * getListToday throw only when parsing failed and nothing was collected.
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

public class SubMangaCrawler extends BaseCrawler {
	
	/**
	 * Shared instance, created on the first getInstance call and returned by every later call.
	 */
	protected  static BaseCrawler instance;
	
	public final String BASE_URL = "http://submanga.com";
	public final String GENRES_URL ="http://submanga.com/series/g";
	public final String TIME_RELEASE = "released";
	public final String AUTHORS = "author";
	public final String GENRES = "genre";
	public final String COMPLETED_STATUS = "status";
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private SubMangaCrawler() {
		
	}
	
	public static BaseCrawler getInstance() {
		if (instance == null) {
			instance = new SubMangaCrawler();
		}
		return instance;
	}

	@Override
	public MangaPaging getMangaCatalogPaging(String link)
			throws Exception {
		// Builds a result with exactly one page: the catalog link is kept as the tag, and page 1
		// is filled eagerly, so any fetch or parse failure in getListMangaByCatalog propagates out
		// of this call.
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setSiteId(SiteManager.SITE_SUB_MANGA);
		mangaPaging.setTag(link);
		mangaPaging.setTotalPage(1);
		mangaPaging.setCurrentPage(1);
		mangaPaging.putListManga(1, getListMangaByCatalog(link, 1));
		return mangaPaging;
	}
	
	
	/**
	 * Reads only the first table under div.b468, skips its single header row and stops at the
	 * first row without a link; throws when the table is missing or has no rows.
	 */
	public ListManga getListMangaByCatalog_old(String link, int page)
			throws Exception {
		String url = link;
		String html = getHtmlContent(url);

		ListManga lstManga = new ListManga();
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;
		Element elmTblMg = doc.select("div.b468 table").first();
		if (elmTblMg != null) {
			Elements elmMgs = elmTblMg.getElementsByTag("tr");
			if (elmMgs == null || elmMgs.size() == 0) {
				parseSuccess = false;
			}
			int count=0;
			for(Element elm:elmMgs){
				if(count==0){
					count++;
					continue;
				}
				Element elmMgLink = elm.select("a").first();
				if(elmMgLink!=null){
					String href = elmMgLink.attr("href");
					String title = elmMgLink.text();
					int status = Manga.STATUS_UNKNOWN;
					Manga mg = new Manga(title,href,status);
					mg.setSiteId(SiteManager.SITE_SUB_MANGA);
					mg.setChapterInfo("");
					lstManga.add(mg);
				}else{
					break;
				}
			}
		} else {
			parseSuccess = false;
		}
		if (!parseSuccess) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseListManga(SiteManager.SITE_SUB_MANGA));
		}
		return lstManga;
	}
	
	@Override
	public ListManga getListMangaByCatalog(String link, int page)
            throws Exception {
        String url = link;
        String html = getHtmlContent(url);

        ListManga lstManga = new ListManga();
        Document doc = Jsoup.parse(html);
        try{
            // The catalog page holds several tables. A table is chosen when the lower-cased
            // requested link ends with the lower-cased href of the anchor in the table's
            // second-row header.
            Elements elmTblMgs =  doc.select("div.b468 > table");
            Element elmTblMg = null;
            String linkLowerCase = link.toLowerCase();
            // pick the table whose genre header links to the requested catalog
            for(Element elmTmp:elmTblMgs){
                Element elmTrGenre = elmTmp.select("tr").get(1);
                Element elmGenre = elmTrGenre.select("th > a").first();
                String genreHref = elmGenre.attr("href").toLowerCase();
                if(linkLowerCase.endsWith(genreHref)){
                    elmTblMg = elmTmp;
                }
            }

            // If no table matched, elmTblMg is still null here, and the resulting exception is
            // turned into a CrawlerException by the catch below, like any other failure inside the
            // try.
            Elements elmMgs = elmTblMg.getElementsByTag("tr");
            int count=0;
            for(Element elm:elmMgs){
                // skip the two header rows and the last row
                if(count==0||count==1||count == elmMgs.size()-1){
                    count++;
                    continue;
                }
                count++;
                Element elmMgLink = elm.select("a").first();
                if(elmMgLink!=null){
                    String href = elmMgLink.attr("href");
                    String title = elmMgLink.text();
                    int status = Manga.STATUS_UNKNOWN;
                    Manga mg = new Manga(title,href,status);
                    mg.setSiteId(SiteManager.SITE_SUB_MANGA);
                    mg.setChapterInfo("");
                    lstManga.add(mg);
                }else{
                    // The first data row without an anchor ends the list, so later rows are
                    // ignored even if they hold links.
                    break;
                }
            }
        }catch (Exception e){
            throw new CrawlerException(
                    SysMessage.getErrMsgParseListManga(SiteManager.SITE_SUB_MANGA));
        }

        return lstManga;
    }
	
	@Override
	public List<String> getListChapterPage(String chapLink) throws Exception {
		// Needs two fetches. The chapter page only points, through the element with id "l", to a
		// reader page, and that page's select with an onchange handler supplies both the URL
		// prefix and the page numbers.
		String html = getHtmlContent(chapLink);
		Element elmLinkToChap = Jsoup.parse(html).getElementById("l");
		boolean parseSuccess = true;
		List<String> lstPageLink = new ArrayList<String>();
		if (elmLinkToChap != null) {
			chapLink = elmLinkToChap.attr("href");
			Element elmPages = Jsoup.parse(getHtmlContent(chapLink)).select("select[onchange]").first();
			if (elmPages != null) {
				String onchange = elmPages.attr("onchange");
				// The prefix is the text between the first and last single quote of the onchange
				// script. With fewer than two quotes it stays empty and the parse fails.
				int pos1 = onchange.indexOf("'");
				int pos2 = onchange.lastIndexOf("'");
				String linkPage ="";
				if(pos2>pos1 && pos1>=0){
					linkPage = onchange.substring(pos1+1, pos2);
				}else{
					parseSuccess = false;
				}
				Elements elmPagesNum = elmPages.select("option");
				if (elmPagesNum == null
						|| elmPagesNum.size() == 0) {
					parseSuccess = false;
				}
				// Example: prefix "P/" and options "1", "2", "3" give "P/1", "P/2", "P/3". The
				// list is built even after a failure, but the throw below then discards it.
				for(Element elmNum:elmPagesNum){
					String link = linkPage + elmNum.text();
					lstPageLink.add(link);
				}
			} else {
				parseSuccess = false;
			}
		} else {
			parseSuccess = false;
		}
		if (!parseSuccess) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseChapter(SiteManager.SITE_SUB_MANGA));
		}
		return lstPageLink;

	}

	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle)
			throws Exception {
		String html = getHtmlContent(mangaLink);
		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(SiteManager.SITE_SUB_MANGA);
		Document doc = Jsoup.parse(html);
		boolean parseSuccess = true;
		
		Element elmTitle = doc.select("div.b468 h1 a").first();
		if(elmTitle!=null){
			// An empty mangaTitle takes the title from the page. Any other value, null included,
			// is stored as given.
			if("".equals(mangaTitle)){
				String title = elmTitle.text();
				mg.setTitle(title);
			}else{
				mg.setTitle(mangaTitle);
			}
		}else{
			parseSuccess = false;
		}
		

		// The cover image is optional, and its absence does not fail the parse.
		Element elmPreview = doc.select("p.cb img").first();
		if (elmPreview != null) {
			mg.setUrlImgCover(elmPreview.attr("src"));
		}

		// Defaults keep these fields set when the info block is too short to read.
		mg.setTimeReleased("");
		mg.setAuthor("");
		mg.setGenre("");
		mg.setCompletedStatus(Manga.STATUS_UNKNOWN);
		Elements elmInfos = doc.select("div.b250.bmr0 p");
		// Reads by position: the third, fourth and fifth paragraphs become description, genre and
		// author. Fewer than five paragraphs keeps the defaults without failing.
		if(elmInfos!=null && elmInfos.size()>=5){
			mg.setDescription(elmInfos.get(2).text());
			mg.setGenre(elmInfos.get(3).text());
			mg.setAuthor(elmInfos.get(4).text());
		}
		// The chapter list comes from a second page, at the manga link plus "/completa".
		String chapterLink = mangaLink+"/completa";
		doc = Jsoup.parse(getHtmlContent(chapterLink));
		Element elmTblChapter = doc.select("div.b468 table").first();
		if (elmTblChapter != null) {
			// Every anchor inside a td.s cell becomes a chapter, in page order.
			Elements elmRows = elmTblChapter.select("td.s a");
			ListChapter lstChap = new ListChapter();
			for (Element elm : elmRows) {
				String href = elm.attr("href");
				String chapName = elm.text();
				Chapter chap = new Chapter();
				chap.setChapterName(chapName);
				chap.setLink(href);
				chap.setSiteId(SiteManager.SITE_SUB_MANGA);
				lstChap.add(chap);
			}
			// Example: with 3 chapters, they get indexes 2, 1, 0, so the last listed has index 0.
			int size = lstChap.size();
			int count = 1;
			// chapters are listed newest first, so index them in reverse
			for(Chapter chap:lstChap){
				chap.setChapterIndex(size-count);
				count++;
			}
			mg.setListChapter(lstChap);
		} else {
			parseSuccess = false;
		}

		// This check comes after both fetches, so a missing title still costs the chapter-page
		// request.
		if (!parseSuccess) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_SUB_MANGA));
		}
		return mg;
	}

	@Override
	public String getImageUrl(String pageLink) throws Exception {
		String html = getHtmlContent(pageLink);
		// Takes the first image inside a link within the body's first direct div. If either is
		// missing, a CrawlerException is thrown.
		Element elmDiv = Jsoup.parse(html).select("body > div").first();
		if (elmDiv == null) {
			throw new CrawlerException(
					SysMessage.getErrMsgParsePage(SiteManager.SITE_SUB_MANGA));
		}
		Element elmImg = elmDiv.select("a img").first();
		if (elmImg != null) {
			String img = elmImg.attr("src");
			return img;
		}
		throw new CrawlerException(
				SysMessage.getErrMsgParsePage(SiteManager.SITE_SUB_MANGA));
	}

	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception {
		return null;
	}

	@Override
	public ListManga getListMangaBySearch(String input, int page)
			throws Exception {
		return null;
	}

	@Override
	public ListCatalog getListCatalog() throws Exception {
		ListCatalog lstCat = new ListCatalog();
		String html = getHtmlContent(GENRES_URL);
		// Each anchor in div.b250.bmr0 on the genres page becomes a catalog, with the anchor text
		// as name and the href unchanged as link.
		Element elmDivGenre = Jsoup.parse(html).select("div.b250.bmr0").first();
		boolean parseSuccess = true;
		if (elmDivGenre != null) {
			Elements elmGenres = elmDivGenre.select("a");
			// Jsoup's select returns an empty collection rather than null, so an empty container
			// gives an empty list without throwing.
			if (elmGenres == null) {
				parseSuccess = false;
			} else {
				for (Element elmGenre : elmGenres) {
					String genreName = elmGenre.text();
					String link = elmGenre.attr("href");
					lstCat.add(new Catalog(genreName, link));
				}
			}
		} else {
			parseSuccess = false;
		}
		if (!parseSuccess && lstCat.size() == 0) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseMangaPaging(SiteManager.SITE_SUB_MANGA));
		}
		return lstCat;
	}

	@Override
	public ListManga getListMostPopular() throws Exception {
		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_SUB_MANGA);
		String html = getHtmlContent(BASE_URL);
		Element elmPopTable = Jsoup.parse(html).select("div.b3 table.caps")
				.first();
		boolean parseSuccess = true;
		if (elmPopTable != null) {
			// Reads rows with class u from the caps table in div.b3 on the home page. Rows without
			// a link are skipped rather than ending the loop.
			Elements elmRows = elmPopTable.select("tr.u");
			if (elmRows == null) {
				parseSuccess = false;
			}else{
				for(Element element:elmRows){
					Element elmLink = element.select("a").first();
					if(elmLink!=null){
						String title = elmLink.text();
						String link = elmLink.attr("href");
						Manga mg = new Manga(title, link, Manga.STATUS_UNKNOWN);
						mg.setSiteId(SiteManager.SITE_SUB_MANGA);
						mg.setChapterInfo("");
						lstManga.add(mg);
					}
				}
			}
		} else {
			parseSuccess = false;
		}
		if (!parseSuccess && lstManga.size() == 0) {
			throw new CrawlerException(
					SysMessage.getErrMsgParsePopular(SiteManager.SITE_SUB_MANGA));
		}
		return lstManga;
	}

	@Override
	public ListManga getListToday() throws Exception {

		ListManga lstManga = new ListManga();
		lstManga.setSiteId(SiteManager.SITE_SUB_MANGA);
		String html = getHtmlContent(BASE_URL);
		Document doc = Jsoup.parse(html);
		// Reads the recent-updates table in div.b488 on the home page, taking the first td.s
		// anchor with a rel attribute in each row.
		Element elmPopTable = doc.select("div.b488 table.caps").first();
		boolean parseSuccess = true;
		if (elmPopTable != null) {
			Elements elmRows =elmPopTable.select("tr");
			if(elmRows != null){
				int count=0;
				for(Element elmRow:elmRows){
					Element elmLink = elmRow.select("td.s a[rel]").first();
					if(elmLink!=null){
						String title = elmLink.text();
						String chapInfo = "";
						// The strong text is the chapter number. It becomes chapInfo, and the
						// title is cut just before its last occurrence. Example: title "Foo 12"
						// with strong "12" gives title "Foo " with the trailing space kept. pos>0
						// leaves the title whole when the number starts it or is absent.
						Element elmStrong = elmLink.select("strong").first(); 
						if(elmStrong!=null){
							String strong = elmStrong.text();
							chapInfo = "Capítulo "+strong;
							int pos =title.lastIndexOf(strong);
							if(pos>0){
								title = title.substring(0,pos);
							}
						}
						String link = elmLink.attr("href");
						// drop the last two path segments to get the manga link
						for(int i=1;i<=2;i++){
							// Example: "a/b/c/d" becomes "a/b". A slash at index 0 is never cut,
							// so a link with no later slash stays as it is.
							int pos =link.lastIndexOf("/");
							if(pos>0){
								link = link.substring(0,pos);
							}
						}
						Manga mg = new Manga(title,link,Manga.STATUS_UNKNOWN);
						mg.setSiteId(SiteManager.SITE_SUB_MANGA);
						mg.setChapterInfo(chapInfo);
						lstManga.add(mg);
						count++;
						// Caps the list at 40 entries; only rows that produced a manga count.
						if(count>=40){
							break;
						}
					}
					
				}
			}else{
				parseSuccess = false;
			}
		} else {
			parseSuccess = false;
		}
		// Throws only when the table is missing; an empty table returns an empty list.
		if (!parseSuccess && lstManga.size() == 0) {
			throw new CrawlerException(
					SysMessage.getErrMsgParseLastUpdate(SiteManager.SITE_SUB_MANGA));
		}
		return lstManga;
	}

}
