/*
 * Checks the sample crawler that SiteManager returns for SITE_TEST. The site list names only the
 * other site. Its seasons, the first season's episodes and the first episode's one link come back
 * with the expected counts, titles, indexes and site ids.
 */
package com.lorbevik.mvdo.crawler;

import static org.junit.Assert.assertEquals;

import com.lorbevik.mvdo.bean.Site;
import com.lorbevik.mvdo.common.SiteManager;
import com.lorbevik.mvdo.crawler.bean.ListEpisode;
import com.lorbevik.mvdo.crawler.bean.ListSeason;
import com.lorbevik.mvdo.crawler.bean.VideoLink;

import org.junit.Test;

import java.util.List;

public class TestAbcCrawlerTest {

	@Test
	public void walksItsSampleData() throws Exception {
		// the site list names only the cartoon site; the sample crawler is reached by its id
		List<Site> sites = SiteManager.getInstance().getListSite();
		assertEquals(1, sites.size());
		assertEquals(SiteManager.SITE_WATCHCARTOON, sites.get(0).siteId);

		BaseCrawler crawler = SiteManager.getInstance().getCrawler(SiteManager.SITE_TEST);
		ListSeason seasons = crawler.getListSeason();
		// Position 18 is the last of 19 seasons and its idx is 19, so this crawler numbers seasons
		// from 1, not by their zero-based list position.
		assertEquals(19, seasons.size());
		assertEquals("Season 19", seasons.get(18).title);
		assertEquals(19, seasons.get(18).idx);
		assertEquals(SiteManager.SITE_TEST, seasons.get(18).siteId);

		ListEpisode episodes = crawler.getListEpisode(seasons.get(0).link);
		assertEquals(23, episodes.size());
		assertEquals("Episode 23", episodes.get(22).title);
		assertEquals(SiteManager.SITE_TEST, episodes.get(22).siteId);

		List<VideoLink> links = crawler.getEpisodeLinks(episodes.get(0).link);
		assertEquals(1, links.size());
		assertEquals("Link 1", links.get(0).title);
		assertEquals("http://abc.com", links.get(0).link);
	}
}
