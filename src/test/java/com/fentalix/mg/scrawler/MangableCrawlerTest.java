/*
 * Runs one site's crawler through its catalogs, paged series lists, series details and chapters,
 * chapter pages and image, popular list, today's updates and paged search, against pages served by
 * ServedSites. A second test checks that a detail page without its sidebar raises the site's parse
 * error. Catalogs and searches here span two pages, so page 2 is fetched separately with
 * getListMangaByCatalog and getListMangaBySearch and is expected to start with a different series
 * than page 1.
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

public class MangableCrawlerTest extends ServedSites {
	private static final String SITE = "http://mangable.com";

	@Test
	public void walksTheSite() throws Exception {
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGABLE);

		ListCatalog catalogs = crawler.getListCatalog();
		assertEquals(2, catalogs.size());
		assertEquals("Action", catalogs.get(0).getTitle());
		// A genre's catalog link is the search path with that genre's flag set to 1.
		assertEquals(SITE + "/search/?action=1", catalogs.get(0).getLink());
		assertEquals("Comedy", catalogs.get(1).getTitle());

		// the item before "Next" holds the last page
		MangaPaging paging = crawler.getMangaCatalogPaging(catalogs.get(0).getLink());
		assertEquals(2, paging.getTotalPage());
		ListManga page1 = paging.getListMangaOfPage(1);
		assertEquals(2, page1.size());
		Manga alpha = page1.get(0);
		assertEquals(SITE + "/alpha/", alpha.getLink());
		assertEquals(Manga.STATUS_INCOMPLETED, alpha.getCompletedStatus());
		// Chapter info on a catalog entry is the chapter count text, "Chapters 3", not a chapter
		// name.
		assertEquals("Chapters 3", alpha.getChapterInfo());
		assertEquals(SITE + "/beta/", page1.get(1).getLink());
		assertEquals(Manga.STATUS_COMPLETED, page1.get(1).getCompletedStatus());
		// Page 2 of the catalog starts with Gamma, a series not on page 1.
		assertEquals("Gamma", crawler.getListMangaByCatalog(catalogs.get(0).getLink(), 2).get(0).getTitle());

		Manga manga = crawler.getMangaDetail(alpha.getLink(), "Alpha");
		assertEquals(SITE + "/cover/alpha.jpg", manga.getUrlImgCover());
		assertEquals("Ann Author", manga.getAuthor());
		assertEquals("2010", manga.getTimeReleased());
		assertEquals("Action", manga.getGenre());
		assertEquals("About Alpha.", manga.getDescription());
		ListChapter chapters = manga.getListChapter();
		assertEquals(3, chapters.size());
		assertEquals("Alpha 3", chapters.get(0).getChapterName());
		// The index runs from the oldest: with three chapters listed newest first, the first gets
		// 2 and the last 0.
		assertEquals(2, chapters.get(0).getChapterIndex());
		assertEquals("Alpha 1", chapters.get(2).getChapterName());
		assertEquals(0, chapters.get(2).getChapterIndex());

		// the page path comes from the selector's onchange, the page number from each option
		List<String> pages = crawler.getListChapterPage(chapters.get(2).getLink());
		String chapter = SITE + "/alpha/1/";
		// Each page link ends in the page number and a slash, so page 2 is the chapter link plus
		// "2/".
		assertEquals(Arrays.asList(chapter + "1/", chapter + "2/", chapter + "3/"), pages);
		assertEquals(SITE + "/i/alpha-1-2.jpg", crawler.getImageUrl(pages.get(1)));

		ListManga popular = crawler.getListMostPopular();
		assertEquals(2, popular.size());
		assertEquals("Gamma", popular.get(0).getTitle());
		assertEquals(SITE + "/alpha/", popular.get(1).getLink());

		// the manga link is the chapter link's first segment; the time is shown as chapter info
		ListManga today = crawler.getListToday();
		assertEquals(2, today.size());
		assertEquals("Gamma", today.get(0).getTitle());
		assertEquals(SITE + "/gamma/", today.get(0).getLink());
		assertEquals("Today", today.get(0).getChapterInfo());
		assertEquals(SITE + "/alpha/", today.get(1).getLink());

		MangaPaging search = crawler.getMangaSearchPaging("a");
		assertEquals(2, search.getTotalPage());
		// Both result pages of the search "a" are read: Gamma is second on page 1 and Beta first
		// on page 2.
		assertEquals("Gamma", search.getListMangaOfPage(1).get(1).getTitle());
		assertEquals("Beta", crawler.getListMangaBySearch("a", 2).get(0).getTitle());
		// the search text is URL-encoded, so "a & b" is one name
		assertEquals("Beta", crawler.getMangaSearchPaging("a & b").getListMangaOfPage(1).get(0).getTitle());
	}

	@Test
	public void detailPageWithoutSidebarFails() throws Exception {
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGABLE);
		CrawlerException e = assertThrows(CrawlerException.class, () -> crawler.getMangaDetail(SITE + "/broken/", "Broken"));
		assertEquals(SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_MANGABLE), e.getMessage());
	}
}
