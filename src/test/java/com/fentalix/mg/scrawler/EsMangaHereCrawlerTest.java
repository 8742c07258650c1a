/*
 * Tests the Spanish MangaHere crawler against the pages it reads. It covers a genre catalog with
 * two-page paging and ratings as chapter info, and manga detail with status, licence and chapters.
 * It also covers chapter pages and the image address, the popular, search and today lists, and the
 * parse errors raised when a page lacks the block a call needs. One crawler is built before all
 * tests and shared by them.
 */
package com.fentalix.mg.scrawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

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

public class EsMangaHereCrawlerTest extends ServedSites {
	private static final int SITE = SiteManager.SITE_ESMANGA_HERE;
	private static BaseCrawler crawler;

	@BeforeClass
	public static void crawler() throws Exception {
		crawler = SiteManager.getCrawler(SITE);
	}

	/**
	 * Renders each manga as title, link and chapter info joined by spaces, each entry ending in
	 * ';'. An empty chapter info leaves "link ;".
	 */
	private static String mangas(List<Manga> list) {
		StringBuilder text = new StringBuilder();
		for (Manga mg : list) {
			text.append(mg.getTitle()).append(' ').append(mg.getLink()).append(' ').append(mg.getChapterInfo()).append(';');
		}
		return text.toString();
	}

	@Test
	public void catalogPagingAndPageTwo() throws Exception {
		List<Catalog> cats = crawler.getListCatalog();
		assertEquals(2, cats.size());
		assertEquals("Accion http://es.mangahere.com/directory/accion/", cats.get(0).getTitle() + " " + cats.get(0).getLink());
		assertEquals("Drama http://es.mangahere.com/directory/drama/", cats.get(1).getTitle() + " " + cats.get(1).getLink());

		MangaPaging paging = crawler.getMangaCatalogPaging(cats.get(0).getLink());
		assertEquals(2, paging.getTotalPage());
		// In catalog lists the chapter info holds the rating text, such as "Rate: 4.5".
		assertEquals("Uno http://es.mangahere.com/manga/uno/ Rate: 4.5;Dos http://es.mangahere.com/manga/dos/ Rate: 3;",
				mangas(paging.getListMangaOfPage(1)));
		assertEquals("Tres http://es.mangahere.com/manga/tres/ Rate: 2;",
				mangas(crawler.getListMangaByCatalog(cats.get(0).getLink(), 2)));
	}

	@Test
	public void detailChaptersPagesAndImage() throws Exception {
		Manga mg = crawler.getMangaDetail("http://es.mangahere.com/manga/uno/", "Uno");
		assertEquals("Uno", mg.getTitle());
		assertEquals("http://es.mangahere.com/c/uno.jpg", mg.getUrlImgCover());
		assertEquals("Accion", mg.getGenre());
		assertEquals("Oda", mg.getAuthor());
		assertEquals("Sobre uno", mg.getDescription());
		// This manga's status reads as ongoing, so it is marked incompleted.
		assertEquals(Manga.STATUS_INCOMPLETED, mg.getCompletedStatus());
		assertEquals(2, mg.getTotalChapter());
		Chapter newest = mg.getListChapter().get(0);
		Chapter oldest = mg.getListChapter().get(1);
		assertEquals("Uno 2 http://es.mangahere.com/manga/uno/c002/ 1", newest.getChapterName() + " " + newest.getLink() + " " + newest.getChapterIndex());
		assertEquals("Uno 1 http://es.mangahere.com/manga/uno/c001/ 0", oldest.getChapterName() + " " + oldest.getLink() + " " + oldest.getChapterIndex());

		List<String> pages = crawler.getListChapterPage(newest.getLink());
		// The first page link is the chapter link itself, and later pages add "<number>.html".
		assertEquals(Arrays.asList("http://es.mangahere.com/manga/uno/c002/", "http://es.mangahere.com/manga/uno/c002/2.html"), pages);
		assertEquals("http://es.mangahere.com/i/uno-2-2.jpg", crawler.getImageUrl(pages.get(1)));

		// a licensed manga gets no chapters, and a status without "ongoing" counts as completed
		Manga licensed = crawler.getMangaDetail("http://es.mangahere.com/manga/dos/", "Dos");
		assertTrue(licensed.isLicensed());
		assertEquals(0, licensed.getListChapter().size());
		assertEquals(Manga.STATUS_COMPLETED, licensed.getCompletedStatus());
	}

	@Test
	public void popularAndSearch() throws Exception {
		// Only Dos is expected in the popular list, with its rating as chapter info.
		assertEquals("Dos http://es.mangahere.com/manga/dos/ Rate: 5;", mangas(crawler.getListMostPopular()));
		// the result without a manga link is skipped
		MangaPaging found = crawler.getMangaSearchPaging("uno");
		assertEquals(1, found.getTotalPage());
		assertEquals("Uno http://es.mangahere.com/manga/uno/ ;", mangas(found.getListMangaOfPage(1)));
		// the search text is sent encoded
		assertEquals("Uno http://es.mangahere.com/manga/uno/ ;", mangas(crawler.getMangaSearchPaging("Uno & Co").getListMangaOfPage(1)));
		// an update's link may be relative or absolute
		assertEquals("Uno http://es.mangahere.com/manga/uno/ Uno 2;Dos http://es.mangahere.com/manga/dos/ Dos 5;",
				mangas(crawler.getListToday()));
	}

	@Test
	public void pagesWithoutTheirBlockFailWithTheSiteMessage() {
		// a pager page has no manga list nor detail, a manga page no pager
		CrawlerException e = assertThrows(CrawlerException.class, () -> crawler.getMangaDetail("http://es.mangahere.com/directory/accion/", "x"));
		assertEquals(SysMessage.getErrMsgParseMangaDetail(SITE), e.getMessage());
		// A catalog page asked for page -1 yields no manga list and fails with the list message.
		e = assertThrows(CrawlerException.class, () -> crawler.getListMangaByCatalog("http://es.mangahere.com/directory/accion/", -1));
		assertEquals(SysMessage.getErrMsgParseListManga(SITE), e.getMessage());
		// A manga page has no pager, so reading the page count fails with the paging message.
		e = assertThrows(CrawlerException.class, () -> crawler.getMangaCatalogPaging("http://es.mangahere.com/manga/uno/"));
		assertEquals(SysMessage.getErrMsgParseMangaPaging(SITE), e.getMessage());
		e = assertThrows(CrawlerException.class, () -> crawler.getImageUrl("http://es.mangahere.com/manga/uno/"));
		assertEquals(SysMessage.getErrMsgParsePage(SITE), e.getMessage());
	}
}
