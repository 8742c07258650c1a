/*
 * Drives the crawler that SiteManager returns for SITE_MANGA_HERE through one walk. It reads
 * catalogs, a genre's paging and second page, and a manga's detail and chapters. It then reads one
 * chapter's page links and image, the most popular list, search, and today's updates, each step
 * fed by the previous result. A second test checks that a detail page without its detail block
 * raises the site's detail parse message. Each test fetches its own crawler.
 */
package com.fentalix.mg.scrawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fentalix.mg.scrawler.common.CrawlerException;
import com.fentalix.mg.scrawler.common.SysMessage;
import com.fentalix.mg.scrawler.entities.ListCatalog;
import com.fentalix.mg.scrawler.entities.ListChapter;
import com.fentalix.mg.scrawler.entities.ListManga;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.scrawler.entities.MangaPaging;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The screens offer no Last updates for this site. */
public class MangaHereCrawlerTest extends ServedSites {
	private static final String SITE = "http://www.mangahere.com";

	@Test
	public void walksTheSite() throws Exception {
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGA_HERE);

		ListCatalog catalogs = crawler.getListCatalog();
		assertEquals(2, catalogs.size());
		// Genre links are paths such as /action/ placed after the site address.
		assertEquals(SITE + "/action/", catalogs.get(0).getLink());
		assertEquals("Comedy", catalogs.get(1).getTitle());
		assertEquals(SITE + "/comedy/", catalogs.get(1).getLink());

		// the footer link before "Next" holds the last page; page n is <catalog>n.htm
		MangaPaging paging = crawler.getMangaCatalogPaging(catalogs.get(0).getLink());
		assertEquals(2, paging.getTotalPage());
		ListManga page1 = paging.getListMangaOfPage(1);
		assertEquals(2, page1.size());
		Manga alpha = page1.get(0);
		assertEquals(SITE + "/manga/alpha/", alpha.getLink());
		// The listing puts the rating text into chapter info here, not a chapter count.
		assertEquals("Rate: 4.5", alpha.getChapterInfo());
		assertEquals(SITE + "/manga/beta/", page1.get(1).getLink());
		// By that rule, page 2 of /action/ is /action/2.htm, which lists Gamma first.
		assertEquals("Gamma", crawler.getListMangaByCatalog(catalogs.get(0).getLink(), 2).get(0).getTitle());

		// six info items: genre and author from the fourth and fifth, description from the last
		Manga manga = crawler.getMangaDetail(alpha.getLink(), "Alpha");
		assertEquals("Action", manga.getGenre());
		assertEquals("Ann Author", manga.getAuthor());
		assertEquals("About Alpha.", manga.getDescription());
		assertEquals(SITE + "/cover/alpha.jpg", manga.getUrlImgCover());
		ListChapter chapters = manga.getListChapter();
		// Three chapters, newest first, with indexes 2 down to 0.
		assertEquals(3, chapters.size());
		assertEquals("Alpha 3", chapters.get(0).getChapterName());
		assertEquals(2, chapters.get(0).getChapterIndex());
		assertEquals("Alpha 1", chapters.get(2).getChapterName());
		assertEquals(0, chapters.get(2).getChapterIndex());

		List<String> pages = crawler.getListChapterPage(chapters.get(2).getLink());
		String chapter = SITE + "/manga/alpha/c001/";
		// The first page is the chapter link itself and later ones are n.html below it: c001/,
		// c001/2.html, c001/3.html.
		assertEquals(Arrays.asList(chapter, chapter + "2.html", chapter + "3.html"), pages);
		// The second page URL resolves to the image of page 2 of chapter 1.
		assertEquals(SITE + "/i/alpha-1-2.jpg", crawler.getImageUrl(pages.get(1)));

		ListManga popular = crawler.getListMostPopular();
		assertEquals(2, popular.size());
		assertEquals("Gamma", popular.get(0).getTitle());
		// Popular entries keep the page order, Gamma ahead of Alpha.
		assertEquals(SITE + "/manga/alpha/", popular.get(1).getLink());

		// one page of results; blocks without a manga link are skipped
		MangaPaging search = crawler.getMangaSearchPaging("a");
		// A search reports 1 page, and the skipped block leaves two results with Gamma second.
		assertEquals(1, search.getTotalPage());
		assertEquals(2, search.getListMangaOfPage(1).size());
		assertEquals(SITE + "/manga/gamma/", search.getListMangaOfPage(1).get(1).getLink());
		// the search text is URL-encoded, so "a & b" is one name
		assertEquals("Beta", crawler.getMangaSearchPaging("a & b").getListMangaOfPage(1).get(0).getTitle());

		// update links already absolute are kept, relative ones get the site
		ListManga today = crawler.getListToday();
		assertEquals(SITE + "/manga/alpha/", today.get(0).getLink());
		// Beta's link must come out absolute as well, whichever form the page used.
		assertEquals(SITE + "/manga/beta/", today.get(1).getLink());
	}

	@Test
	public void detailPageWithoutDetailBlockFails() throws Exception {
		BaseCrawler crawler = SiteManager.getCrawler(SiteManager.SITE_MANGA_HERE);
		// The message is compared whole against the site's detail parse text.
		CrawlerException e = assertThrows(CrawlerException.class, () -> crawler.getMangaDetail(SITE + "/manga/broken/", "Broken"));
		assertEquals(SysMessage.getErrMsgParseMangaDetail(SiteManager.SITE_MANGA_HERE), e.getMessage());
	}
}
