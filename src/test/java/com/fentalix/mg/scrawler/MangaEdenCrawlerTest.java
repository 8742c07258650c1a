/*
 * Walks the crawler that SiteManager returns for SITE_MANGA_EDEN through catalog listing and
 * paging, manga detail with chapters, a chapter's page links and image URL, and search. It then
 * checks that pages of the wrong kind fail with the site's SysMessage text. The single crawler is
 * fetched once in @BeforeClass and shared by all tests. The mangas helper turns a list into
 * "title|link|status|chapterInfo|total;" entries, so one assertion covers every field the listing
 * fills.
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

public class MangaEdenCrawlerTest extends ServedSites {
	private static final int SITE = SiteManager.SITE_MANGA_EDEN;
	/**
	 * A genre catalog addressed by its categoriesInc id in the query, reused as the expected
	 * second catalog link and as the catalog read by page number.
	 */
	private static final String AZIONE = "http://www.mangaeden.com/it-directory/?categoriesInc=4e70ea8cc092255ef70073c3";
	private static BaseCrawler crawler;

	@BeforeClass
	public static void crawler() throws Exception {
		crawler = SiteManager.getCrawler(SITE);
	}

	/**
	 * Missing chapter info appears as "null", because StringBuilder appends a null String that
	 * way, and a missing total appears as 0; e.g. "Due|...|1|null|0".
	 */
	private static String mangas(List<Manga> list) {
		StringBuilder text = new StringBuilder();
		for (Manga mg : list) {
			text.append(mg.getTitle()).append('|').append(mg.getLink()).append('|').append(mg.getCompletedStatus())
					.append('|').append(mg.getChapterInfo()).append('|').append(mg.getTotalChapter()).append(';');
		}
		return text.toString();
	}

	@Test
	public void catalogNamesGenresByIdPagingAndPageTwo() throws Exception {
		List<Catalog> cats = crawler.getListCatalog();
		// Three catalogs in order: the unfiltered directory first, then the genre links, the last
		// keyed by "nuovo" in place of an id.
		assertEquals(3, cats.size());
		assertEquals("All http://www.mangaeden.com/it-directory/", cats.get(0).getTitle() + " " + cats.get(0).getLink());
		assertEquals("Azione " + AZIONE, cats.get(1).getTitle() + " " + cats.get(1).getLink());
		assertEquals("Unknown http://www.mangaeden.com/it-directory/?categoriesInc=nuovo", cats.get(2).getTitle() + " " + cats.get(2).getLink());

		// the link before "Next" names the last page; an open manga is ongoing
		MangaPaging paging = crawler.getMangaCatalogPaging(AZIONE);
		assertEquals(2, paging.getTotalPage());
		// Uno and Due differ in status, 2 against 1, and only Uno carries chapter info and a
		// total, 12 from "Chapters 12".
		assertEquals("Uno|http://www.mangaeden.com/it/it-manga/uno/|2|Chapters 12|12;Due|http://www.mangaeden.com/it/it-manga/due/|1|null|0;",
				mangas(paging.getListMangaOfPage(1)));
		// Page numbers start at 1, so 2 here is the second and last page, read without building a
		// paging object.
		assertEquals("Tre|http://www.mangaeden.com/it/it-manga/tre/|2|null|0;", mangas(crawler.getListMangaByCatalog(AZIONE, 2)));
	}

	@Test
	public void detailChaptersPagesAndImage() throws Exception {
		Manga mg = crawler.getMangaDetail("http://www.mangaeden.com/it/it-manga/uno/", "Uno");
		assertEquals("Uno", mg.getTitle());
		assertEquals("http://cdn.mangaeden.com/c/uno.jpg", mg.getUrlImgCover());
		assertEquals("Su uno", mg.getDescription());
		assertEquals("Oda", mg.getAuthor());
		assertEquals(2, mg.getTotalChapter());
		// Newest first with the index counted from the oldest, so of two chapters the first has
		// index 1.
		Chapter newest = mg.getListChapter().get(0);
		Chapter oldest = mg.getListChapter().get(1);
		// The chapter link already ends in page 1, .../uno/2/1/, which is why the page list can
		// start with it.
		assertEquals("Uno 2 http://www.mangaeden.com/it/it-manga/uno/2/1/ 1", newest.getChapterName() + " " + newest.getLink() + " " + newest.getChapterIndex());
		assertEquals("Uno 1 http://www.mangaeden.com/it/it-manga/uno/1/1/ 0", oldest.getChapterName() + " " + oldest.getLink() + " " + oldest.getChapterIndex());

		// the chapter link is page 1; "Prev", "1" and "Next" are left out of the pager
		List<String> pages = crawler.getListChapterPage(newest.getLink());
		assertEquals(Arrays.asList("http://www.mangaeden.com/it/it-manga/uno/2/1/", "http://www.mangaeden.com/it/it-manga/uno/2/2/"), pages);
		// The second page URL resolves to the image of page 2 of chapter 2.
		assertEquals("http://cdn.mangaeden.com/i/uno-2-2.jpg", crawler.getImageUrl(pages.get(1)));
	}

	@Test
	public void searchOrCatalogWithoutPagerIsOnePage() throws Exception {
		// the row without a link is skipped
		MangaPaging found = crawler.getMangaSearchPaging("uno");
		assertEquals(1, found.getTotalPage());
		assertEquals("Uno|http://www.mangaeden.com/it/it-manga/uno/|2|null|0;", mangas(found.getListMangaOfPage(1)));
		// the search text is sent encoded
		assertEquals(mangas(found.getListMangaOfPage(1)), mangas(crawler.getMangaSearchPaging("Uno & Co").getListMangaOfPage(1)));
		// The "nuovo" catalog lists Tre on one page with no pager.
		MangaPaging few = crawler.getMangaCatalogPaging("http://www.mangaeden.com/it-directory/?categoriesInc=nuovo");
		assertEquals(1, few.getTotalPage());
		assertEquals("Tre|http://www.mangaeden.com/it/it-manga/tre/|2|null|0;", mangas(few.getListMangaOfPage(1)));
	}

	@Test
	public void pagesWithoutTheirBlockFailWithTheSiteMessage() {
		// a manga page read as a chapter or as a page fails, and so does the genre page read as a manga
		CrawlerException e = assertThrows(CrawlerException.class, () -> crawler.getListChapterPage("http://www.mangaeden.com/it/it-manga/uno/"));
		assertEquals(SysMessage.getErrMsgParseChapter(SITE), e.getMessage());
		e = assertThrows(CrawlerException.class, () -> crawler.getImageUrl("http://www.mangaeden.com/it/it-manga/uno/"));
		assertEquals(SysMessage.getErrMsgParsePage(SITE), e.getMessage());
		e = assertThrows(CrawlerException.class, () -> crawler.getMangaDetail("http://www.mangaeden.com/it-directory/", "x"));
		assertEquals(SysMessage.getErrMsgParseMangaDetail(SITE), e.getMessage());
	}
}
