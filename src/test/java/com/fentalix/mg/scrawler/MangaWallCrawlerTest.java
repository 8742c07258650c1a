/*
 * Walks one site's crawler through each listing it offers in a single test, against pages served
 * by ServedSites: genre catalogs built as browse queries, a catalog's one page of series, a
 * series' details and chapters, a chapter's pages and image, the most-popular list, title search
 * and today's updates. A second test checks that a detail page lacking its info box raises the
 * site's parse error. Each test builds its own crawler from the site id, while SITE holds the base
 * URL that expected links are built from.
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

public class MangaWallCrawlerTest extends ServedSites {
	private static final String SITE = "http://mangawall.com";

	@Test
	public void walksTheSite() throws Exception {
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGA_WALL);

		// sorted by title, ignoring case; each sets its own genre to 1 and the others to 0
		ListCatalog catalogs = crawler.getListCatalog();
		assertEquals(2, catalogs.size());
		// Sorting without regard to case puts "action" ahead of "Comedy"; a case-sensitive sort
		// would put "Comedy" first, because uppercase letters order before lowercase ones.
		assertEquals("action", catalogs.get(0).getTitle());
		assertEquals(SITE + "/browse?title_range=0&title=&author_range=0&author=&artist_range=0&artist=&completed=0"
				+ "&yor_range=0&yor=&type=3&action=1&comedy=0", catalogs.get(0).getLink());
		assertEquals("Comedy", catalogs.get(1).getTitle());

		// one page holding both halves of the list; a page number changes nothing
		MangaPaging paging = crawler.getMangaCatalogPaging(catalogs.get(0).getLink());
		assertEquals(1, paging.getTotalPage());
		ListManga page1 = paging.getListMangaOfPage(1);
		assertEquals(2, page1.size());
		Manga alpha = page1.get(0);
		assertEquals(SITE + "/alpha", alpha.getLink());
		// A list entry carries a completion status and, as chapter info, the name of its newest
		// chapter.
		assertEquals(Manga.STATUS_INCOMPLETED, alpha.getCompletedStatus());
		assertEquals("Alpha 3", alpha.getChapterInfo());
		assertEquals(SITE + "/beta", page1.get(1).getLink());
		assertEquals(Manga.STATUS_COMPLETED, page1.get(1).getCompletedStatus());
		// Asking for page 2 of this one-page catalog still returns the list that starts with
		// Alpha.
		assertEquals("Alpha", crawler.getListMangaByCatalog(catalogs.get(0).getLink(), 2).get(0).getTitle());

		Manga manga = crawler.getMangaDetail(alpha.getLink(), "Alpha");
		assertEquals("Action", manga.getGenre());
		assertEquals("Ann Author", manga.getAuthor());
		assertEquals(Manga.STATUS_INCOMPLETED, manga.getCompletedStatus());
		assertEquals("About Alpha.", manga.getDescription());
		// the volume row is skipped and the year span cut from the name
		ListChapter chapters = manga.getListChapter();
		// Three chapters, newest first; the index is the count minus one minus the position, so
		// position 0 gets 2 and position 2 gets 0.
		assertEquals(3, chapters.size());
		assertEquals("Alpha 3", chapters.get(0).getChapterName());
		assertEquals(2, chapters.get(0).getChapterIndex());
		assertEquals("Alpha 1", chapters.get(2).getChapterName());
		assertEquals(0, chapters.get(2).getChapterIndex());

		List<String> pages = crawler.getListChapterPage(chapters.get(2).getLink());
		String chapter = SITE + "/alpha/1/";
		// Page links are the chapter link plus a bare page number, 1 to 3, with no trailing slash.
		assertEquals(Arrays.asList(chapter + "1", chapter + "2", chapter + "3"), pages);
		assertEquals(SITE + "/i/alpha-1-2.jpg", crawler.getImageUrl(pages.get(1)));

		ListManga popular = crawler.getListMostPopular();
		assertEquals(2, popular.size());
		assertEquals("Alpha 3", popular.get(0).getChapterInfo());
		assertEquals(SITE + "/gamma", popular.get(1).getLink());

		// search fills the title into the fixed browse query: one page of results
		MangaPaging search = crawler.getMangaSearchPaging("alpha");
		assertEquals(1, search.getTotalPage());
		assertEquals(SITE + "/alpha", search.getListMangaOfPage(1).get(0).getLink());
		// the search text is URL-encoded, so "a & b" is one name
		assertEquals("Beta", crawler.getMangaSearchPaging("a & b").getListMangaOfPage(1).get(0).getTitle());

		// only items with a heading are updates
		ListManga today = crawler.getListToday();
		assertEquals(2, today.size());
		assertEquals("Gamma", today.get(0).getTitle());
		assertEquals(SITE + "/alpha", today.get(1).getLink());
	}

	@Test
	public void detailPageWithoutInfoBoxFails() throws Exception {
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGA_WALL);
		CrawlerException e = assertThrows(CrawlerException.class, () -> crawler.getMangaDetail(SITE + "/broken", "Broken"));
		assertEquals(SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_MANGA_WALL), e.getMessage());
	}
}
