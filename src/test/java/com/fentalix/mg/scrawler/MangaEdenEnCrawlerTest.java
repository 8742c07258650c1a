/*
 * Drives the crawler that SiteManager returns for SITE_MANGA_EDEN_EN through one walk. The walk
 * covers catalogs, paging of one genre, its second page, a manga's detail and chapters, the page
 * links of the oldest chapter, one image URL, and search. Each step feeds its result into the
 * next. A second test checks that a detail page lacking the expected column raises the site's
 * detail parse message. Each test fetches its own crawler.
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

/** The screens offer no Most popular and no Last updates for this site. */
public class MangaEdenEnCrawlerTest extends ServedSites {
	/**
	 * Base for the expected links; results are compared as full absolute URLs.
	 */
	private static final String SITE = "http://www.mangaeden.com";

	@Test
	public void walksTheSite() throws Exception {
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGA_EDEN_EN);

		ListCatalog catalogs = crawler.getListCatalog();
		assertEquals(3, catalogs.size());
		assertEquals("All", catalogs.get(0).getTitle());
		assertEquals(SITE + "/en-directory/", catalogs.get(0).getLink());
		assertEquals("Action", catalogs.get(1).getTitle());
		// Genres are addressed through categoriesInc in the directory query.
		assertEquals(SITE + "/en-directory/?categoriesInc=1", catalogs.get(1).getLink());

		// the link before "Next" holds the last page
		MangaPaging paging = crawler.getMangaCatalogPaging(catalogs.get(1).getLink());
		assertEquals(2, paging.getTotalPage());
		ListManga page1 = paging.getListMangaOfPage(1);
		assertEquals(2, page1.size());
		Manga alpha = page1.get(0);
		assertEquals(SITE + "/en/en-manga/alpha/", alpha.getLink());
		// The listing flags Alpha as ongoing and Beta as completed, and keeps Alpha's chapter
		// count as the text "Chapters 3".
		assertEquals(Manga.STATUS_INCOMPLETED, alpha.getCompletedStatus());
		assertEquals("Chapters 3", alpha.getChapterInfo());
		assertEquals(SITE + "/en/en-manga/beta/", page1.get(1).getLink());
		assertEquals(Manga.STATUS_COMPLETED, page1.get(1).getCompletedStatus());
		// The second catalog page is read directly by number and holds Gamma first.
		assertEquals("Gamma", crawler.getListMangaByCatalog(catalogs.get(1).getLink(), 2).get(0).getTitle());

		// The detail link comes from the listing just read, so a wrong listing link also shows up
		// here.
		Manga manga = crawler.getMangaDetail(alpha.getLink(), "Alpha");
		assertEquals("http://www.mangaeden.com/cover/alpha.jpg", manga.getUrlImgCover());
		assertEquals("Ann Author", manga.getAuthor());
		assertEquals("About Alpha.", manga.getDescription());
		ListChapter chapters = manga.getListChapter();
		// Three chapters, newest first, with indexes from 2 down to 0.
		assertEquals(3, chapters.size());
		assertEquals("Ch 3", chapters.get(0).getChapterName());
		assertEquals(2, chapters.get(0).getChapterIndex());
		assertEquals("Ch 1", chapters.get(2).getChapterName());
		assertEquals(0, chapters.get(2).getChapterIndex());

		// the chapter link is page 1; the links "1" and "Next" are left out
		String chapter = SITE + "/en/en-manga/alpha/1/";
		// chapters.get(2) is the oldest chapter; its three pages are expected under
		// SITE/en/en-manga/alpha/1/.
		List<String> pages = crawler.getListChapterPage(chapters.get(2).getLink());
		assertEquals(Arrays.asList(chapter + "1/", chapter + "2/", chapter + "3/"), pages);
		// The second page URL resolves to the image of page 2 of chapter 1.
		assertEquals(SITE + "/i/alpha-1-2.jpg", crawler.getImageUrl(pages.get(1)));

		// results without pagination are one page; rows without a link are skipped
		MangaPaging search = crawler.getMangaSearchPaging("a");
		assertEquals(1, search.getTotalPage());
		assertEquals(2, search.getListMangaOfPage(1).size());
		assertEquals("Gamma", search.getListMangaOfPage(1).get(1).getTitle());
		// the search text is sent encoded; a catalog without pagination is one page too
		assertEquals(2, crawler.getMangaSearchPaging("A & B").getListMangaOfPage(1).size());
		// The third catalog is the one without pagination.
		MangaPaging few = crawler.getMangaCatalogPaging(catalogs.get(2).getLink());
		assertEquals(1, few.getTotalPage());
		assertEquals("Gamma", few.getListMangaOfPage(1).get(0).getTitle());
	}

	@Test
	public void detailPageWithoutRightColumnFails() throws Exception {
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGA_EDEN_EN);
		// The message is compared whole, so the crawler must throw the detail parse text built for
		// this site.
		CrawlerException e = assertThrows(CrawlerException.class, () -> crawler.getMangaDetail(SITE + "/en/en-manga/broken/", "Broken"));
		assertEquals(SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_MANGA_EDEN_EN), e.getMessage());
	}
}
