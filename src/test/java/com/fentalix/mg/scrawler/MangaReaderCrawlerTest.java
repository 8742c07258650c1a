/*
 * Drives the crawler that SiteManager returns for SITE_MANGA_READER through one walk. It reads
 * genres, the paging of two genres, and a manga's detail and chapters. It then reads one chapter's
 * page links and image, the most popular list, today's updates spread over more than one table,
 * and a search over two pages. Links in these results carry no trailing slash. A second test
 * checks the detail parse message for a page without its properties block.
 */
package com.fentalix.mg.scrawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fentalix.mg.scrawler.common.CrawlerException;
import com.fentalix.mg.scrawler.common.SysMessage;
import com.fentalix.mg.scrawler.entities.ListCatalog;
import com.fentalix.mg.scrawler.entities.ListChapter;
import com.fentalix.mg.scrawler.entities.ListManga;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.scrawler.entities.MangaPaging;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MangaReaderCrawlerTest extends ServedSites {
	private static final String SITE = "http://www.mangareader.net";

	@Test
	public void walksTheSite() throws Exception {
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGA_READER);

		ListCatalog catalogs = crawler.getListCatalog();
		assertEquals(2, catalogs.size());
		assertEquals("Comedy", catalogs.get(1).getTitle());
		// Genre links are search queries that carry the genre as a parameter.
		assertEquals(SITE + "/search/?genre=01&w=&rd=0&status=0&order=0", catalogs.get(1).getLink());

		// the last pager link's offset 30 makes two pages; a catalog without a pager has one
		MangaPaging paging = crawler.getMangaCatalogPaging(catalogs.get(0).getLink());
		// The first genre has a pager and two pages.
		assertEquals(2, paging.getTotalPage());
		ListManga page1 = paging.getListMangaOfPage(1);
		assertEquals(2, page1.size());
		Manga alpha = page1.get(0);
		assertEquals("Alpha", alpha.getTitle());
		assertEquals(SITE + "/alpha", alpha.getLink());
		// Status is read from the listing, Alpha ongoing and Beta completed.
		assertEquals(Manga.STATUS_INCOMPLETED, alpha.getCompletedStatus());
		assertEquals(Manga.STATUS_COMPLETED, page1.get(1).getCompletedStatus());
		Manga gamma = crawler.getListMangaByCatalog(catalogs.get(0).getLink(), 2).get(0);
		assertEquals("Gamma", gamma.getTitle());
		// the count is the text before the non-breaking space
		assertEquals(2, gamma.getTotalChapter());
		// The second genre has no pager and reports 1 page.
		assertEquals(1, crawler.getMangaCatalogPaging(catalogs.get(1).getLink()).getTotalPage());

		// An empty title is passed, so "Alpha" must come from the detail page.
		Manga manga = crawler.getMangaDetail(alpha.getLink(), "");
		assertEquals("Alpha", manga.getTitle());
		assertEquals("Ann Author", manga.getAuthor());
		assertEquals(Manga.STATUS_INCOMPLETED, manga.getCompletedStatus());
		assertEquals("About Alpha.", manga.getDescription());
		ListChapter chapters = manga.getListChapter();
		assertEquals(3, chapters.size());
		assertEquals("Alpha 3", chapters.get(0).getChapterName());
		assertEquals(2, chapters.get(0).getChapterIndex());
		assertEquals("Alpha 1", chapters.get(2).getChapterName());
		assertEquals(0, chapters.get(2).getChapterIndex());
		// This chapter link is the manga link plus the chapter number: /alpha and then /1.
		assertEquals(SITE + "/alpha/1", chapters.get(2).getLink());

		List<String> pages = crawler.getListChapterPage(chapters.get(2).getLink());
		// Page 1 is the chapter link itself, and later pages append their number: /alpha/1/2 and
		// /alpha/1/3.
		assertEquals(Arrays.asList(SITE + "/alpha/1", SITE + "/alpha/1/2", SITE + "/alpha/1/3"), pages);
		assertEquals(SITE + "/i/alpha-1-2.jpg", crawler.getImageUrl(pages.get(1)));

		ListManga popular = crawler.getListMostPopular();
		assertEquals(2, popular.size());
		assertEquals(SITE + "/gamma", popular.get(1).getLink());
		// Popular entries carry the latest chapter as chapter info.
		assertEquals("Gamma 2", popular.get(1).getChapterInfo());

		// the first updates table keeps its time in column c2, the others in c4
		ListManga today = crawler.getListToday();
		assertEquals(2, today.size());
		// Each row takes the time from its own table's column, so both "Today" and "Yesterday"
		// come through.
		assertEquals("Today", today.get(0).getLastUpdateTime());
		assertEquals(SITE + "/beta", today.get(1).getLink());
		assertEquals("Yesterday", today.get(1).getLastUpdateTime());

		MangaPaging search = crawler.getMangaSearchPaging("a");
		assertEquals(2, search.getTotalPage());
		assertEquals("Gamma", search.getListMangaOfPage(1).get(1).getTitle());
		// Page 2 of the search is read directly by query and page number.
		assertEquals("Beta", crawler.getListMangaBySearch("a", 2).get(0).getTitle());
		// the search text is URL-encoded, so "a & b" is one name
		assertEquals("Beta", crawler.getMangaSearchPaging("a & b").getListMangaOfPage(1).get(0).getTitle());
	}

	@Test
	public void detailPageWithoutPropertiesFails() throws Exception {
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGA_READER);
		// An empty title and a page without properties; the message must equal the site's detail
		// parse text.
		CrawlerException e = assertThrows(CrawlerException.class, () -> crawler.getMangaDetail(SITE + "/broken", ""));
		assertEquals(SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_MANGA_READER), e.getMessage());
	}
}
