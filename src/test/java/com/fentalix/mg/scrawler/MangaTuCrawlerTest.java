/*
 * Checks one site's crawler against pages served by ServedSites: the genre catalog and its single
 * page of series, a series' detail and chapters reached through an adult-confirmation gate, a
 * chapter's page links and image, and the site's own errors when a page lacks the block being
 * parsed. One crawler, built once from the site id, is shared by every test method. Assertions
 * often join title, link and other fields with spaces so that one comparison checks them together.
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

public class MangaTuCrawlerTest extends ServedSites {
	private static final int SITE = SiteManager.SITE_MANGA_TUBE;
	private static BaseCrawler crawler;

	@BeforeClass
	public static void crawler() throws Exception {
		crawler = SiteManager.getCrawler(SITE);
	}

	@Test
	public void catalogLeavesOutItsFirstLinkAndListsOnOnePage() throws Exception {
		List<Catalog> cats = crawler.getListCatalog();
		assertEquals(2, cats.size());
		assertEquals("A http://www.manga-tu.be/reader/list/a/", cats.get(0).getTitle() + " " + cats.get(0).getLink());
		assertEquals("B http://www.manga-tu.be/reader/list/b/", cats.get(1).getTitle() + " " + cats.get(1).getLink());

		// the group without a link is left out
		MangaPaging paging = crawler.getMangaCatalogPaging(cats.get(0).getLink());
		// This catalog's series fit on one page, so the whole list is read with page 1.
		assertEquals(1, paging.getTotalPage());
		List<Manga> list = paging.getListMangaOfPage(1);
		assertEquals(2, list.size());
		// Only the first entry's site id is checked, against the literal 14.
		assertEquals("Eins http://www.manga-tu.be/reader/series/eins/ 14", list.get(0).getTitle() + " " + list.get(0).getLink() + " " + list.get(0).getSiteId());
		assertEquals("Zwei http://www.manga-tu.be/reader/series/zwei/", list.get(1).getTitle() + " " + list.get(1).getLink());
	}

	@Test
	public void detailAndChapterPagesBehindTheAdultGate() throws Exception {
		// both the manga and its first chapter answer the plain request with the gate and the
		// posted confirmation with their lists
		Manga mg = crawler.getMangaDetail("http://www.manga-tu.be/reader/series/eins/", "Eins");
		assertEquals("Eins", mg.getTitle());
		assertEquals("http://www.manga-tu.be/c/eins.jpg", mg.getUrlImgCover());
		assertEquals("Beschreibung: Ueber eins", mg.getDescription());
		assertEquals(2, mg.getTotalChapter());
		Chapter newest = mg.getListChapter().get(0);
		Chapter oldest = mg.getListChapter().get(1);
		// Chapters come newest first while the index counts up from the oldest: with two chapters
		// the newest gets 1 and the oldest 0.
		assertEquals("Eins 2 http://www.manga-tu.be/reader/read/eins/de/0/2/ 1", newest.getChapterName() + " " + newest.getLink() + " " + newest.getChapterIndex());
		assertEquals("Eins 1 http://www.manga-tu.be/reader/read/eins/de/0/1/ 0", oldest.getChapterName() + " " + oldest.getLink() + " " + oldest.getChapterIndex());

		List<String> pages = crawler.getListChapterPage(newest.getLink());
		// Page links are the chapter link followed by page/N, numbered from 1 up to the chapter's
		// page count, here 2.
		assertEquals(Arrays.asList("http://www.manga-tu.be/reader/read/eins/de/0/2/page/1", "http://www.manga-tu.be/reader/read/eins/de/0/2/page/2"), pages);
		assertEquals("http://www.manga-tu.be/i/eins-2-2.jpg", crawler.getImageUrl(pages.get(1)));

		// a manga whose first chapter cannot be opened keeps no chapters
		assertEquals(0, crawler.getMangaDetail("http://www.manga-tu.be/reader/series/zwei/", "Zwei").getListChapter().size());
	}

	@Test
	public void pagesWithoutTheirBlockFailWithTheSiteMessage() {
		// a catalog page has no manga detail; a gated chapter page, confirmed, has no image
		CrawlerException e = assertThrows(CrawlerException.class, () -> crawler.getMangaDetail("http://www.manga-tu.be/reader/list/a/", "x"));
		assertEquals(SysMessage.getErrMsgParseMangaDetail(SITE), e.getMessage());
		e = assertThrows(CrawlerException.class, () -> crawler.getImageUrl("http://www.manga-tu.be/reader/read/eins/de/0/2/"));
		assertEquals(SysMessage.getErrMsgParsePage(SITE), e.getMessage());
	}
}
