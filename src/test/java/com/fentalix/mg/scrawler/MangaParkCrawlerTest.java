/*
 * Drives the crawler that SiteManager returns for SITE_MANGA_PARK through one walk. It reads
 * genres, a genre's paging and its second page, and a manga's detail and chapters. It then reads
 * one chapter's page links and image, the most popular list, today's updates, and search. In this
 * site's results the manga links have no trailing slash, and an absent chapter info is an empty
 * string rather than null. A second test checks the detail parse message for a page without the
 * info table.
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

public class MangaParkCrawlerTest extends ServedSites {
	private static final String SITE = "http://www.mangapark.com";

	@Test
	public void walksTheSite() throws Exception {
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGA_PARK);

		// genres are sorted by title, ignoring case
		ListCatalog catalogs = crawler.getListCatalog();
		assertEquals(2, catalogs.size());
		// "action" stays lower-case, so titles are kept as read and only the comparison ignores
		// case.
		assertEquals("action", catalogs.get(0).getTitle());
		// Each genre opens as a search with the genre name and hide-summary in the query.
		assertEquals(SITE + "/search?genres=action&hide-summary", catalogs.get(0).getLink());
		assertEquals("Comedy", catalogs.get(1).getTitle());

		// the total is the number after "/" in the last option
		MangaPaging paging = crawler.getMangaCatalogPaging(catalogs.get(0).getLink());
		// Here the last option yields a total of 2.
		assertEquals(2, paging.getTotalPage());
		ListManga page1 = paging.getListMangaOfPage(1);
		assertEquals(2, page1.size());
		assertEquals(SITE + "/manga/alpha", page1.get(0).getLink());
		// Alpha's chapter info holds its rating text; Beta has none and gets "" rather than null.
		assertEquals("Rate 4.5", page1.get(0).getChapterInfo());
		assertEquals(SITE + "/manga/beta", page1.get(1).getLink());
		assertEquals("", page1.get(1).getChapterInfo());
		// Page 2 is read directly by number and starts with Gamma.
		assertEquals("Gamma", crawler.getListMangaByCatalog(catalogs.get(0).getLink(), 2).get(0).getTitle());

		Manga manga = crawler.getMangaDetail(page1.get(0).getLink(), "Alpha");
		assertEquals("Ann Author", manga.getAuthor());
		assertEquals("Action", manga.getGenre());
		// Status comes from the detail page's info table.
		assertEquals(Manga.STATUS_INCOMPLETED, manga.getCompletedStatus());
		assertEquals("About Alpha.", manga.getDescription());
		// chapters of all volumes, in page order, newest first
		ListChapter chapters = manga.getListChapter();
		assertEquals(3, chapters.size());
		assertEquals("Ch 3", chapters.get(0).getChapterName());
		// Indexes run from 2 for the newest down to 0.
		assertEquals(2, chapters.get(0).getChapterIndex());
		assertEquals("Ch 1", chapters.get(2).getChapterName());
		assertEquals(0, chapters.get(2).getChapterIndex());

		// page links replace the chapter link's last segment with 1 up to _page_total
		List<String> pages = crawler.getListChapterPage(chapters.get(2).getLink());
		String chapter = SITE + "/manga/alpha/c1/";
		// Three pages are expected, so _page_total is 3 here: c1/1, c1/2, c1/3.
		assertEquals(Arrays.asList(chapter + "1", chapter + "2", chapter + "3"), pages);
		assertEquals(SITE + "/i/alpha-1-2.jpg", crawler.getImageUrl(pages.get(1)));

		ListManga popular = crawler.getListMostPopular();
		assertEquals(2, popular.size());
		// Popular rows carry their latest chapter as chapter info, or "" when there is none.
		assertEquals("Ch 3", popular.get(0).getChapterInfo());
		assertEquals(SITE + "/manga/beta", popular.get(1).getLink());
		assertEquals("", popular.get(1).getChapterInfo());

		ListManga today = crawler.getListToday();
		assertEquals(2, today.size());
		// Updates keep the page order, Gamma first.
		assertEquals("Gamma", today.get(0).getTitle());
		assertEquals(SITE + "/manga/alpha", today.get(1).getLink());

		MangaPaging search = crawler.getMangaSearchPaging("a");
		// One page of search results holding two mangas.
		assertEquals(1, search.getTotalPage());
		assertEquals(2, search.getListMangaOfPage(1).size());
		assertEquals("Gamma", search.getListMangaOfPage(1).get(1).getTitle());
		// the search text is URL-encoded, so "a & b" is one name
		assertEquals("Beta", crawler.getMangaSearchPaging("a & b").getListMangaOfPage(1).get(0).getTitle());
	}

	@Test
	public void detailPageWithoutInfoTableFails() throws Exception {
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGA_PARK);
		// The message is compared whole against the site's detail parse text.
		CrawlerException e = assertThrows(CrawlerException.class, () -> crawler.getMangaDetail(SITE + "/manga/broken", "Broken"));
		assertEquals(SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_MANGA_PARK), e.getMessage());
	}
}
