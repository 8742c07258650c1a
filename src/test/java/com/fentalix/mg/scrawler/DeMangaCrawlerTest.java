/*
 * Tests the DeManga crawler against the pages it reads. It covers a genre catalog sorted ignoring
 * case, two-page paging, manga detail with chapters, chapter pages and the image address, the
 * popular list and search. It also covers the three parse errors raised when a page lacks the
 * block a call needs. One crawler is built before all tests and shared by them.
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

public class DeMangaCrawlerTest extends ServedSites {
	private static final int SITE = SiteManager.SITE_DE_MANGA;
	private static BaseCrawler crawler;

	@BeforeClass
	public static void crawler() throws Exception {
		crawler = SiteManager.getCrawler(SITE);
	}

	/**
	 * Renders each manga as title, link and chapter info separated by '|', each entry ending in
	 * ';'. An empty chapter info shows as "||"-style adjacent bars.
	 */
	private static String mangas(List<Manga> list) {
		StringBuilder text = new StringBuilder();
		for (Manga mg : list) {
			text.append(mg.getTitle()).append('|').append(mg.getLink()).append('|').append(mg.getChapterInfo()).append(';');
		}
		return text.toString();
	}

	@Test
	public void catalogSortedIgnoringCasePagingAndPageTwo() throws Exception {
		List<Catalog> cats = crawler.getListCatalog();
		// "accion" comes before "Drama" only because case is ignored; a case-sensitive sort would
		// put "Drama" first, since 'D' sorts before 'a'.
		assertEquals(2, cats.size());
		assertEquals("accion http://www.demanga.com/manga-list/category/accion/", cats.get(0).getTitle() + " " + cats.get(0).getLink());
		assertEquals("Drama http://www.demanga.com/manga-list/category/drama/", cats.get(1).getTitle() + " " + cats.get(1).getLink());

		// the last pager link names the last page
		MangaPaging paging = crawler.getMangaCatalogPaging(cats.get(0).getLink());
		assertEquals(2, paging.getTotalPage());
		// No chapter info is read from catalog pages, so each entry ends in an empty field.
		assertEquals("Uno|http://www.demanga.com/manga/uno/|;Dos|http://www.demanga.com/manga/dos/|;", mangas(paging.getListMangaOfPage(1)));
		assertEquals("Tres|http://www.demanga.com/manga/tres/|;", mangas(crawler.getListMangaByCatalog(cats.get(0).getLink(), 2)));
	}

	@Test
	public void detailChaptersFromTheFirstChapterPagesAndImage() throws Exception {
		Manga mg = crawler.getMangaDetail("http://www.demanga.com/manga/uno/", "Uno");
		assertEquals("Uno", mg.getTitle());
		assertEquals("http://www.demanga.com/c/uno.jpg", mg.getUrlImgCover());
		assertEquals("Sobre uno", mg.getDescription());
		assertEquals("Accion", mg.getGenre());
		// Two chapters, listed newest first with indexes counted from the oldest at 0.
		assertEquals(2, mg.getTotalChapter());
		Chapter newest = mg.getListChapter().get(0);
		Chapter oldest = mg.getListChapter().get(1);
		assertEquals("Uno 2 http://www.demanga.com/manga/uno/2/ 1", newest.getChapterName() + " " + newest.getLink() + " " + newest.getChapterIndex());
		assertEquals("Uno 1 http://www.demanga.com/manga/uno/1/ 0", oldest.getChapterName() + " " + oldest.getLink() + " " + oldest.getChapterIndex());

		List<String> pages = crawler.getListChapterPage(newest.getLink());
		// Page links append the page number and a slash to the chapter link. The image is read
		// from page 2 of the chapter.
		assertEquals(Arrays.asList("http://www.demanga.com/manga/uno/2/1/", "http://www.demanga.com/manga/uno/2/2/"), pages);
		assertEquals("http://www.demanga.com/i/uno-2-2.jpg", crawler.getImageUrl(pages.get(1)));
	}

	@Test
	public void popularAndSearch() throws Exception {
		// The popular list carries the latest chapter name as chapter info where the page gives
		// one, here "Uno 2" for Uno and nothing for Dos.
		assertEquals("Uno|http://www.demanga.com/manga/uno/|Uno 2;Dos|http://www.demanga.com/manga/dos/|;", mangas(crawler.getListMostPopular()));
		MangaPaging found = crawler.getMangaSearchPaging("uno");
		assertEquals(1, found.getTotalPage());
		assertEquals("Uno|http://www.demanga.com/manga/uno/|;", mangas(found.getListMangaOfPage(1)));
		// the search text is sent encoded
		assertEquals("Uno|http://www.demanga.com/manga/uno/|;", mangas(crawler.getMangaSearchPaging("Uno & Co").getListMangaOfPage(1)));
	}

	@Test
	public void pagesWithoutTheirBlockFailWithTheSiteMessage() {
		// a manga list has no manga detail, a manga page no page selector nor image
		CrawlerException e = assertThrows(CrawlerException.class, () -> crawler.getMangaDetail("http://www.demanga.com/manga-list/search/uno/", "x"));
		assertEquals(SysMessage.getErrMsgParseMangaDetail(SITE), e.getMessage());
		e = assertThrows(CrawlerException.class, () -> crawler.getListChapterPage("http://www.demanga.com/manga/uno/"));
		assertEquals(SysMessage.getErrMsgParseChapter(SITE), e.getMessage());
		e = assertThrows(CrawlerException.class, () -> crawler.getImageUrl("http://www.demanga.com/manga/uno/"));
		assertEquals(SysMessage.getErrMsgParsePage(SITE), e.getMessage());
	}
}
