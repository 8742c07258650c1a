/*
 * Checks that the crawler SiteManager returns for SITE_MANGA_GO, id 16, reads every step of the
 * site. The steps are catalogs, paging, detail with chapters and their order, chapter navigation,
 * page links and images, search, most popular and today's list. The last checks are the site's own
 * parse errors for pages that lack their blocks. The mangas helper turns each manga into "siteId
 * title link status chapterInfo", so every list is compared field by field in one assertion. This
 * includes the site id 16 that each result must carry.
 */
package com.fentalix.mg.scrawler;

import static org.junit.Assert.assertEquals;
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

/** Manga Go (id 16) is not listed, but favourites, history and backups carry its id. */
public class MangaGoCrawlerTest extends ServedSites {
	/**
	 * Ends in a slash, so expected links append paths such as "genre/Action/" with no separator.
	 */
	private static final String SITE = "http://www.mangago.com/";

	/**
	 * A null chapter info prints as "null", while an empty one leaves the string ending in a
	 * space, e.g. "16 Two ... 3 ".
	 */
	private static List<String> mangas(List<Manga> list) {
		return list.stream().map(m -> m.getSiteId() + " " + m.getTitle() + " " + m.getLink() + " "
				+ m.getCompletedStatus() + " " + m.getChapterInfo()).collect(Collectors.toList());
	}

	@Test
	public void readsTheSiteByItsStoredId() throws Exception {
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGA_GO);

		// genres sorted by title, ignoring case
		ListCatalog catalogs = crawler.getListCatalog();
		assertEquals(2, catalogs.size());
		assertEquals("Action", catalogs.get(0).getTitle());
		assertEquals(SITE + "genre/Action/", catalogs.get(0).getLink());

		// the page count is the third item from the end; the page number ends the link
		MangaPaging paging = crawler.getMangaCatalogPaging(catalogs.get(0).getLink());
		assertEquals(2, paging.getTotalPage());
		List<Manga> list = paging.getListMangaOfPage(1);
		// One has chapter info "Ch.2" while Two's is empty, and both have status 3.
		assertEquals(Arrays.asList("16 One " + SITE + "read-manga/one/ 3 Ch.2", "16 Two " + SITE + "read-manga/two/ 3 "),
				mangas(list));
		assertEquals(Arrays.asList("16 Three " + SITE + "read-manga/three/ 3 "),
				mangas(crawler.getListMangaByCatalog(catalogs.get(0).getLink(), 2)));

		// the listing's first row is a header; newest first, each chapter its own index
		Manga one = crawler.getMangaDetail(list.get(0).getLink(), "One");
		assertEquals("http://img.mangago.com/one.jpg", one.getUrlImgCover());
		// Author, genre, status and description joined with spaces: Oda, Action, 2 and Pirates.
		assertEquals("Oda Action 2 Pirates", one.getAuthor() + " " + one.getGenre() + " " + one.getCompletedStatus() + " "
				+ one.getDescription());
		ListChapter chapters = one.getListChapter();
		List<String> shown = new ArrayList<>();
		for (Chapter c : chapters) {
			shown.add(c.getChapterIndex() + " " + c.getChapterName() + " " + c.getLink() + " " + c.getSiteId());
		}
		// Each chapter keeps the site id 16 and an index from 2 for the newest to 0 for the
		// oldest.
		assertEquals(Arrays.asList("2 Ch.3 " + SITE + "read-manga/one/c003/ 16", "1 Ch.2 " + SITE + "read-manga/one/c002/ 16",
				"0 Ch.1 " + SITE + "read-manga/one/c001/ 16"), shown);
		List<Chapter> sorted = new ArrayList<>(chapters);
		// Sorting a copy by Chapter's natural order must leave it unchanged, so that order matches
		// the newest-first listing.
		Collections.sort(sorted);
		assertEquals(chapters, sorted);
		Chapter second = chapters.get(1);
		// assertSame checks identity: the neighbours returned are the very objects in the list,
		// next being the newer chapter and prev the older one.
		assertSame(chapters.get(0), one.getNextChapter(second));
		assertSame(chapters.get(2), one.getPrevChapter(second));

		List<String> pages = crawler.getListChapterPage(second.getLink());
		// Pages are pg-1/ and pg-2/ under the chapter link.
		assertEquals(Arrays.asList(SITE + "read-manga/one/c002/pg-1/", SITE + "read-manga/one/c002/pg-2/"), pages);
		assertEquals("http://img.mangago.com/one/2/1.jpg", crawler.getImageUrl(pages.get(0)));

		// search: the page count is the item before the last; class "open" is ongoing
		MangaPaging found = crawler.getMangaSearchPaging("tw");
		assertEquals(2, found.getTotalPage());
		List<Manga> hits = found.getListMangaOfPage(1);
		// Two reads as status 2 with "Chapters 12", and Twins as status 1 with no chapter info at
		// all.
		assertEquals(Arrays.asList("16 Two " + SITE + "read-manga/two/ 2 Chapters 12", "16 Twins " + SITE + "read-manga/twins/ 1 null"),
				mangas(hits));
		// The total matches the 12 in "Chapters 12".
		assertEquals(12, hits.get(0).getTotalChapter());
		// the search text is URL-encoded, so "a & b" is one name
		assertEquals("Beta", crawler.getMangaSearchPaging("a & b").getListMangaOfPage(1).get(0).getTitle());

		assertEquals(Arrays.asList("16 One " + SITE + "read-manga/one/ 3 Ch.3", "16 Two " + SITE + "read-manga/two/ 3 Ch.5"),
				mangas(crawler.getListMostPopular()));
		List<Manga> today = crawler.getListToday();
		assertEquals(Arrays.asList("16 One " + SITE + "read-manga/one/ 3 Ch.3", "16 Two " + SITE + "read-manga/two/ 3 Ch.5"),
				mangas(today));
		assertEquals("Today", today.get(0).getLastUpdateTime());

		// a page without the blocks ends in the site's own errors
		String none = SITE + "none/1";
		// Catalog page 1 of SITE + "none/" ends in the page number, reaching the same address as
		// none.
		assertEquals(SysMessage.getErrMsgParseListManga(16), assertThrows(CrawlerException.class,
				() -> crawler.getListMangaByCatalog(SITE + "none/", 1)).getMessage());
		assertEquals(SysMessage.getErrMsgParseMangaDetail(16),
				assertThrows(CrawlerException.class, () -> crawler.getMangaDetail(none, "x")).getMessage());
		assertEquals(SysMessage.getErrMsgParseChapter(16),
				assertThrows(CrawlerException.class, () -> crawler.getListChapterPage(none)).getMessage());
		assertEquals(SysMessage.getErrMsgParsePage(16),
				assertThrows(CrawlerException.class, () -> crawler.getImageUrl(none)).getMessage());
		String message = assertThrows(CrawlerException.class, () -> crawler.getMangaCatalogPaging(none)).getMessage();
		assertEquals(SysMessage.getErrMsgParseMangaPaging(16), message);
		// Passing the message as the assertion text shows it on failure; the message must name the
		// site as "Site Manga Go ", so its text is derived from id 16.
		assertTrue(message, message.contains("Site Manga Go "));
	}
}
