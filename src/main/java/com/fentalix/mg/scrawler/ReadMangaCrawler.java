/*
 * Scrapes one manga website into the app's entities: catalog page counts, 60-entry catalog pages,
 * manga details with chapter lists, chapter image URLs, search results, the genre list and a
 * popular list. Each method fetches HTML through the inherited getHtmlContent or
 * getHtmlPostContent, parses it with Jsoup, picks elements by CSS selectors, and makes relative
 * hrefs absolute by prefixing BASE_URL. Parse errors are printed and turned into a
 * CrawlerException whose message SysMessage builds from siteId; getListMostPopular throws only
 * when nothing was read. getMangaCatalogPaging fills its first page by calling
 * getListMangaByCatalog, and getMangaDetail builds the chapter links whose pages
 * getListChapterPage reads. The one instance is created lazily by getInstance.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ReadMangaCrawler extends BaseCrawler {

    /**
     * Holds the instance returned by getInstance; typed as BaseCrawler so callers work only
     * through the base class.
     */
    protected static BaseCrawler instance;

    /**
     * Every relative href in the parsers gets this prefix, and getListMostPopular reads this page
     * itself; GENRE_URL and ADVANCE_SEARCH_URL are built from it.
     */
    public final String BASE_URL = "http://readmanga.me";
    public final String GENRE_URL = BASE_URL + "/list";

    public final String ADVANCE_SEARCH_URL = BASE_URL + "/search";

    /**
     * Stamped on every Manga, Chapter and MangaPaging built here and passed to SysMessage for
     * error texts; it is the id that SiteManager.getCrawler maps back to this class.
     */
    private int siteId = SiteManager.SITE_READ_MANGA;

    /**
     * Private so the only instance comes from getInstance.
     */
    private ReadMangaCrawler() {
    }

    /**
     * Builds the crawler on the first call and returns that same object on every later call.
     */
    public static BaseCrawler getInstance() {
        if (instance == null) {
            instance = new ReadMangaCrawler();
        }
        return instance;
    }

    /**
     * Reads the total page count from the catalog page and returns a MangaPaging with only page 1
     * loaded. The link is fetched twice: once here for the count and once more inside
     * getListMangaByCatalog with offset and max appended. Network errors from the first fetch are
     * thrown as they are, outside the try block.
     */
    @Override
    public MangaPaging getMangaCatalogPaging(final String link) throws Exception {

        final String html = getHtmlContent(link);
        final Document document = Jsoup.parse(html);

        int numPage;
        try {
            // The listing table is the first table.cTable that contains a span.pagination, so
            // other cTable tables on the page are passed over.
            final Elements elmContents = document.select("table.cTable");
            Element elmContent = null;
            for (final Element elm : elmContents) {
                if (elm.select("span.pagination").first() != null) {
                    elmContent = elm;
                    break;
                }
            }

            // Pagination is taken from the first row of the chosen table; if no table matched,
            // elmContent is null and the resulting exception becomes the CrawlerException below.
            final Element elmPaging = elmContent.select("tr").first()
                    .select("span.pagination").first();

            final Elements elmLinks = elmPaging.select("a");
            // A pagination span with no links means everything fits on one page.
            if (elmLinks.size() == 0) {
                numPage = 1;
            } else {
                // The page count is the text of the second-to-last link: for links 1, 2, 3, 4, 5
                // and one more after them, size 6 gives index 4 and text "5", so numPage is 5.
                // Non-numeric text makes parseInt throw, which ends in CrawlerException.
                final String tmp = elmLinks.get(elmLinks.size() - 2).text();
                numPage = Integer.parseInt(tmp);

            }

        } catch (final Exception ex) {
            ex.printStackTrace();
            throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(siteId));
        }

        final MangaPaging mangaPaging = new MangaPaging();
        mangaPaging.setSiteId(siteId);
        mangaPaging.setTag(link);
        mangaPaging.setTotalPage(numPage);

        // The tag keeps the catalog link, and page 1's list is stored under key 1 through
        // putListManga.
        final int page = 1;
        mangaPaging.setCurrentPage(page);
        mangaPaging.putListManga(page, getListMangaByCatalog(link, page));

        return mangaPaging;
    }

    /**
     * Fetches one catalog page by appending offset and max with "&", so the link is expected to
     * carry a query string already. Page 3 gives offset (3 - 1) * 60 = 120 and a URL ending in
     * &offset=120&max=60. Network errors from the fetch are thrown before the try block.
     */
    @Override
    public ListManga getListMangaByCatalog(final String link, final int page) throws Exception {
        final int mangaPerPage = 60;
        final int offset = (page - 1) * mangaPerPage;
        final String url = link + "&offset=" + offset + "&max=" + mangaPerPage;
        final String html = getHtmlContent(url);
        boolean parseSuccess = true;

        final ListManga lstManga = new ListManga();
        try {
            final Document doc = Jsoup.parse(html);

            // Same table choice as getMangaCatalogPaging: the first table.cTable holding a
            // span.pagination.
            final Elements elmContents = doc.select("table.cTable");
            Element elmContent = null;
            for (final Element elm : elmContents) {
                if (elm.select("span.pagination").first() != null) {
                    elmContent = elm;
                    break;
                }
            }

            // getElementsByTag collects every tr under the table, nested rows included, in
            // document order.
            final Elements elmMgs = elmContent.getElementsByTag("tr");

            int count = 0;
            for (final Element elm : elmMgs) {
                count++;
                // The first row is skipped as the header and the last row is skipped too, so a
                // table of N rows yields at most N - 2 manga.
                if (count == 1) {
                    continue;
                }
                if (count == elmMgs.size()) {
                    continue; // Last
                }

                // Rows with no link in a td are spacer or info rows and are passed over.
                final Element elmLink = elm.select("td > a").first();
                if (elmLink == null) {
                    continue;
                }

                String href = elmLink.attr("href");
                if (!href.startsWith("http")) {
                    href = BASE_URL + href;
                }
                String title = elmLink.text();

                // Text in a sup inside the link is cut from its last occurrence onward: link text
                // "Title 12" with sup "12" gives pos 6 and title "Title ", trailing space kept. If
                // the sup text is the whole title, pos is 0 and the title stays unchanged.
                final Element elmSup = elmLink.select("sup").first();
                if (elmSup != null) {
                    final String sup = elmSup.text();
                    final int pos = title.lastIndexOf(sup);
                    if (pos > 0) {
                        title = title.substring(0, pos);
                    }
                }

                // Listing pages carry no completion status or chapter info, so each entry gets
                // STATUS_UNKNOWN and an empty chapter info string.
                final int status = Manga.STATUS_UNKNOWN;
                final Manga mg = new Manga(title, href, status);
                mg.setSiteId(siteId);
                mg.setChapterInfo("");
                lstManga.add(mg);
            }

        } catch (final Exception e) {
            // Any parse error, including a missing listing table, is turned into a
            // CrawlerException after the try block.
            parseSuccess = false;
            e.printStackTrace();
        }

        if (!parseSuccess) {
            throw new CrawlerException(SysMessage.getErrMsgParseListManga(siteId));
        }

        return lstManga;
    }

    /**
     * Collects image URLs from the inline script that declares "var pictures =", reading the text
     * up to the first "]" after it as a JSON array of objects with a url field. Only the first
     * script holding the marker is read; if none does, an empty list is returned. Here the fetch
     * sits inside the try, so network and JSON errors alike become a CrawlerException.
     */
    @Override
    public List<String> getListChapterPage(final String chapLink) throws Exception {
        try {
            final String html = getHtmlContent(chapLink);
            final Document doc = Jsoup.parse(html);
            final Elements elmJss = doc.select("script");
            final List<String> list = new ArrayList<String>();
            for (final Element elmJs : elmJss) {
                final String js = elmJs.html();
                final int pos = js.indexOf("var pictures =");
                if (pos >= 0) {
                    final int pos2 = js.indexOf("]", pos);
                    if (pos2 > 0) {
                        // For a script containing var pictures = [{"url":"a.jpg"}]; the substring
                        // runs from just after the marker through the "]", giving
                        // [{"url":"a.jpg"}] with a leading space, which JSONArray skips.
                        final String json = js.substring(pos + "var pictures =".length(), pos2 + 1);
                        final JSONArray jsonArr = new JSONArray(json);
                        for (int i = 0; i < jsonArr.length(); i++) {
                            final JSONObject jsonObj = jsonArr.getJSONObject(i);
                            final String linkImg = jsonObj.getString("url");
                            list.add(linkImg);
                        }
                    }
                    // The loop stops at the first script with the marker even when no closing
                    // bracket was found in it.
                    break;
                }
            }
            return list;
        } catch (Exception e) {
            final boolean parseSuccess = false;
            if (!parseSuccess) {
                throw new CrawlerException(SysMessage.getErrMsgParseChapter(siteId));
            }
        }
        return null;
    }

    /**
     * Builds a Manga from its page: the title given by the caller, cover, author, genre,
     * description and the chapter list. Only div.subject-meta is required: without it elmInfo is
     * null, select throws, and the call ends in CrawlerException; the other blocks are skipped
     * when absent. Fetch errors occur before the try and are thrown unchanged.
     */
    @Override
    public Manga getMangaDetail(final String mangaLink, final String mangaTitle) throws Exception {
        final String html = getHtmlContent(mangaLink);

        final Manga mg = new Manga();
        mg.setLink(mangaLink);
        mg.setSiteId(siteId);

        final Document doc = Jsoup.parse(html);
        boolean parseSuccess = true;
        try {
            mg.setTitle(mangaTitle);

            // cover
            final Element elmSlider = doc.select("div.theme-default > div#slider").first();
            // The cover URL is the href of the slider's first link, not an img src.
            if (elmSlider != null) {
                final Element elmImg = elmSlider.select("a").first();
                if (elmImg != null) {
                    mg.setUrlImgCover(elmImg.attr("href"));
                }
            }

            final Element elmInfo = doc.select("div.subject-meta").first();
            final Elements elmDetails = elmInfo.select("p.elementList");
            // Author and genres are read by position from the second and third p.elementList; with
            // fewer than three entries, author, genre and completed status all stay unset.
            if (elmDetails.size() >= 3) {
                final String author = elmDetails.get(1).text();
                final String genres = elmDetails.get(2).text();
                mg.setAuthor(author);
                mg.setGenre(genres);
                mg.setCompletedStatus(Manga.STATUS_UNKNOWN);
            }

            final Element elmDesc = doc.select("div[itemprop=description]").first();
            if (elmDesc != null) {
                mg.setDescription(elmDesc.text());
            }

            final boolean licensed = false;
            if (licensed) {
                mg.setLicensed(true);

            } else {
                final ListChapter lstChap = new ListChapter();

                // Only the first table under div.chapters-link is read; without it the manga gets
                // an empty chapter list.
                final Element elmTblChapter = doc.select("div.chapters-link > table.cTable").first();
                if (elmTblChapter != null) {
                    final Elements elmChapters = elmTblChapter.select("tr");
                    int count = 0;
                    for (final Element elmChapter : elmChapters) {
                        count++;
                        // Row 1 is the header row, and rows without a td link are skipped.
                        if (count == 1) {
                            continue;
                        }
                        final Element elmChapLink = elmChapter.select("td > a").first();
                        if (elmChapLink == null) {
                            continue;
                        }

                        String chapName = elmChapLink.text();

                        // Same sup trimming as the listing parsers: text from the last occurrence
                        // of the sup text onward is dropped unless that occurrence starts at index
                        // 0.
                        final Element elmSup = elmChapLink.select("sup").first();
                        if (elmSup != null) {
                            final String sup = elmSup.text();
                            final int pos = chapName.lastIndexOf(sup);
                            if (pos > 0) {
                                chapName = chapName.substring(0, pos);
                            }
                        }

                        String chapLink = elmChapLink.attr("href");
                        if (!chapLink.startsWith("http")) {
                            chapLink = BASE_URL + chapLink;
                        }
                        // Each stored chapter link ends with ?mature=1, added after the absolute
                        // URL is built.
                        chapLink += "?mature=1";

                        final Chapter chap = new Chapter();
                        chap.setChapterName(chapName);
                        chap.setLink(chapLink);
                        chap.setSiteId(siteId);
                        lstChap.add(chap);

                    }

                    // set index
                    final int size = lstChap.size();
                    // Indexes count down in table order from size - 1 to 0: with 3 chapters the
                    // rows get 2, 1 and 0, so the bottom row of the table has index 0.
                    count = 1;
                    for (final Chapter chap : lstChap) {
                        chap.setChapterIndex(size - count);
                        count++;
                    }
                }

                mg.setListChapter(lstChap);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
            parseSuccess = false;
        }

        if (!parseSuccess) {
            throw new CrawlerException(SysMessage.getErrMsgParseMangaDetail(siteId));
        }
        return mg;
    }

    /**
     * Entries from getListChapterPage are already image URLs, so the page link is returned
     * unchanged.
     */
    @Override
    public String getImageUrl(final String pageLink) throws Exception {
        return pageLink;
    }

    // ------------------ READ MANGA -------------------------------

    @Override
    public MangaPaging getMangaSearchPaging(final String input) throws Exception {
        // Search results arrive in one response, so the paging is fixed at one page, tagged with
        // the query, with page 1 filled at once.
        final MangaPaging mangaPaging = new MangaPaging();
        mangaPaging.setSiteId(siteId);
        mangaPaging.setTag(input);
        mangaPaging.setTotalPage(1);

        final int page = 1;
        mangaPaging.setCurrentPage(page);
        mangaPaging.putListManga(page, getListMangaBySearch(input, 1));

        return mangaPaging;
    }

    /**
     * Posts the query as form field q to the search URL; page is not used, since one request
     * returns every result. All parse failures, including a missing div#mangaResults table, become
     * a CrawlerException.
     */
    @Override
    public ListManga getListMangaBySearch(final String input, final int page) throws Exception {
        final String html = getHtmlPostContent(ADVANCE_SEARCH_URL, new String[]{"q=" + input});

        final ListManga lstManga = new ListManga();
        try {
            final Document doc = Jsoup.parse(html);
            final Element elmTable = doc.select("div#mangaResults > table.cTable")
                    .first();
            final Elements elmTrs = elmTable.select("tr");

            int count = 0;
            for (final Element elmTr : elmTrs) {
                count++;
                // The first row is the table header.
                if (count == 1) {
                    continue;
                }

                // The leading ">" restricts the match to td cells that are direct children of this
                // row.
                final Element elmLink = elmTr.select(">td > a").first();
                String title = elmLink.text();

                // Unlike the other parsers, the sup text is removed wherever it occurs and kept as
                // chapter info: title "Name 5" with sup "5" gives title "Name" after trim and
                // chapInfo "5".
                final Element elmNote = elmLink.select("sup").first();
                String chapInfo = "";
                if (elmNote != null) {
                    final String note = elmNote.text();
                    title = title.replace(note, "").trim();
                    chapInfo = note;
                }

                String link = elmLink.attr("href");
                if (!link.startsWith("http")) {
                    link = BASE_URL + link;
                }

                final int status = Manga.STATUS_UNKNOWN;
                final Manga mg = new Manga(title, link, status);
                mg.setSiteId(siteId);
                mg.setChapterInfo(chapInfo);
                lstManga.add(mg);
            }

            return lstManga;
        } catch (final Exception ex) {
            ex.printStackTrace();
            throw new CrawlerException(SysMessage.getErrMsgParseListManga(siteId));
        }

    }

    /**
     * Reads genres from the list page: under the first div.rightContent, the third direct
     * div.rightBlock holds li > a links, each becoming a Catalog with an absolute URL. Fewer than
     * three blocks make get(2) throw, reported as CrawlerException.
     */
    @Override
    public ListCatalog getListCatalog() throws Exception {
        final ListCatalog lstCat = new ListCatalog();

        final String html = getHtmlContent(GENRE_URL);
        final Document document = Jsoup.parse(html);

        try {
            final Elements elmTmps = document.select("div.rightContent").first()
                    .select("> div.rightBlock");
            Element elmBoxGenres = null;

            // the third block holds the genres
            final int point = 0;
            if (point == 0) {
                elmBoxGenres = elmTmps.get(2);
            }

            final Elements elmGenres = elmBoxGenres.select("li > a");
            for (final Element elmGenre : elmGenres) {
                final String title = elmGenre.text();
                String searchUrl = elmGenre.attr("href");
                if (!searchUrl.startsWith("http")) {
                    searchUrl = BASE_URL + searchUrl;
                }
                lstCat.add(new Catalog(title, searchUrl));
            }

            return lstCat;
        } catch (final Exception ex) {
            ex.printStackTrace();
            throw new CrawlerException(SysMessage.getErrMsgParseMangaPaging(siteId));
        }
    }

    /**
     * Reads the popular list from the home page: the first ol.mangaList inside the first
     * right-hand block, one Manga per li that has a link. The list carries siteId on itself as
     * well as on each entry.
     */
    @Override
    public ListManga getListMostPopular() throws Exception {
        final ListManga lstManga = new ListManga();
        lstManga.setSiteId(siteId);

        final String html = getHtmlContent(BASE_URL);
        final Document doc = Jsoup.parse(html);
        final Element elmPopDiv = doc.select("div.rightContent > div.rightBlock").first();
        boolean parseSuccess = true;
        try {
            final Element elmList = elmPopDiv.select("ol.mangaList").first();
            final Elements elmPops = elmList.select("li");

            for (final Element elmPop : elmPops) {
                final Element elmLink = elmPop.select("a").first();
                if (elmLink == null) {
                    continue;
                }
                String linkUrl = elmLink.attr("href");
                if (!linkUrl.startsWith("http")) {
                    linkUrl = BASE_URL + linkUrl;
                }
                String title = elmLink.text();

                // Same sup trimming as getListMangaByCatalog: text from the last occurrence of the
                // sup text onward is dropped when that occurrence is past index 0.
                final Element elmSup = elmLink.select("sup").first();
                if (elmSup != null) {
                    final String sup = elmSup.text();
                    final int pos = title.lastIndexOf(sup);
                    if (pos > 0) {
                        title = title.substring(0, pos);
                    }
                }

                final int status = Manga.STATUS_UNKNOWN;
                final Manga mg = new Manga(title, linkUrl, status);
                mg.setSiteId(siteId);
                mg.setChapterInfo("");
                lstManga.add(mg);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
            parseSuccess = false;
        }

        // Fails only when the error left the list empty; if parsing broke midway, the entries read
        // so far are returned as a success.
        if (!parseSuccess && lstManga.size() == 0) {
            throw new CrawlerException(SysMessage.getErrMsgParsePopular(siteId));
        }
        return lstManga;
    }

    /**
     * Returns an empty list with no site id set and makes no request.
     */
    @Override
    public ListManga getListToday() throws Exception {
        final ListManga lstManga = new ListManga();
        return lstManga;
    }
}
