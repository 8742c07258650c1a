/*
 * Checks one site's crawler against pages served by ServedSites: genre catalogs, the single page
 * of series read from its genre's table, a series' details and chapters, a chapter's reader pages
 * and image, the popular and latest-update lists, and the parse errors for pages that lack the
 * expected block. A shared crawler is built once per class. The mangas helper joins title, link
 * and chapter info so that each list is compared as one string.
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

public class SubMangaCrawlerTest extends ServedSites {
	private static final int SITE = SiteManager.SITE_SUB_MANGA;
	private static BaseCrawler crawler;

	@BeforeClass
	public static void crawler() throws Exception {
		crawler = SiteManager.getCrawler(SITE);
	}

	/**
	 * Entries are written as title|link|chapter info; an entry without chapter info ends in "|;".
	 */
	private static String mangas(List<Manga> list) {
		StringBuilder text = new StringBuilder();
		for (Manga mg : list) {
			text.append(mg.getTitle()).append('|').append(mg.getLink()).append('|').append(mg.getChapterInfo()).append(';');
		}
		return text.toString();
	}

	@Test
	public void catalogReadsTheTableOfItsGenreOnOnePage() throws Exception {
		List<Catalog> cats = crawler.getListCatalog();
		assertEquals(2, cats.size());
		assertEquals("Accion http://submanga.com/series/g/accion", cats.get(0).getTitle() + " " + cats.get(0).getLink());
		assertEquals("Drama", cats.get(1).getTitle());

		// the other genre's table and the last row (the pager) are left out
		MangaPaging paging = crawler.getMangaCatalogPaging(cats.get(0).getLink());
		assertEquals(1, paging.getTotalPage());
		// Two series, each linked as the site root plus the series name, neither with chapter
		// info.
		assertEquals("Uno|http://submanga.com/Uno|;Dos|http://submanga.com/Dos|;", mangas(paging.getListMangaOfPage(1)));
	}

	@Test
	public void detailChaptersPagesAndImage() throws Exception {
		// an empty title is taken from the page
		Manga mg = crawler.getMangaDetail("http://submanga.com/Uno", "");
		assertEquals("Uno", mg.getTitle());
		assertEquals("http://submanga.com/c/uno.jpg", mg.getUrlImgCover());
		assertEquals("Sobre uno", mg.getDescription());
		assertEquals("Accion", mg.getGenre());
		assertEquals("Oda", mg.getAuthor());
		assertEquals(2, mg.getTotalChapter());
		Chapter newest = mg.getListChapter().get(0);
		Chapter oldest = mg.getListChapter().get(1);
		// Chapter links hold the chapter number and a further id, 2/22; newest first, so the
		// indexes run 1 then 0.
		assertEquals("Uno 2 http://submanga.com/Uno/2/22 1", newest.getChapterName() + " " + newest.getLink() + " " + newest.getChapterIndex());
		assertEquals("Uno 1 http://submanga.com/Uno/1/11 0", oldest.getChapterName() + " " + oldest.getLink() + " " + oldest.getChapterIndex());

		// the chapter page links on to the reader, whose page selector gives the page links
		List<String> pages = crawler.getListChapterPage(newest.getLink());
		// Reader page links reuse the chapter link's last segment, 22, followed by the page
		// number.
		assertEquals(Arrays.asList("http://submanga.com/c/22/1", "http://submanga.com/c/22/2"), pages);
		assertEquals("http://img.submanga.com/22/2.jpg", crawler.getImageUrl(pages.get(1)));
	}

	@Test
	public void popularAndLastUpdates() throws Exception {
		assertEquals("Uno|http://submanga.com/Uno|;Dos|http://submanga.com/Dos|;", mangas(crawler.getListMostPopular()));
		// the chapter number leaves the title for the chapter info, the chapter link gives the manga link
		assertEquals("Uno |http://submanga.com/Uno|Cap\u00edtulo 2;Dos |http://submanga.com/Dos|Cap\u00edtulo 5;",
				mangas(crawler.getListToday()));
	}

	@Test
	public void pagesWithoutTheirBlockFailWithTheSiteMessage() {
		// a manga page has no link to the reader, nor the genre tables
		CrawlerException e = assertThrows(CrawlerException.class, () -> crawler.getListChapterPage("http://submanga.com/Uno"));
		// Passing a series page where a chapter is expected fails with the chapter parse message
		// for this site id.
		assertEquals(SysMessage.getErrMsgParseChapter(SITE), e.getMessage());
		e = assertThrows(CrawlerException.class, () -> crawler.getListMangaByCatalog("http://submanga.com/Uno", 1));
		assertEquals(SysMessage.getErrMsgParseListManga(SITE), e.getMessage());
	}
}
