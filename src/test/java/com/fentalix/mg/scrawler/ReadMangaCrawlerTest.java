/*
 * Checks one site's crawler against pages served by ServedSites: genre catalogs sorted by rating,
 * a two-page series list, a series' details and chapters, chapter pictures, the popular list and
 * search, and the errors raised on pages that lack the expected block. One crawler built in
 * @BeforeClass serves every test method. The mangas helper flattens a list into one string so that
 * a whole list is compared in a single assertion.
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

public class ReadMangaCrawlerTest extends ServedSites {
	private static final int SITE = SiteManager.SITE_READ_MANGA;
	private static BaseCrawler crawler;

	@BeforeClass
	public static void crawler() throws Exception {
		crawler = SiteManager.getCrawler(SITE);
	}

	/**
	 * Writes title|link|chapter info; for each series. StringBuilder.append prints a null String
	 * as "null", so an expected ending of "|;" shows the chapter info is an empty string.
	 */
	private static String mangas(List<Manga> list) {
		StringBuilder text = new StringBuilder();
		for (Manga mg : list) {
			text.append(mg.getTitle()).append('|').append(mg.getLink()).append('|').append(mg.getChapterInfo()).append(';');
		}
		return text.toString();
	}

	@Test
	public void catalogPagingAndPageTwoByOffset() throws Exception {
		List<Catalog> cats = crawler.getListCatalog();
		assertEquals(2, cats.size());
		assertEquals("drama http://readmanga.me/list/genre/drama?sortType=rate", cats.get(0).getTitle() + " " + cats.get(0).getLink());
		assertEquals("sport http://readmanga.me/list/genre/sport?sortType=rate", cats.get(1).getTitle() + " " + cats.get(1).getLink());

		// the link before the last pager link names the last page; the header row, the pager row
		// and the badge in a title are left out
		MangaPaging paging = crawler.getMangaCatalogPaging(cats.get(0).getLink());
		assertEquals(2, paging.getTotalPage());
		assertEquals("Odin|http://readmanga.me/odin|;Dva|http://readmanga.me/dva|;", mangas(paging.getListMangaOfPage(1)));
		// Page 2 of the catalog holds only Tri, the series after the two on page 1.
		assertEquals("Tri|http://readmanga.me/tri|;", mangas(crawler.getListMangaByCatalog(cats.get(0).getLink(), 2)));
	}

	@Test
	public void detailChaptersAndPictures() throws Exception {
		Manga mg = crawler.getMangaDetail("http://readmanga.me/odin", "Odin");
		assertEquals("Odin", mg.getTitle());
		assertEquals("http://readmanga.me/c/odin.jpg", mg.getUrlImgCover());
		assertEquals("Oda", mg.getAuthor());
		assertEquals("drama", mg.getGenre());
		assertEquals("Ob odin", mg.getDescription());
		assertEquals(2, mg.getTotalChapter());
		Chapter newest = mg.getListChapter().get(0);
		Chapter oldest = mg.getListChapter().get(1);
		// Chapter links carry ?mature=1 after the chapter path; index 1 goes to the newer of the
		// two chapters.
		assertEquals("Odin 2|http://readmanga.me/odin/vol1/2?mature=1|1", newest.getChapterName() + "|" + newest.getLink() + "|" + newest.getChapterIndex());
		assertEquals("Odin 1|http://readmanga.me/odin/vol1/1?mature=1|0", oldest.getChapterName() + "|" + oldest.getLink() + "|" + oldest.getChapterIndex());

		// the pictures are the pages, and a page is its own image
		List<String> pages = crawler.getListChapterPage(newest.getLink());
		assertEquals(Arrays.asList("http://img.readmanga.me/odin/2/1.jpg", "http://img.readmanga.me/odin/2/2.jpg"), pages);
		// Because the page list already holds image addresses, getImageUrl hands a page back
		// unchanged.
		assertEquals(pages.get(1), crawler.getImageUrl(pages.get(1)));
	}

	@Test
	public void popularAndPostedSearch() throws Exception {
		assertEquals("Odin|http://readmanga.me/odin|;Dva|http://readmanga.me/dva|;", mangas(crawler.getListMostPopular()));
		// the badge becomes the chapter info
		MangaPaging found = crawler.getMangaSearchPaging("odin");
		assertEquals(1, found.getTotalPage());
		// In the search results only Odin has chapter info, "2"; Dva's is empty.
		assertEquals("Odin|http://readmanga.me/odin|2;Dva|http://readmanga.me/dva|;", mangas(found.getListMangaOfPage(1)));
	}

	@Test
	public void pagesWithoutTheirBlockFailWithTheSiteMessage() {
		// a manga page has no pager, a catalog page no manga detail
		CrawlerException e = assertThrows(CrawlerException.class, () -> crawler.getMangaCatalogPaging("http://readmanga.me/odin"));
		// The expected text is taken from SysMessage for this site id, so the test follows any
		// change in its wording.
		assertEquals(SysMessage.getErrMsgParseMangaPaging(SITE), e.getMessage());
		e = assertThrows(CrawlerException.class, () -> crawler.getMangaDetail("http://readmanga.me/list", "x"));
		assertEquals(SysMessage.getErrMsgParseMangaDetail(SITE), e.getMessage());
	}
}
