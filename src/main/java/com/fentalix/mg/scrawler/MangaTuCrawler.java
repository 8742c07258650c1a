/*
 * Scrapes one manga site with Jsoup and turns its HTML into the crawler's list, detail, chapter,
 * page and image objects, reached through a single shared instance. Every public method first
 * downloads a page with getHtmlContent and then selects elements with CSS selectors. Relative
 * links are made absolute by putting BASE_URL in front. When a chapter, detail or page view shows
 * an alert panel, the same URL is requested again by POST with "adult=true", and the reply is
 * parsed in its place. The usual call order is catalog or search listings, then getMangaDetail,
 * then getListChapterPage, then getImageUrl for each page link.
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
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MangaTuCrawler extends BaseCrawler {

    /**
     * Root of the site: a link that does not start with "http" gets this prefix, so
     * "/reader/series/x/" becomes BASE_URL + "/reader/series/x/".
     */
    final public String BASE_URL = "http://www.manga-tu.be";
    final public String GENRE_URL = BASE_URL + "/reader/list/";
    /**
     * Search terms are appended to this URL exactly as given, without encoding, and the search
     * results are read from this host.
     */
    final public String SEARCH_URL = "http://www.mangahere.com/search.php?name=";

    /**
     * Stamped on every Manga, Chapter, paging object and list built here, and passed to SysMessage
     * so that error texts name this site.
     */
    private int siteId = SiteManager.SITE_MANGA_TUBE;


    /**
     * Created lazily by getInstance; the private constructor leaves this method as the only way to
     * obtain a crawler in this file.
     */
    protected static BaseCrawler instance = null;
    /**
     * The first call creates the crawler, and each later call returns that same object, so all
     * callers share one instance.
     */
    public static BaseCrawler getInstance() {
        if (instance == null) {
            instance = new MangaTuCrawler();
        }

        return instance;
    }
    private MangaTuCrawler() {

    }
    /**
     * Builds a one-page paging result: the link serves as both the tag and the URL to load, the
     * total page count is fixed at 1, and only page 1 is filled, through getListMangaByCatalog.
     */
    @Override
    public MangaPaging getMangaCatalogPaging(String link) throws Exception {

        MangaPaging mangaPaging = new MangaPaging();
        mangaPaging.setSiteId(siteId);
        mangaPaging.setTag(link);

        mangaPaging.setTotalPage(1);
        int page = 1;
        mangaPaging.setCurrentPage(page);
        mangaPaging.putListManga(page, getListMangaByCatalog(link, 1));

        return mangaPaging;
    }

    /**
     * The link is fetched as it stands, and page does not change the URL. A download failure is
     * passed on unchanged, while any parsing failure inside the try becomes a CrawlerException
     * with the list-parsing message.
     */
    @Override
    public ListManga getListMangaByCatalog(String link, int page) throws Exception {

        String url = link;
        String html = getHtmlContent(url);


        try {
            ListManga lstManga = new ListManga();

            Document doc = Jsoup.parse(html);

            Elements elmMgs = doc.select("div.list.series > div.group");

            Iterator<Element> iter = elmMgs.listIterator();
            while (iter.hasNext()) {
                Element elm = iter.next();

                // A group that has no direct child anchor is skipped. A group that has an anchor
                // but no title div makes elmTitle null, and the resulting exception ends the whole
                // list as a CrawlerException.
                Element elmMgLink = elm.select("> a").first();
                if (elmMgLink != null){

                    String href = elmMgLink.attr("href");
                    Element elmTitle = elm.select("> div.title").first();
                    String title = elmTitle.text();
                    int status = Manga.STATUS_UNKNOWN;
                    String mgLink;
                    if (href.startsWith("http")){
                        mgLink = href;
                    }else {
                        mgLink = BASE_URL + href;
                    }

                    // Listing entries carry no status or chapter details, so the status is unknown
                    // and the chapter info is an empty string.
                    Manga mg = new Manga(title, mgLink, status);
                    mg.setSiteId(siteId);
                    mg.setChapterInfo("");

                    lstManga.add(mg);
                }
            }

            return lstManga;

        } catch (Exception e) {
            throw new CrawlerException(SysMessage.getErrMsgParseListManga(siteId));
        }
    }

    /**
     * Returns the URL of every page of one chapter, taken from the page-selector dropdown, and
     * prefixes relative links with BASE_URL. An li without an anchor throws, and that failure
     * comes back as a CrawlerException with the chapter message. getMangaDetail calls this method
     * as a check that a chapter can be read.
     */
    @Override
    public List<String> getListChapterPage(String chapLink) throws Exception {

        String html = getHtmlContent(chapLink);

        try {

            Document doc = Jsoup.parse(html);

            Elements elmPages;
            // an alert panel means the page has to be requested again with the adult confirmation
            Element elmAlert  = doc.select("#content > div.panel > div.alert").first();
            if (elmAlert == null) {
                elmPages = doc.select("div.topbar_right > div > ul.dropdown > li");
            }else{
                // The POST response replaces the parsed document, so the dropdown is read only
                // from the confirmed page and not from the alert page.
                String htmlPost = getHtmlPostContent(chapLink, new String[]{"adult=true"});
                doc = Jsoup.parse(htmlPost);
                elmPages = doc.select("div.topbar_right > div > ul.dropdown > li");
            }


            List<String> lstPageLink = new ArrayList<String>();

            Iterator<Element> iter = elmPages.listIterator();
            while (iter.hasNext()) {
                Element element = iter.next();

                Element elmAnchor = element.select(" > a").first();
                String pageLink = elmAnchor.attr("href");
                if (!pageLink.startsWith("http")){
                    pageLink = BASE_URL + pageLink;
                }
                lstPageLink.add(pageLink);
            }

            return lstPageLink;

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CrawlerException(SysMessage.getErrMsgParseChapter(siteId));
        }
    }


    /**
     * Reads the page image URLs from an inline script rather than from the dropdown. It looks for
     * the first script that contains "var pages=" and cuts out the text from just after that
     * 10-character marker up to and including the next "]". It parses that text as a JSON array of
     * objects and collects each "url" value as given. If no script matches, elmScriptPage stays
     * null and the call ends in a CrawlerException.
     */
    public List<String> getListChapterPage_Old(String chapLink) throws Exception {

        String html = getHtmlContent(chapLink);

        try {

            Document doc = Jsoup.parse(html);
            Elements elmScripts = doc.select("script");


            Element elmScriptPage = null;

            Iterator<Element> iter = elmScripts.listIterator();
            while (iter.hasNext()) {
                Element elm = iter.next();
                String tmpText = elm.html();
                if (tmpText.contains("var pages=")) {
                    elmScriptPage = elm;
                    break;
                }

            }

            String strScriptText = elmScriptPage.html();

            int pos1 = strScriptText.indexOf("var pages=");
            int pos2 = strScriptText.indexOf("]", pos1);
            String strJson = strScriptText.substring(pos1 + 10, pos2 + 1);

            JSONArray jsonArr = new JSONArray(strJson);

            int count = jsonArr.length();
            List<String> lstPageLink = new ArrayList<String>();
            for (int i = 0; i < count; i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);

                String imgLink = jsonObj.getString("url");

                lstPageLink.add(imgLink);
            }

            return lstPageLink;

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CrawlerException(SysMessage.getErrMsgParseChapter(siteId));
        }
    }


    /**
     * Loads a manga page and fills the Manga with the caller's title, the description, the cover
     * and a chapter list. Author and genre are left empty, and the status is unknown. If the
     * detail block is missing, the parsing error becomes a CrawlerException, but a failure while
     * downloading the first page is passed on as it is.
     */
    @Override
    public Manga getMangaDetail(String mangaLink, String mangaTitle) throws Exception {

        String html = getHtmlContent(mangaLink);
        Manga mg = new Manga();
        mg.setLink(mangaLink);
        mg.setSiteId(siteId);

        Elements elmLists;

        Document doc = Jsoup.parse(html);

        try {
            ListChapter lstChap;
            Element elmDetail = doc.select("#content > div.panel > div.large.comic").first();
            Element elmTitle = elmDetail.select("> h1.title").first();

            Elements elmInfos = elmDetail.select("div.info > ul > li");
            String tmpTxt;
            String strDesc = "";
            Iterator<Element> iter = elmInfos.listIterator();
            while (iter.hasNext()) {
                Element elm = iter.next();
                tmpTxt = elm.text();
                // The first info line that starts with "Beschreibung" is stored whole, label
                // included. If there is none, the description stays "".
                if (tmpTxt.startsWith("Beschreibung")) {
                    strDesc = tmpTxt;
                    break;
                }
            }


            Element elmCover = doc.select("#content > div.panel > div.sidebar-cover > div.thumbnail > img").first();
            String imgUrlCover = "";
            if (elmCover != null) {
                imgUrlCover = elmCover.attr("src");
            }
            mg.setUrlImgCover(imgUrlCover);

            String author = "";
            String genre = "";

            mg.setTitle(mangaTitle);
            mg.setAuthor(author);
            mg.setGenre(genre);
            mg.setDescription(strDesc);
            mg.setCompletedStatus(Manga.STATUS_UNKNOWN);


            // Only the chapter lists are read from the POSTed page. The description and cover
            // above were already taken from the first, unconfirmed document.
            Element elmAlert = doc.select("#content > div.panel > div.alert").first();
            if (elmAlert != null) {
                String htmlPost = getHtmlPostContent(mangaLink, new String[]{"adult=true"});
                Document docPost = Jsoup.parse(htmlPost);
                elmLists = docPost.select("#content > div.panel > div.list");
            } else {
                elmLists = doc.select("#content > div.panel > div.list");
            }


            if (elmLists.size() > 0) {
                // When several list blocks exist, only the last one is treated as the chapter
                // list.
                Element elmChapters = elmLists.get(elmLists.size() - 1);
                Elements elmChapLis = elmChapters.select("div.group > div.element");
                lstChap = new ListChapter();
                iter = elmChapLis.listIterator();
                while (iter.hasNext()) {
                    Element elmLi = iter.next();

                    Element elmChapLink = elmLi.select("> div.title > a").first();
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
                // Numbers the chapters in reverse of page order: with 3 chapters the first one
                // listed gets index 2, the next gets 1 and the last gets 0.
                int chapCount = lstChap.size();
                for(Chapter chap: lstChap){
                    chap.setChapterIndex(chapCount - 1);
                    chapCount--;
                }
                if (lstChap.size() > 0) {
                    try {
                        // Fetches and parses the first listed chapter just to see whether it
                        // works. The pages it returns are thrown away, and any exception is
                        // swallowed.
                        getListChapterPage(lstChap.get(0).getLink());

                        // the chapter list is only kept when the first listed chapter can be read
                        mg.setListChapter(lstChap);
                    }catch (Exception e){
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CrawlerException(SysMessage.getErrMsgParseMangaDetail(siteId));
        }

        return mg;
    }

    /**
     * Returns the src of the main page image without change, so it is not prefixed with BASE_URL.
     * If no image is found, in either the direct or the confirmed document, a CrawlerException
     * with the page message is thrown.
     */
    @Override
    public String getImageUrl(String pageLink) throws Exception {

        String html = getHtmlContent(pageLink);

        Document doc = Jsoup.parse(html);
        Element elmImg;

        Element elmAlert = doc.select("#content > div.panel > div.alert").first();
        if (elmAlert != null) {
            String htmlPost = getHtmlPostContent(pageLink, new String[]{"adult=true"});
            doc = Jsoup.parse(htmlPost);
            elmImg = doc.select("div#page > div.inner > a > img").first();
        } else {
            elmImg = doc.select("div#page > div.inner > a > img").first();
        }

        if (elmImg == null) {
            throw new CrawlerException(SysMessage.getErrMsgParsePage(siteId));
        }

        String img = elmImg.attr("src");

        return img;
    }

    /**
     * Works like getMangaCatalogPaging but for search: the input is the tag, the total page count
     * is 1, and only the first result page is loaded.
     */
    @Override
    public MangaPaging getMangaSearchPaging(String input) throws Exception {
        int numPage = 1;

        MangaPaging mangaPaging = new MangaPaging();
        mangaPaging.setSiteId(siteId);
        mangaPaging.setTag(input);

        mangaPaging.setTotalPage(numPage);
        int page = 1;
        mangaPaging.setCurrentPage(page);
        mangaPaging.putListManga(page, getListMangaBySearch(input, 1));

        return mangaPaging;
    }

    /**
     * Each result dl must hold an a.manga_info, otherwise the exception that follows becomes a
     * CrawlerException. Relative result links get BASE_URL, not the search host.
     */
    @Override
    public ListManga getListMangaBySearch(String input, int page) throws Exception {

        String url = SEARCH_URL + input;
        String html = getHtmlContent(url);

        ListManga lstManga = new ListManga();
        try {

            Document doc = Jsoup.parse(html);

            Elements elmMgs = doc.select("div.mr176 > div.result_search > dl");

            String mgTitle;
            String chapInfo;
            String href;
            int status;
            Iterator<Element> iter = elmMgs.listIterator();
            while (iter.hasNext()) {
                Element element = iter.next();

                Element elmMgName = element.select("a.manga_info").first();


                href = elmMgName.attr("href");
                if (!href.startsWith("http")) {
                    href = BASE_URL + href;
                }
                mgTitle = elmMgName.text();
                chapInfo = "";
                status = Manga.STATUS_UNKNOWN;

                Manga mg = new Manga(mgTitle, href, status);
                mg.setSiteId(siteId);
                mg.setChapterInfo(chapInfo);

                lstManga.add(mg);

            }

            return lstManga;

        } catch (Exception e) {
            throw new CrawlerException(SysMessage.getErrMsgParseListManga(siteId));
        }
    }

    @Override
    public ListCatalog getListCatalog() throws Exception {

        ListCatalog lstCat = new ListCatalog();

        String html = getHtmlContent(GENRE_URL);
        try {

            Document doc = Jsoup.parse(html);

            // The first anchor in the centered genre block is dropped, and each of the others
            // becomes a Catalog of its text and absolute link.
            Elements elmGenres = doc.select("div.list.series > center > a");
            String genreTitle;
            String genreLink;

            // the first link is skipped
            for (int i = 0; i < elmGenres.size(); i++) {
                if(i != 0) {
                    Element elmGenre = elmGenres.get(i);

                    genreTitle = elmGenre.text();
                    genreLink = elmGenre.attr("href");
                    if (!genreLink.startsWith("http")) {
                        genreLink = BASE_URL + genreLink;
                    }

                    lstCat.add(new Catalog(genreTitle, genreLink));
                }
            }

        } catch (Exception e) {
            throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(siteId));
        }
        return lstCat;
    }

    /**
     * Reuses the catalog-list parser on a fixed directory URL. The -1 page has no effect because
     * getListMangaByCatalog does not use page.
     */
    @Override
    public ListManga getListMostPopular() throws Exception {

        String popUrl = "http://www.mangahere.com/directory/?views.za";
        return getListMangaByCatalog(popUrl, -1);
    }

    /**
     * Collects recent updates from every "table.updates" on the home page. Each row that has both
     * a ".chapter" link and a ".chaptersrec" cell becomes a Manga with that chapter text and, when
     * the cell exists, an update time.
     */
    @Override
    public ListManga getListToday() throws Exception {
        ListManga lstManga = new ListManga();
        lstManga.setSiteId(siteId);

        String html = getHtmlContent(BASE_URL);
        Document doc = Jsoup.parse(html);

        Elements elmDivUpdates = doc.select("table.updates");

        int count = 0;
        boolean parseSuccess;
        for (Element elmDivUpdate : elmDivUpdates) {
            parseSuccess = true;
            // the first table keeps its update time in another column than the following ones
            String timeSelector;
            // count goes up before the comparison, so only the first table uses ".c2" and the
            // second and later tables use ".c4".
            if (++count <= 1) {
                timeSelector = ".c2";
            } else {
                timeSelector = ".c4";
            }
            if (elmDivUpdate != null) {

                Elements elmUpdates = elmDivUpdate.select("tr");

                if (elmUpdates != null) {
                    Iterator<Element> iter = elmUpdates.listIterator();
                    while (iter.hasNext()) {
                        Element elmUpdate = iter.next();

                        Element elmTitle = elmUpdate.select(".chapter").first();
                        Element elmChapter = elmUpdate.select(".chaptersrec").first();

                        if (elmTitle != null && elmChapter != null) {
                            // Unlike the other methods, this one always puts BASE_URL before the
                            // href, even when the href is already absolute.
                            String linkUrl = BASE_URL + elmTitle.attr("href");
                            String title = elmTitle.text();

                            int status = Manga.STATUS_UNKNOWN;

                            Manga mg = new Manga(title, linkUrl, status);
                            mg.setSiteId(siteId);
                            mg.setChapterInfo(elmChapter.text());

                            Element time = elmUpdate.select(timeSelector).first();

                            if (time != null) {
                                mg.setLastUpdateTime(time.text());
                            }

                            lstManga.add(mg);

                        }
                    }
                } else {
                    parseSuccess = false;
                }
            } else {
                parseSuccess = false;
            }

            // A failed table is only fatal while nothing has been collected; once a row has been
            // added, later failures are ignored and the partial list is returned.
            if (!parseSuccess && lstManga.size() == 0) {
                throw new CrawlerException(SysMessage.getErrMsgParseLastUpdate(siteId));
            }
        }

        return lstManga;
    }
}
