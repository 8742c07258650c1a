package com.lorbevik.mvdo;

import com.lorbevik.mvdo.bean.Site;
import com.lorbevik.mvdo.common.SiteManager;
import com.lorbevik.mvdo.crawler.BaseCrawler;
import com.lorbevik.mvdo.crawler.bean.Episode;
import com.lorbevik.mvdo.crawler.bean.ListEpisode;
import com.lorbevik.mvdo.crawler.bean.ListSeason;
import com.lorbevik.mvdo.crawler.bean.Season;
import com.lorbevik.mvdo.crawler.bean.VideoLink;

import org.junit.Test;

import java.io.File;

import standin.WebServer;

/**
 * Lists the video library's sites and walks both crawlers: the seasons, the first season's
 * episodes and the first episode's links. The web stand-in serves src/test/resources/sites in
 * place of the cartoon site. Not part of the test run: the README names the command that runs it.
 */
public class MvdoExample {

	@Test
	public void walk() throws Exception {
		// The printed list need not name every crawler. SITE_TEST is reached only through its id,
		// so it is walked below but may not be printed here.
		SiteManager manager = SiteManager.getInstance();
		for (Site site : manager.getListSite()) {
			System.out.println("Site " + site.siteId + ": " + site.siteName);
		}
		// The server starts before either crawler runs and is stopped in finally, so it stops even
		// when a crawl throws.
		WebServer web = WebServer.start(new File("src/test/resources/sites"));
		try {
			walk(manager.getCrawler(SiteManager.SITE_TEST));
			walk(manager.getCrawler(SiteManager.SITE_WATCHCARTOON));
		} finally {
			web.stop();
		}
	}

	private static void walk(BaseCrawler crawler) throws Exception {
		System.out.println("Crawler " + crawler.siteId + " (" + crawler.getClass().getSimpleName() + ")");
		ListSeason seasons = crawler.getListSeason();
		System.out.println("  " + seasons.size() + " seasons:");
		for (Season season : seasons) {
			System.out.println("    " + season.idx + " " + season.title + "  " + season.link);
		}
		// This assumes at least one season and, below, at least one episode, since get(0) is taken
		// without a check.
		ListEpisode episodes = crawler.getListEpisode(seasons.get(0).link);
		System.out.println("  " + seasons.get(0).title + ", " + episodes.size() + " episodes:");
		for (Episode episode : episodes) {
			System.out.println("    " + episode.idx + " " + episode.title + "  " + episode.link);
		}
		System.out.println("  " + episodes.get(0).title + ", links:");
		for (VideoLink link : crawler.getEpisodeLinks(episodes.get(0).link)) {
			System.out.println("    " + link.title + "  " + link.link);
		}
	}
}
