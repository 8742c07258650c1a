package com.fentalix.mg.scrawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fentalix.mg.scrawler.common.CrawlerException;
import com.fentalix.mg.scrawler.common.SysMessage;
import com.fentalix.mg.scrawler.entities.Chapter;
import com.fentalix.mg.scrawler.entities.ListCatalog;
import com.fentalix.mg.scrawler.entities.ListChapter;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.scrawler.entities.MangaPaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** Mein Manga (id 6) is not listed, but favourites, history and backups carry its id. */
public class MeinMangaCrawlerTest extends ServedSites {
	private static final String SITE = "http://www.meinmanga.com/";

	/**
	 * Each manga becomes "siteId title link status chapterInfo". An empty chapter info leaves a
	 * trailing space, as in "... 3 ".
	 */
	private static List<String> mangas(List<Manga> list) {
		return list.stream().map(m -> m.getSiteId() + " " + m.getTitle() + " " + m.getLink() + " "
				+ m.getCompletedStatus() + " " + m.getChapterInfo()).collect(Collectors.toList());
	}

	@Test
	public void readsTheSiteByItsStoredId() throws Exception {
		// The crawler is looked up by its stored id even though the site is not listed.
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MEIN_MANGA);

		// genres are the links of the directory table's first row
		ListCatalog catalogs = crawler.getListCatalog();
		assertEquals(2, catalogs.size());
		assertEquals("Drama", catalogs.get(1).getTitle());
		assertEquals(SITE + "directory/drama/", catalogs.get(1).getLink());

		// one page; the first three rows are headers and a row without a link is skipped
		MangaPaging paging = crawler.getMangaCatalogPaging(catalogs.get(0).getLink());
		assertEquals(1, paging.getTotalPage());
		List<Manga> list = paging.getListMangaOfPage(1);
		// List rows carry status 3. The detail page reads status 1 for the same manga.
		assertEquals(Arrays.asList("6 One Piece " + SITE + "manga/one/ 3 ", "6 Two " + SITE + "manga/two/ 3 "), mangas(list));

		// the chapters come from the first select of the newest chapter's page, newest first
		Manga one = crawler.getMangaDetail(list.get(0).getLink(), "One Piece");
		assertEquals(SITE + "cover/one.jpg", one.getUrlImgCover());
		assertEquals("One Piece Oda 1997 Action 1", one.getTitle() + " " + one.getAuthor() + " " + one.getTimeReleased()
				+ " " + one.getGenre() + " " + one.getCompletedStatus());
		ListChapter chapters = one.getListChapter();
		List<String> shown = new ArrayList<>();
		for (Chapter c : chapters) {
			shown.add(c.getChapterIndex() + " " + c.getChapterName() + " " + c.getLink() + " " + c.getSiteId());
		}
		// Every chapter carries site id 6, and the indexes count down from the newest.
		assertEquals(Arrays.asList("1 Kapitel 2 " + SITE + "manga/one/2/ 6", "0 Kapitel 1 " + SITE + "manga/one/1/ 6"),
				shown);
		List<Chapter> sorted = new ArrayList<>(chapters);
		Collections.sort(sorted);
		// Chapter's natural order must match the newest-first list, so sorting a copy leaves it
		// unchanged.
		assertEquals(chapters, sorted);

		// a relative newest-chapter link is read against the site
		assertEquals(2, crawler.getMangaDetail(SITE + "manga/two/", "Two").getListChapter().size());

		// pages are the second select's numbers
		List<String> pages = crawler.getListChapterPage(chapters.get(0).getLink());
		assertEquals(Arrays.asList(SITE + "manga/one/2/1.html", SITE + "manga/one/2/2.html"), pages);
		// at most two images, joined by the delimiter the viewer and the downloader split on
		assertEquals("http://img.meinmanga.com/one/2/1.jpg" + "ABC!@#ZXQ" + SITE + "one/2/1b.jpg",
				crawler.getImageUrl(pages.get(0)));

		// search filters the directory by title, ignoring case
		MangaPaging found = crawler.getMangaSearchPaging("PIECE");
		assertEquals(1, found.getTotalPage());
		assertEquals(Arrays.asList("6 One Piece " + SITE + "manga/one/ 3 "), mangas(found.getListMangaOfPage(1)));

		assertEquals(Arrays.asList("6 One Piece " + SITE + "manga/one/ 3 Kapitel 2", "6 Two " + SITE + "manga/two/ 3 Kapitel 5"),
				mangas(crawler.getListMostPopular()));
		// the header row has no two cells and is skipped
		List<Manga> today = crawler.getListToday();
		assertEquals(Arrays.asList("6 One Piece " + SITE + "manga/one/ 3 Kapitel 2", "6 Two " + SITE + "manga/two/ 3 Kapitel 5"),
				mangas(today));
		// The update time column goes to the last update time, not to the chapter info.
		assertEquals("Gestern", today.get(1).getLastUpdateTime());

		// a page without the blocks ends in the site's own errors
		String none = SITE + "none/";
		// The errors are built from the literal id 6, the one stored records carry.
		assertEquals(SysMessage.getErrMsgParseListManga(6),
				assertThrows(CrawlerException.class, () -> crawler.getListMangaByCatalog(none, 1)).getMessage());
		assertEquals(SysMessage.getErrMsgParseChapter(6),
				assertThrows(CrawlerException.class, () -> crawler.getListChapterPage(none)).getMessage());
		String message = assertThrows(CrawlerException.class, () -> crawler.getMangaDetail(none, "x")).getMessage();
		assertEquals(SysMessage.getErrMsgParseMangaDetail(6), message);
		// The message names the site, so id 6 still maps to a name though the site is not listed.
		assertTrue(message, message.contains("Site Mein Manga "));
	}
}
