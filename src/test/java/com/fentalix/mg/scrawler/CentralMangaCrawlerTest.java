/*
 * Tests the Central de Mangas crawler against the pages it reads. It covers the genre catalog and
 * its two pages, manga detail with chapters, chapter pages and image address, the popular list and
 * search, and the detail error for a page that is not a manga. One crawler is built before all
 * tests and shared by them.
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

public class CentralMangaCrawlerTest extends ServedSites {
	/**
	 * Every manga read from this site carries this id, 22 in the asserted strings.
	 */
	private static final int SITE = SiteManager.SITE_CENTRAL_MANGA;
	private static BaseCrawler crawler;

	@BeforeClass
	public static void crawler() throws Exception {
		crawler = SiteManager.getCrawler(SITE);
	}

	/**
	 * Renders each manga as title, link and site id, each entry ending in ';'.
	 */
	private static String mangas(List<Manga> list) {
		StringBuilder text = new StringBuilder();
		for (Manga mg : list) {
			text.append(mg.getTitle()).append(' ').append(mg.getLink()).append(' ').append(mg.getSiteId()).append(';');
		}
		return text.toString();
	}

	@Test
	public void catalogPagingAndPageTwo() throws Exception {
		List<Catalog> cats = crawler.getListCatalog();
		assertEquals(2, cats.size());
		assertEquals("Acao http://centraldemangas.com.br/mangas/genero/acao", cats.get(0).getTitle() + " " + cats.get(0).getLink());
		assertEquals("Drama http://centraldemangas.com.br/mangas/genero/drama", cats.get(1).getTitle() + " " + cats.get(1).getLink());

		MangaPaging paging = crawler.getMangaCatalogPaging(cats.get(0).getLink());
		// Page 1 holds two manga and page 2 holds one.
		assertEquals(2, paging.getTotalPage());
		assertEquals("Um http://centraldemangas.com.br/titulos/um 22;Dois http://centraldemangas.com.br/titulos/dois 22;",
				mangas(paging.getListMangaOfPage(1)));
		assertEquals("Tres http://centraldemangas.com.br/titulos/tres 22;", mangas(crawler.getListMangaByCatalog(cats.get(0).getLink(), 2)));
	}

	@Test
	public void detailChaptersNewestFirstPagesAndImage() throws Exception {
		Manga mg = crawler.getMangaDetail("http://centraldemangas.com.br/titulos/um", "Um");
		assertEquals("Um", mg.getTitle());
		assertEquals("http://centraldemangas.com.br/c/um.jpg", mg.getUrlImgCover());
		assertEquals("Sobre um", mg.getDescription());
		assertEquals("Oda", mg.getAuthor());
		assertEquals("Acao", mg.getGenre());
		// the page lists the oldest chapter first
		assertEquals(2, mg.getTotalChapter());
		Chapter newest = mg.getListChapter().get(0);
		Chapter oldest = mg.getListChapter().get(1);
		assertEquals("Um 2 http://centraldemangas.com.br/online/um/2 1", newest.getChapterName() + " " + newest.getLink() + " " + newest.getChapterIndex());
		assertEquals("Um 1 http://centraldemangas.com.br/online/um/1 0", oldest.getChapterName() + " " + oldest.getLink() + " " + oldest.getChapterIndex());

		List<String> pages = crawler.getListChapterPage(newest.getLink());
		// Chapter pages are already image addresses, so getImageUrl returns its argument
		// unchanged.
		assertEquals(Arrays.asList("http://img.centraldemangas.com.br/um/2/1.jpg", "http://img.centraldemangas.com.br/um/2/2.jpg"), pages);
		assertEquals(pages.get(1), crawler.getImageUrl(pages.get(1)));
	}

	@Test
	public void popularLeavesOutNarutoAndSearch() throws Exception {
		// Only Um and Dos are expected here, in that order.
		assertEquals("Um http://centraldemangas.com.br/titulos/um 22;Dois http://centraldemangas.com.br/titulos/dois 22;",
				mangas(crawler.getListMostPopular()));
		MangaPaging found = crawler.getMangaSearchPaging("um");
		assertEquals(1, found.getTotalPage());
		assertEquals("Um http://centraldemangas.com.br/titulos/um 22;", mangas(found.getListMangaOfPage(1)));
		// the search text is sent encoded
		assertEquals("Um http://centraldemangas.com.br/titulos/um 22;", mangas(crawler.getMangaSearchPaging("Um & Co").getListMangaOfPage(1)));
	}

	@Test
	public void pageWithoutChapterRowsFailsWithTheSiteMessage() {
		// The catalog page has no chapter rows, so detail parsing fails with this site's own
		// message.
		CrawlerException e = assertThrows(CrawlerException.class, () -> crawler.getMangaDetail("http://centraldemangas.com.br/mangas", "x"));
		assertEquals(SysMessage.getErrMsgParseMangaDetail(SITE), e.getMessage());
	}
}
