/*
 * Builds user-facing error texts for failures while parsing a site's pages. Each getErrMsg method
 * looks up the site's title through SiteManager.getSiteTitle and fills it into the shared
 * CALM_DOWN template. It then appends that text to its own fixed prefix, which carries a numbered
 * error code from 901 to 908. The methods are static and keep no state, so they can be called in
 * any order.
 */
package com.fentalix.mg.scrawler.common;

import com.fentalix.mg.scrawler.SiteManager;

public class SysMessage {
	private static final String ERROR_PARSE_POPULER = "Error parsing popular mangas (Error 901).";
	private static final String ERROR_PARSE_MANGA_PAGING = "Error parsing manga paging (Error 902).";
	private static final String ERROR_PARSE_LIST_MANGA = "Error parsing list mangas (Error 903). ";
	private static final String ERROR_PARSE_MANGA_DETAIL = "Error parsing manga detail (Error 904).";
	private static final String ERROR_PARSE_CHAPTER = "Error parsing chapter detail (Error 905). ";
	private static final String ERROR_PARSE_PAGE = "Error parsing page (Error 906).";
	private static final String ERROR_PARSE_SEARCH_MANGA = "Error parsing search result (Error 907).";
	private static final String ERROR_PARSE_LAST_UPDATE = "Error parsing last updated mangas (Error 908).";

	/**
	 * Holds one %s slot and is not formatted anywhere in this class, so callers must pass it
	 * through String.format with one argument.
	 */
	public static final String LICENSED = "%s has been licensed. You may try search this manga on other sites";

	/**
	 * Begins with a space so it joins the prefix as a separate sentence. For prefix 901 and a site
	 * titled X, the result is "Error parsing popular mangas (Error 901). Site X is temporarily not
	 * accessible. You may try other manga sites". Prefixes 903 and 905 already end in a space, so
	 * their results have two spaces there.
	 */
	private static final String CALM_DOWN = " Site %s is temporarily not accessible. You may try other manga sites";

	public static String getErrMsgParsePopular(int siteId) {
		String siteName = SiteManager.getSiteTitle(siteId);
		String rs = ERROR_PARSE_POPULER + String.format(CALM_DOWN, siteName);

		return rs;
	}

	public static String getErrMsgParseMangaPaging(int siteId) {
		String siteName = SiteManager.getSiteTitle(siteId);
		String rs = ERROR_PARSE_MANGA_PAGING + String.format(CALM_DOWN, siteName);

		return rs;
	}

	public static String getErrMsgParseListManga(int siteId) {
		String siteName = SiteManager.getSiteTitle(siteId);
		String rs = ERROR_PARSE_LIST_MANGA + String.format(CALM_DOWN, siteName);

		return rs;
	}

	public static String getErrMsgParseMangaDetail(int siteId) {
		String siteName = SiteManager.getSiteTitle(siteId);
		String rs = ERROR_PARSE_MANGA_DETAIL + String.format(CALM_DOWN, siteName);

		return rs;
	}

	public static String getErrMsgParseChapter(int siteId) {
		String siteName = SiteManager.getSiteTitle(siteId);
		String rs = ERROR_PARSE_CHAPTER + String.format(CALM_DOWN, siteName);

		return rs;
	}

	public static String getErrMsgParsePage(int siteId) {
		String siteName = SiteManager.getSiteTitle(siteId);
		String rs = ERROR_PARSE_PAGE + String.format(CALM_DOWN, siteName);

		return rs;
	}

	public static String getErrMsgParseSearch(int siteId) {
		String siteName = SiteManager.getSiteTitle(siteId);
		String rs = ERROR_PARSE_SEARCH_MANGA + String.format(CALM_DOWN, siteName);

		return rs;
	}

	public static String getErrMsgParseLastUpdate(int siteId) {
		String siteName = SiteManager.getSiteTitle(siteId);
		String rs = ERROR_PARSE_LAST_UPDATE + String.format(CALM_DOWN, siteName);

		return rs;
	}

	public static final String ERROR_NO_SEARCH_RESULT = "No result. Please try another keyword";
}
