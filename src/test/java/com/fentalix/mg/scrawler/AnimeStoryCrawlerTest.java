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

/** Anime Story (id 4) is not listed, but favourites, history and backups carry its id. */
public class AnimeStoryCrawlerTest extends ServedSites {
	/**
	 * Expected links are built from this base; relative links on the pages come out prefixed with
	 * it.
	 */
	private static final String SITE = "http://www.anime-story.com/";

	/**
	 * One line per manga. An empty chapter info leaves a trailing space, as in "manga/one 2 ".
	 */
	private static List<String> mangas(List<Manga> list) {
		return list.stream().map(m -> m.getSiteId() + " " + m.getTitle() + " " + m.getLink() + " "
				+ m.getCompletedStatus() + " " + m.getChapterInfo()).collect(Collectors.toList());
	}

	@Test
	public void readsTheSiteByItsStoredId() throws Exception {
		// The crawler is found by the id stored with favourites, though the site is not listed.
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_ANIME_STORY);

		// genres are the "#" links of the eighth block of the advanced search
		ListCatalog catalogs = crawler.getListCatalog();
		assertEquals(2, catalogs.size());
		assertEquals("Drame", catalogs.get(1).getTitle());
		assertEquals(SITE + "search?search=Rechercher&genre[2]=1", catalogs.get(1).getLink());

		// one page; the row with an id is a header, "en cours" is ongoing, relative links get the site
		MangaPaging paging = crawler.getMangaCatalogPaging(catalogs.get(0).getLink());
		assertEquals(1, paging.getTotalPage());
		List<Manga> list = paging.getListMangaOfPage(1);
		assertEquals(Arrays.asList("4 One " + SITE + "manga/one 2 ", "4 Two " + SITE + "manga/two 1 "), mangas(list));
		// With a single page in total, asking for page 2 gives the same mangas as page 1.
		assertEquals(mangas(list), mangas(crawler.getListMangaByCatalog(catalogs.get(0).getLink(), 2)));

		// chapters newest first as Chapter sorts them, each by its "Lire" link
		Manga one = crawler.getMangaDetail(list.get(0).getLink(), "One");
		assertEquals(SITE + "img/one.jpg", one.getUrlImgCover());
		assertEquals("Oda 1997 Action 2", one.getAuthor() + " " + one.getTimeReleased() + " " + one.getGenre() + " "
				+ one.getCompletedStatus());
		ListChapter chapters = one.getListChapter();
		List<String> shown = new ArrayList<>();
		for (Chapter c : chapters) {
			shown.add(c.getChapterIndex() + " " + c.getChapterName() + " " + c.getLink() + " " + c.getSiteId());
		}
		// The chapter with index 1 comes first, and every chapter carries site id 4.
		assertEquals(Arrays.asList("1 One 2 " + SITE + "manga/one/2/ 4", "0 One 1 " + SITE + "manga/one/1/ 4"), shown);
		List<Chapter> sorted = new ArrayList<>(chapters);
		Collections.sort(sorted);
		// Sorting leaves the list unchanged, so the crawler already returns Chapter's order.
		assertEquals(chapters, sorted);

		// a warning block marks the manga licensed, without chapters
		Manga two = crawler.getMangaDetail(list.get(1).getLink(), "Two");
		assertTrue(two.isLicensed());
		assertEquals(0, two.getListChapter().size());

		List<String> pages = crawler.getListChapterPage(chapters.get(0).getLink());
		assertEquals(Arrays.asList(SITE + "manga/one/2/1", SITE + "manga/one/2/2"), pages);
		// The image link is on another host than the site.
		assertEquals("http://img.anime-story.com/one/2/1.jpg", crawler.getImageUrl(pages.get(0)));

		MangaPaging found = crawler.getMangaSearchPaging("tw");
		assertEquals(1, found.getTotalPage());
		assertEquals(Arrays.asList("4 Two " + SITE + "manga/two 1 "), mangas(found.getListMangaOfPage(1)));
		// the search text is sent encoded
		assertEquals(mangas(found.getListMangaOfPage(1)), mangas(crawler.getMangaSearchPaging("Tw & Co").getListMangaOfPage(1)));

		assertEquals(Arrays.asList("4 One " + SITE + "manga/one 3 ", "4 Two " + SITE + "manga/two 3 "),
				mangas(crawler.getListMostPopular()));
		// consecutive updates of one manga count once; a relative link gets the site
		assertEquals(Arrays.asList("4 One " + SITE + "manga/one 3 One 2", "4 Two " + SITE + "manga/two 3 Two 5"),
				mangas(crawler.getListToday()));

		// a page without the blocks ends in the site's own errors
		String none = SITE + "none";
		assertEquals(SysMessage.getErrMsgParseListManga(4),
				assertThrows(CrawlerException.class, () -> crawler.getListMangaByCatalog(none, 1)).getMessage());
		assertEquals(SysMessage.getErrMsgParseMangaDetail(4),
				assertThrows(CrawlerException.class, () -> crawler.getMangaDetail(none, "x")).getMessage());
		assertEquals(SysMessage.getErrMsgParseChapter(4),
				assertThrows(CrawlerException.class, () -> crawler.getListChapterPage(none)).getMessage());
		String message = assertThrows(CrawlerException.class, () -> crawler.getImageUrl(none)).getMessage();
		assertEquals(SysMessage.getErrMsgParsePage(4), message);
		// The message names the site, not just the kind of failure.
		assertTrue(message, message.contains("Site Anime Story "));
	}
}
