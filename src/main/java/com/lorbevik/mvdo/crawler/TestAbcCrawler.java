/*
 * Supplies fixed, generated season, episode and video-link lists for the SITE_TEST site without
 * any network access. The link arguments are ignored, and every call builds new lists.
 */
package com.lorbevik.mvdo.crawler;

import com.lorbevik.mvdo.common.SiteManager;
import com.lorbevik.mvdo.crawler.bean.Episode;
import com.lorbevik.mvdo.crawler.bean.ListEpisode;
import com.lorbevik.mvdo.crawler.bean.ListSeason;
import com.lorbevik.mvdo.crawler.bean.Season;
import com.lorbevik.mvdo.crawler.bean.VideoLink;

import java.util.ArrayList;
import java.util.List;

public class TestAbcCrawler extends BaseCrawler {
	
	public TestAbcCrawler() {
		super(SiteManager.SITE_TEST);
	}

	@Override
	public ListSeason getListSeason() throws Exception {
		ListSeason lstSs = new ListSeason();
		// i runs from 1 to 19, giving 19 seasons that all share the same link.
		for (int i = 1; i < 20; i++) {
			Season season = new Season(i, "Season " + i, "http://link", siteId); 
			lstSs.add(season);
		}
		return lstSs;
	}

	@Override
	public ListEpisode getListEpisode(String seasonLink) throws Exception {
		ListEpisode lstEpisode = new ListEpisode();
		// Likewise builds 23 episodes, numbered 1 to 23, each with the same link.
		for (int i = 1; i < 24; i++) {
			Episode episode = new Episode(i, "Episode " + i, "http://episoe.com", siteId);
			lstEpisode.add(episode);
		}
		
		return lstEpisode;
	}

	@Override
	public List<VideoLink> getEpisodeLinks(String episodeLink) throws Exception {
		List<VideoLink> lstVdoLink = new ArrayList<VideoLink>();
		// Always a single link, whatever episodeLink is passed.
		VideoLink vdoLink = new VideoLink("Link 1", "http://abc.com");
		lstVdoLink.add(vdoLink);
		return lstVdoLink;
	}

}
