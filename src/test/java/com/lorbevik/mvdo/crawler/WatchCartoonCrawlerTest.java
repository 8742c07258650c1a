/*
 * Drives WatchCartoonCrawler against pages that a local WebServer answers from the files under
 * src/test/resources. The tests cover the walk from seasons to episodes to links, the
 * CrawlerException messages for pages that do not parse, the plain exception for a missing page,
 * and how GET and POST send their input and read compressed replies. Each test starts its own
 * WebServer and stopWeb stops it after the test. HtmlCache.instance is reset before each test, and
 * the cache check at the end of the first test relies on that.
 */
package com.lorbevik.mvdo.crawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lorbevik.mvdo.cache.HtmlCache;
import com.lorbevik.mvdo.common.SiteManager;
import com.lorbevik.mvdo.crawler.bean.ListEpisode;
import com.lorbevik.mvdo.crawler.bean.ListSeason;
import com.lorbevik.mvdo.crawler.bean.VideoLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import standin.WebServer;

public class WatchCartoonCrawlerTest {
	private static final String SITE = "http://www.watchcartoononline.com";
	private WebServer web;

	@Before
	public void emptyCache() {
		// The static cache is reset before each test, so the last step of the first test only sees
		// pages that were read during that test.
		HtmlCache.instance = null;
	}

	@After
	public void stopWeb() {
		web.stop();
	}

	@Test
	public void walksListSeasonEpisodesAndLinks() throws Exception {
		web = WebServer.start(new File("src/test/resources/sites"));
		BaseCrawler crawler = SiteManager.getInstance().getCrawler(SiteManager.SITE_WATCHCARTOON);

		// only the American Dad entries, ordered by their number, relative links made absolute
		ListSeason seasons = crawler.getListSeason();
		assertEquals(2, seasons.size());
		assertEquals("American Dad Season 2", seasons.get(0).title);
		assertEquals(SITE + "/american-dad-season-2", seasons.get(0).link);
		assertEquals("American Dad Season 10", seasons.get(1).title);
		assertEquals(SITE + "/american-dad-season-10", seasons.get(1).link);
		// idx is the position after sorting by season number: season 10 comes second, so its idx
		// is 1.
		assertEquals(1, seasons.get(1).idx);
		assertEquals(SiteManager.SITE_WATCHCARTOON, seasons.get(1).siteId);

		ListEpisode episodes = crawler.getListEpisode(seasons.get(0).link);
		assertEquals(2, episodes.size());
		assertEquals("Episode 1", episodes.get(0).title);
		assertEquals(SITE + "/american-dad-s2-e1", episodes.get(0).link);
		assertEquals(SITE + "/american-dad-s2-e2", episodes.get(1).link);
		assertEquals(1, episodes.get(1).idx);

		// the videoweed player is skipped and the numbering goes on without it
		List<VideoLink> links = crawler.getEpisodeLinks(episodes.get(0).link);
		assertEquals(2, links.size());
		assertEquals("Link 1", links.get(0).title);
		assertEquals("http://video.example/s2e1.mp4", links.get(0).link);
		assertEquals("Link 2", links.get(1).title);
		assertEquals("http://video.example/s2e1.flv", links.get(1).link);

		// a page read once comes from HtmlCache, whatever the site now answers
		web.stop();
		// The broken tree makes getListSeason throw, as the failures test shows, so a count of 2
		// here means the page came from the cache.
		web = WebServer.start(new File("src/test/resources/mvdo-broken"));
		assertEquals(2, crawler.getListSeason().size());
	}

	@Test
	public void failures() throws Exception {
		web = WebServer.start(new File("src/test/resources/mvdo-broken"));
		// A fresh crawler is built directly here. The season page of the broken tree gives the
		// parse message.
		BaseCrawler crawler = new WatchCartoonCrawler();
		try {
			crawler.getListSeason();
			fail();
		} catch (CrawlerException e) {
			assertEquals("Parsing error. Please try again", e.getMessage());
		}
		try {
			crawler.getEpisodeLinks(SITE + "/no-player");
			fail();
		} catch (CrawlerException e) {
			assertEquals("This episode video's link is broken. Please try other source", e.getMessage());
		}
		// A missing page does not raise a CrawlerException: the first catch fails the test, and
		// the second catch takes the plain Exception that carries the connection message.
		try {
			crawler.getListEpisode(SITE + "/missing");
			fail();
		} catch (CrawlerException e) {
			fail();
		} catch (Exception e) {
			assertEquals("Error in making connection (Error 104)", e.getMessage());
		}
	}

	@Test
	public void sendsSpacesEveryFieldAndReadsCompressedReplies() throws Exception {
		web = WebServer.start(new File("src/test/resources/sites"));
		// a space in the path goes as %20, not as a plus sign
		assertEquals("spaced\n", new WatchCartoonCrawler().getHtmlContent(SITE + "/spaced page"));
		// an empty value and a value holding "=" are sent too, by either POST
		String[] form = { "a=", "b=c=d" };
		// The WatchCartoonCrawler POST takes a third argument, passed here as null; the
		// TestAbcCrawler POST takes only the URL and the fields.
		assertEquals("form\n", new WatchCartoonCrawler().getHtmlPostContent(SITE + "/form", form, null));
		assertEquals("form\n", new TestAbcCrawler().getHtmlPostContent(SITE + "/form", form));

		// the POST asks for gzip or deflate, and reads what comes back unzipped
		HttpServer zipper = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		zipper.createContext("/", ex -> {
			// The path after the slash names the coding: /gzip answers with gzip, and any other
			// path, here /deflate, answers with zlib-wrapped deflate from DeflaterOutputStream.
			String coding = ex.getRequestURI().getPath().substring(1);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The try-with-resources close finishes the compressed data before its size is sent as
			// Content-Length.
			try (OutputStream out = coding.equals("gzip") ? new GZIPOutputStream(body) : new DeflaterOutputStream(body)) {
				out.write("zipped".getBytes());
			}
			ex.getResponseHeaders().set("Content-Encoding", coding);
			ex.sendResponseHeaders(200, body.size());
			ex.getResponseBody().write(body.toByteArray());
			ex.close();
		});
		zipper.start();
		try {
			for (String coding : new String[] { "gzip", "deflate" }) {
				String url = "http://127.0.0.1:" + zipper.getAddress().getPort() + "/" + coding;
				// The body has no newline, yet the result ends in one, so the content is returned
				// with a newline after each line, as in the GET and form cases.
				assertEquals("zipped\n", new TestAbcCrawler().getHtmlPostContent(url, form));
			}
		} finally {
			zipper.stop(0);
		}
	}
}
