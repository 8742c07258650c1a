/*
 * Tests the AnimeA crawler against the pages it reads. It walks each call in turn: genres, the
 * paged catalog, manga detail and chapters, chapter pages and the image address, search, popular
 * and today lists, and the site-specific parse errors. It also checks that three site ids map to
 * the very same crawler object. The titles, links and counts asserted come from those pages, so a
 * change in them or in the parser shows up here.
 */
package com.fentalix.mg.scrawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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

/** AnimeA (id 8, and ids 11 and 12) is not listed, but favourites, history and backups carry its ids. */
public class AnimeaMangaCrawlerTest extends ServedSites {
	private static final String SITE = "http://manga.animea.net/";

	/**
	 * Renders each manga as site id, title, link, completed status and chapter info joined by
	 * spaces, so a whole list compares in one assertEquals. An empty chapter info leaves a
	 * trailing space.
	 */
	private static List<String> mangas(List<Manga> list) {
		return list.stream().map(m -> m.getSiteId() + " " + m.getTitle() + " " + m.getLink() + " "
				+ m.getCompletedStatus() + " " + m.getChapterInfo()).collect(Collectors.toList());
	}

	@Test
	public void readsTheSiteByItsStoredIds() throws Exception {
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_ANIMEA_MANGA);
		// assertSame requires the one instance for all three ids, not an equal copy.
		assertSame(crawler, SiteManager.getCrawler(SiteManager.SITE_X_MANGA));
		assertSame(crawler, SiteManager.getCrawler(SiteManager.SITE_ANIME_PHILE));

		// genres are the search page's checkboxes that have a title
		ListCatalog catalogs = crawler.getListCatalog();
		assertEquals(2, catalogs.size());
		assertEquals("Drama", catalogs.get(1).getTitle());
		assertEquals(SITE + "search.html?genre2=1", catalogs.get(1).getLink());

		// the page count is the item before "Next"; the site counts pages from 0
		MangaPaging paging = crawler.getMangaCatalogPaging(catalogs.get(1).getLink());
		// Two pages are expected; page 2 is read below through getListMangaByCatalog.
		assertEquals(2, paging.getTotalPage());
		List<Manga> list = paging.getListMangaOfPage(1);
		// Each link ends in "?skip=1". The first manga's chapter info "Chapters 12" matches the
		// total of 12 checked next.
		assertEquals(Arrays.asList("8 One " + SITE + "one.html?skip=1 2 Chapters 12", "8 Two " + SITE + "two.html?skip=1 1 "),
				mangas(list));
		assertEquals(12, list.get(0).getTotalChapter());
		assertEquals(Arrays.asList("8 Three " + SITE + "three.html?skip=1 1 "),
				mangas(crawler.getListMangaByCatalog(catalogs.get(1).getLink(), 2)));

		// the first item of the chapter list is a header; newest first
		Manga one = crawler.getMangaDetail(list.get(0).getLink(), "One");
		assertFalse(one.isLicensed());
		assertEquals("http://img.animea.net/one.jpg", one.getUrlImgCover());
		assertEquals("Oda 1997 Action 2", one.getAuthor() + " " + one.getTimeReleased() + " " + one.getGenre() + " "
				+ one.getCompletedStatus());
		ListChapter chapters = one.getListChapter();
		List<String> shown = new ArrayList<>();
		for (Chapter c : chapters) {
			shown.add(c.getChapterIndex() + " " + c.getChapterName() + " " + c.getLink() + " " + c.getSiteId());
		}
		// The newer chapter gets index 1 and the older gets 0; the link comes from the chapter's
		// own page name.
		assertEquals(Arrays.asList("1 One 2 " + SITE + "one-chapter-2.html 8", "0 One 1 " + SITE + "one-chapter-1.html 8"),
				shown);
		// Sorting a copy with Chapter.compareTo must leave the order unchanged, which proves the
		// list already comes newest first.
		List<Chapter> sorted = new ArrayList<>(chapters);
		Collections.sort(sorted);
		assertEquals(chapters, sorted);

		// a licence notice as second item ends the chapter list
		Manga two = crawler.getMangaDetail(list.get(1).getLink(), "Two");
		assertTrue(two.isLicensed());
		assertEquals(0, two.getListChapter().size());

		// page links: the onchange prefix, the option number, ".html"
		List<String> pages = crawler.getListChapterPage(chapters.get(0).getLink());
		assertEquals(Arrays.asList(SITE + "one-chapter-2-page-1.html", SITE + "one-chapter-2-page-2.html"), pages);
		assertEquals("http://img.animea.net/one/2/1.jpg", crawler.getImageUrl(pages.get(0)));

		MangaPaging found = crawler.getMangaSearchPaging("tw");
		assertEquals(1, found.getTotalPage());
		assertEquals(Arrays.asList("8 Two " + SITE + "two.html?skip=1 1 "), mangas(found.getListMangaOfPage(1)));
		// the search text is sent encoded
		assertEquals(mangas(found.getListMangaOfPage(1)), mangas(crawler.getMangaSearchPaging("Tw & Co").getListMangaOfPage(1)));
		// A search with no hit throws the shared no-result message rather than a site-specific
		// one.
		assertEquals(SysMessage.ERROR_NO_SEARCH_RESULT,
				assertThrows(CrawlerException.class, () -> crawler.getMangaSearchPaging("zz")).getMessage());

		assertEquals(Arrays.asList("8 One " + SITE + "one.html?skip=1 3 One 2", "8 Two " + SITE + "two.html?skip=1 3 Two 5"),
				mangas(crawler.getListMostPopular()));
		List<Manga> today = crawler.getListToday();
		assertEquals(Arrays.asList("8 One " + SITE + "one.html?skip=1 3 One 2", "8 Two " + SITE + "two.html?skip=1 3 Two 5"),
				mangas(today));
		// The update time is kept as the site's own word.
		assertEquals("Today", today.get(0).getLastUpdateTime());

		// a page without the blocks ends in the site's own errors
		String none = SITE + "none";
		assertEquals(SysMessage.getErrMsgParseMangaDetail(8),
				assertThrows(CrawlerException.class, () -> crawler.getMangaDetail(none, "x")).getMessage());
		assertEquals(SysMessage.getErrMsgParseChapter(8),
				assertThrows(CrawlerException.class, () -> crawler.getListChapterPage(none)).getMessage());
		assertEquals(SysMessage.getErrMsgParsePage(8),
				assertThrows(CrawlerException.class, () -> crawler.getImageUrl(none)).getMessage());
		// The paging error names the site, as the contains check on "Site AnimeA " shows.
		String message = assertThrows(CrawlerException.class, () -> crawler.getMangaCatalogPaging(none)).getMessage();
		assertEquals(SysMessage.getErrMsgParseMangaPaging(8), message);
		assertTrue(message, message.contains("Site AnimeA "));
	}
}
