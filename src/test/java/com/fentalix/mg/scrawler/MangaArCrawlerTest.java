/*
 * Walks the crawler that SiteManager returns for SITE_MANGA_AR through its reading steps. These
 * are the genre catalog, a catalog page, a manga's detail with its chapters, a chapter's page
 * links and one image URL, the most popular list and search. The last test covers the exceptions
 * raised when a page lacks the block a step needs. One crawler is fetched in the @BeforeClass
 * method and shared by every test. The mangas helper flattens a manga list into one string, so a
 * whole list is checked in a single assertion.
 */
package com.fentalix.mg.scrawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fentalix.mg.scrawler.common.CrawlerException;
import com.fentalix.mg.scrawler.common.SysMessage;
import com.fentalix.mg.scrawler.entities.Catalog;
import com.fentalix.mg.scrawler.entities.Chapter;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.scrawler.entities.MangaPaging;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MangaArCrawlerTest extends ServedSites {
	/**
	 * The same id feeds SiteManager and the SysMessage lookups, so the expected error texts are
	 * built for the site the crawler reads.
	 */
	private static final int SITE = SiteManager.SITE_MANGA_AR;
	/**
	 * Set once before any test runs and read by all of them.
	 */
	private static BaseCrawler crawler;

	@BeforeClass
	public static void crawler() throws Exception {
		crawler = SiteManager.getCrawler(SITE);
	}

	private static String mangas(List<Manga> list) {
		StringBuilder text = new StringBuilder();
		for (Manga mg : list) {
			text.append(mg.getTitle()).append(' ').append(mg.getLink()).append(' ').append(mg.getSiteId()).append(';');
		}
		return text.toString();
	}

	@Test
	public void catalogSortedIgnoringCaseWithCountsStripped() throws Exception {
		List<Catalog> cats = crawler.getListCatalog();
		assertEquals(2, cats.size());
		// Lower-case "action" ahead of "Drama" only holds if the sort ignores case; a
		// case-sensitive order would put "Drama" first.
		assertEquals("action", cats.get(0).getTitle());
		assertEquals("http://manga-ar.net/genre/a/", cats.get(0).getLink());
		assertEquals("Drama", cats.get(1).getTitle());
	}

	@Test
	public void catalogIsOnePage() throws Exception {
		MangaPaging paging = crawler.getMangaCatalogPaging("http://manga-ar.net/genre/a/");
		// A catalog with no further pages reports a total of 1, not 0, and its mangas are read as
		// page 1.
		assertEquals(1, paging.getTotalPage());
		assertEquals("One http://manga-ar.net/manga/one/ 20;Two http://manga-ar.net/manga/two/ 20;",
				mangas(paging.getListMangaOfPage(1)));
	}

	@Test
	public void detailChaptersPagesAndImage() throws Exception {
		Manga mg = crawler.getMangaDetail("http://manga-ar.net/manga/one/", "One");
		assertEquals("One", mg.getTitle());
		assertEquals("http://manga-ar.net/c/one.jpg", mg.getUrlImgCover());
		assertEquals("Action", mg.getGenre());
		assertEquals("Oda", mg.getAuthor());
		assertEquals("About one", mg.getDescription());
		assertEquals(2, mg.getTotalChapter());
		// Chapters come newest first while the index counts from the oldest: of two chapters the
		// newest has index 1 and the oldest 0.
		Chapter newest = mg.getListChapter().get(0);
		Chapter oldest = mg.getListChapter().get(1);
		assertEquals("One 2 http://manga-ar.net/manga/one/2/ 1", newest.getChapterName() + " " + newest.getLink() + " " + newest.getChapterIndex());
		assertEquals("One 1 http://manga-ar.net/manga/one/1/ 0", oldest.getChapterName() + " " + oldest.getLink() + " " + oldest.getChapterIndex());

		List<String> pages = crawler.getListChapterPage(newest.getLink());
		// Each page has its own URL below the chapter link; getImageUrl then turns the first of
		// them into the image address.
		assertEquals(Arrays.asList("http://manga-ar.net/manga/one/2/1/", "http://manga-ar.net/manga/one/2/2/"), pages);
		assertEquals("http://manga-ar.net/i/one-2-1.jpg", crawler.getImageUrl(pages.get(0)));
	}

	@Test
	public void popularAndSearchThatPostsThenReads() throws Exception {
		assertEquals("One http://manga-ar.net/manga/one/ 20;Two http://manga-ar.net/manga/two/ 20;",
				mangas(crawler.getListMostPopular()));
		MangaPaging found = crawler.getMangaSearchPaging("one");
		// A single page of results, holding only the manga that matches.
		assertEquals(1, found.getTotalPage());
		assertEquals("One http://manga-ar.net/manga/one/ 20;", mangas(found.getListMangaOfPage(1)));
		// the search text is sent encoded
		assertEquals("One http://manga-ar.net/manga/one/ 20;", mangas(crawler.getMangaSearchPaging("One & Co").getListMangaOfPage(1)));
	}

	@Test
	public void pagesWithoutTheirBlockFailWithTheSiteMessage() {
		// the genre list has no detail panel, the image page no page list, the chapter page no image
		CrawlerException e = assertThrows(CrawlerException.class, () -> crawler.getMangaDetail("http://manga-ar.net/genre/a/", "x"));
		assertEquals(SysMessage.getErrMsgParseMangaDetail(SITE), e.getMessage());
		// A page URL passed where a chapter is expected fails with the chapter message, and a
		// chapter URL passed as a page below fails with the page message.
		e = assertThrows(CrawlerException.class, () -> crawler.getListChapterPage("http://manga-ar.net/manga/one/2/1/"));
		assertEquals(SysMessage.getErrMsgParseChapter(SITE), e.getMessage());
		e = assertThrows(CrawlerException.class, () -> crawler.getImageUrl("http://manga-ar.net/manga/one/2/"));
		assertEquals(SysMessage.getErrMsgParsePage(SITE), e.getMessage());
	}
}
