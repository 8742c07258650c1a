/*
 * Drives the crawler that SiteManager returns for SITE_MANGA_FOX through one walk of the site. It
 * reads catalogs, a genre's paging and its second page, and the detail of an ongoing and of a
 * licensed series. It then reads one chapter's page links and an image URL, the most popular list,
 * today's updates, and a search over two pages. Results of one step feed the next, so the detail
 * is read through a link taken from the listing. A second test checks the detail parse message for
 * a page without the title block.
 */
package com.fentalix.mg.scrawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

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

public class MangaFoxCrawlerTest extends ServedSites {
	private static final String SITE = "http://www.mangafox.me";

	@Test
	public void walksTheSite() throws Exception {
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGA_FOX);

		ListCatalog catalogs = crawler.getListCatalog();
		assertEquals(2, catalogs.size());
		assertEquals("Action", catalogs.get(0).getTitle());
		// Genres open as a search query with options rather than as a directory path.
		assertEquals(SITE + "/search.php?action=1&advopts=1", catalogs.get(0).getLink());
		assertEquals("Comedy", catalogs.get(1).getTitle());

		// the item before "next" holds the last page
		MangaPaging paging = crawler.getMangaCatalogPaging(catalogs.get(0).getLink());
		assertEquals(2, paging.getTotalPage());
		ListManga page1 = paging.getListMangaOfPage(1);
		assertEquals(2, page1.size());
		Manga alpha = page1.get(0);
		assertEquals(SITE + "/manga/alpha/", alpha.getLink());
		// Status comes from the listing itself, Alpha ongoing and Beta completed, before any
		// detail page is read.
		assertEquals(Manga.STATUS_INCOMPLETED, alpha.getCompletedStatus());
		assertEquals("Chapters 3", alpha.getChapterInfo());
		assertEquals(SITE + "/manga/beta/", page1.get(1).getLink());
		assertEquals(Manga.STATUS_COMPLETED, page1.get(1).getCompletedStatus());
		assertEquals("Gamma", crawler.getListMangaByCatalog(catalogs.get(0).getLink(), 2).get(0).getTitle());

		// The title argument is empty, so the asserted "Alpha" has to come from the detail page.
		Manga manga = crawler.getMangaDetail(alpha.getLink(), "");
		assertEquals("Alpha", manga.getTitle());
		assertEquals("2010", manga.getTimeReleased());
		assertEquals("Ann Author", manga.getAuthor());
		assertEquals("Action", manga.getGenre());
		assertEquals("About Alpha.", manga.getDescription());
		assertEquals(Manga.STATUS_INCOMPLETED, manga.getCompletedStatus());
		// chapters of all volumes, named by h3 or h4, newest first
		ListChapter chapters = manga.getListChapter();
		// Three chapters across volumes, indexes 2 down to 0 from the newest.
		assertEquals(3, chapters.size());
		assertEquals("Alpha 3", chapters.get(0).getChapterName());
		assertEquals(2, chapters.get(0).getChapterIndex());
		assertEquals("Alpha 2", chapters.get(1).getChapterName());
		assertEquals("Alpha 1", chapters.get(2).getChapterName());
		assertEquals(0, chapters.get(2).getChapterIndex());

		// a licensed series has no chapters
		Manga licensed = crawler.getMangaDetail(SITE + "/manga/licensed/", "Licensed");
		// A licensed series keeps its status and the licensed flag but yields an empty chapter
		// list rather than a failure.
		assertTrue(licensed.isLicensed());
		assertEquals(Manga.STATUS_COMPLETED, licensed.getCompletedStatus());
		assertEquals(0, licensed.getListChapter().size());

		// the comments page is left out
		List<String> pages = crawler.getListChapterPage(chapters.get(2).getLink());
		String chapter = SITE + "/manga/alpha/c001/";
		// Pages are numbered n.html under the chapter folder, from 1 to 3 here.
		assertEquals(Arrays.asList(chapter + "1.html", chapter + "2.html", chapter + "3.html"), pages);
		assertEquals(SITE + "/i/alpha-1-2.jpg", crawler.getImageUrl(pages.get(1)));

		ListManga popular = crawler.getListMostPopular();
		assertEquals(2, popular.size());
		assertEquals(SITE + "/manga/gamma/", popular.get(1).getLink());
		// Popular entries carry the latest chapter as chapter info.
		assertEquals("Gamma 2", popular.get(1).getChapterInfo());

		ListManga today = crawler.getListToday();
		assertEquals(2, today.size());
		assertEquals("Gamma 2", today.get(0).getChapterInfo());
		assertEquals("Today", today.get(0).getLastUpdateTime());
		assertEquals(SITE + "/manga/alpha/", today.get(1).getLink());
		// An update row without chapter text leaves chapter info null, while its update time is
		// still read.
		assertNull(today.get(1).getChapterInfo());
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
	public void detailPageWithoutTitleBlockFails() throws Exception {
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGA_FOX);
		// The detail page for "broken" lacks the title block; the message must equal the site's
		// detail parse text.
		CrawlerException e = assertThrows(CrawlerException.class, () -> crawler.getMangaDetail(SITE + "/manga/broken/", "Broken"));
		assertEquals(SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_MANGA_FOX), e.getMessage());
	}
}
