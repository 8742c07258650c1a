/*
 * Registry of the supported manga sites: each site has an int id, and static lookups map that id
 * to a display title, an icon drawable, a legend note, feature flags and a crawler.
 * getListSupportedSite builds the ordered list of sites offered, and getCrawler turns an id into
 * the object returned by that site's crawler class getInstance. Crawlers stamp these ids on their
 * results, as ReadMangaCrawler does with SITE_READ_MANGA, so each id must stay distinct and map
 * back to its crawler here. Adding a site means a new constant plus a case in each switch;
 * getCrawler throws for an unknown id while the other lookups fall back to a default.
 */
package com.fentalix.mg.scrawler;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.scrawler.entities.Site;

import java.util.ArrayList;
import java.util.List;

public class SiteManager {
    /**
     * Ids run from 1 to 22 with no gaps, one per site, though getCrawler sends three of them to
     * the same crawler class.
     */
    public static final int SITE_MANGA_OFFLINE = 1;
    public static final int SITE_MANGA_FOX = 2;
    public static final int SITE_MANGA_READER = 3;

    public static final int SITE_ANIME_STORY = 4;
    public static final int SITE_SUB_MANGA = 5;
    public static final int SITE_MEIN_MANGA = 6;
    public static final int SITE_MANGABLE = 7;
    public static final int SITE_ANIMEA_MANGA = 8;
    public static final int SITE_MANGA_EDEN = 9;
    public static final int SITE_READ_MANGA = 10;
    public static final int SITE_X_MANGA = 11;
    public static final int SITE_ANIME_PHILE = 12;

    public static final int SITE_MANGA_HERE = 13;

    public static final int SITE_MANGA_TUBE = 14;
    public static final int SITE_ESMANGA_HERE = 15;

    public static final int SITE_MANGA_GO = 16;
    public static final int SITE_MANGA_WALL = 17;
    public static final int SITE_MANGA_PARK = 18;
    public static final int SITE_MANGA_EDEN_EN = 19;

    public static final int SITE_MANGA_AR = 20;
    public static final int SITE_DE_MANGA = 21;
    public static final int SITE_CENTRAL_MANGA = 22;

    public final static String URL_DELIMITER = "ABC!@#ZXQ";

    /**
     * Display names returned by getSiteTitle and passed to Site in getListSupportedSite; a title
     * need not match its constant's name, as with SITE_MANGA_PARK.
     */
    private static final String TITLE_SITE_ANIME_STORY = "Anime Story";
    private static final String TITLE_SITE_SUB_MANGA = "SubManga";
    private static final String TITLE_SITE_MEIN_MANGA = "Mein Manga";
    private static final String TITLE_SITE_MANGABLE = "Mangable";
    private static final String TITLE_SITE_ANIME_MANGA = "AnimeA";
    private static final String TITLE_SITE_MANGA_EDEN = "Manga Eden";
    private static final String TITLE_SITE_READ_MANGA = "Read Manga";
    private static final String TITLE_X_MANGA = "Manga Eden (18+)";
    private static final String TITLE_ANIME_PHILE = "Manga Pile (18+)";

    private static final String TITLE_SITE_MANGA_FOX = "Manga Fox";
    private static final String TITLE_SITE_MANGA_READER = "Manga Reader";
    private static final String TITLE_SITE_MANGA_OFFLINE = "My Downloads";
    private static final String TITLE_SITE_MANGA_HERE = "Manga Here";

    private static final String TITLE_SITE_MANGA_TUBE = "Manga Tube";
    private static final String TITLE_SITE_ES_MANGA_HERE = "Es Manga Here";

    private static final String TITLE_SITE_MANGA_GO = "Manga Go";
    private static final String TITLE_SITE_MANGA_WALL = "Manga Wall";
    private static final String TITLE_SITE_MANGA_PARK = "Manga Top";
    private static final String TITLE_SITE_MANGA_EDEN_EN = "Manga Eden English";

    private static final String TITLE_SITE_MANGA_AR = "MangaAr";
    private static final String TITLE_SITE_DE_MANGA = "De Manga";
    private static final String TITLE_SITE_CENTRAL_MANGA = "Central Manga";

    /**
     * Order here is the display order. The third argument is the site's language, and the false
     * flag is given only for SubManga. Offline, Anime Story, Mein Manga,
     * AnimeA, the 18+ sites and Manga Go are never listed.
     */
    public static List<Site> getListSupportedSite() {
        // A fresh list is built on each call, so one caller's changes never reach another.
        final List<Site> lst = new ArrayList<Site>();

        lst.add(new Site(SITE_MANGA_READER, TITLE_SITE_MANGA_READER, Site.LANG_ENG));
        lst.add(new Site(SITE_MANGA_PARK, TITLE_SITE_MANGA_PARK, Site.LANG_ENG));
        lst.add(new Site(SITE_MANGA_EDEN_EN, TITLE_SITE_MANGA_EDEN_EN, Site.LANG_ENG));
        lst.add(new Site(SITE_MANGA_WALL, TITLE_SITE_MANGA_WALL, Site.LANG_ENG));
        lst.add(new Site(SITE_MANGA_FOX, TITLE_SITE_MANGA_FOX, Site.LANG_ENG));
        lst.add(new Site(SITE_MANGA_HERE, TITLE_SITE_MANGA_HERE, Site.LANG_ENG));
        lst.add(new Site(SITE_MANGABLE, TITLE_SITE_MANGABLE, Site.LANG_ENG));

        lst.add(new Site(SITE_MANGA_AR, TITLE_SITE_MANGA_AR, Site.LANG_AR));

        lst.add(new Site(SITE_ESMANGA_HERE, TITLE_SITE_ES_MANGA_HERE, Site.LANG_SPAIN));
        lst.add(new Site(SITE_SUB_MANGA, TITLE_SITE_SUB_MANGA, Site.LANG_SPAIN, false));

        lst.add(new Site(SITE_CENTRAL_MANGA, TITLE_SITE_CENTRAL_MANGA, Site.LANG_POR));
        lst.add(new Site(SITE_DE_MANGA, TITLE_SITE_DE_MANGA, Site.LANG_GERM));
        lst.add(new Site(SITE_MANGA_TUBE, TITLE_SITE_MANGA_TUBE, Site.LANG_GERM));

        lst.add(new Site(SITE_READ_MANGA, TITLE_SITE_READ_MANGA, Site.LANG_RUS));
        lst.add(new Site(SITE_MANGA_EDEN, TITLE_SITE_MANGA_EDEN, Site.LANG_ITA));

        return lst;
    }

    /**
     * Maps an id to a drawable resource id; SITE_ANIME_PHILE and unknown ids have no case and get
     * 0, which Android never assigns to a resource. SITE_X_MANGA reuses the SITE_READ_MANGA icon.
     */
    public static int getSiteIcon(final int siteId) {
        int resId = 0;
        switch (siteId) {
            case SITE_MANGA_OFFLINE:
                resId = R.drawable.icon_sdcard;
                break;
            case SITE_MANGA_FOX:
                resId = R.drawable.site_manga_fox;
                break;
            case SITE_MANGA_READER:
                resId = R.drawable.site_manga_reader;
                break;
            case SITE_ANIME_STORY:
                resId = R.drawable.site_anime_story;
                break;
            case SITE_SUB_MANGA:
                resId = R.drawable.site_sub_manga;
                break;
            case SITE_MEIN_MANGA:
                resId = R.drawable.site_mein_manga;
                break;
            case SITE_MANGABLE:
                resId = R.drawable.site_mangable;
                break;
            case SITE_ANIMEA_MANGA:
                resId = R.drawable.site_animea;
                break;
            case SITE_MANGA_EDEN:
                resId = R.drawable.site_manga_eden;
                break;

            case SITE_READ_MANGA:
                resId = R.drawable.site_read_manga;
                break;
            case SITE_X_MANGA:
                resId = R.drawable.site_read_manga;
                break;
            case SITE_MANGA_HERE:
                resId = R.drawable.site_mangahere;
                break;
            case SITE_MANGA_TUBE:
                resId = R.drawable.site_manga_tube;
                break;
            case SITE_ESMANGA_HERE:
                resId = R.drawable.site_es_mangahere;
                break;

            case SITE_MANGA_GO:
                resId = R.drawable.site_manga_plus;
                break;
            case SITE_MANGA_WALL:
                resId = R.drawable.site_manga_wall;
                break;
            case SITE_MANGA_PARK:
                resId = R.drawable.site_manga_top;
                break;
            case SITE_MANGA_EDEN_EN:
                resId = R.drawable.site_manga_eden_en;
                break;

            case SITE_MANGA_AR:
                resId = R.drawable.site_manga_ar;
                break;
            case SITE_DE_MANGA:
                resId = R.drawable.site_de_manga;
                break;
            case SITE_CENTRAL_MANGA:
                resId = R.drawable.site_cm;
                break;
        }
        return resId;
    }

    /**
     * Works as an exclusion list: every id, unknown ones included, counts as searchable except
     * these four.
     */
    public static boolean isSiteSearchable(final int siteId) {
        return (siteId != SITE_SUB_MANGA)
                && (siteId != SITE_ANIME_PHILE)
                && (siteId != SITE_MANGA_TUBE)
                && (siteId != SITE_MANGA_AR);
    }

    /**
     * Every id has a popular list except these three; SITE_READ_MANGA stays included, and
     * ReadMangaCrawler.getListMostPopular parses one from its home page.
     */
    public static boolean isSiteHasPopular(final int siteId) {
        return (siteId != SITE_MANGA_EDEN)
                && (siteId != SITE_MANGA_TUBE)
                && (siteId != SITE_MANGA_EDEN_EN);
    }

    /**
     * Nine sites are excluded, among them SITE_READ_MANGA, whose crawler's getListToday returns an
     * empty list.
     */
    public static boolean isSiteHasLastUpdate(final int siteId) {
        return (siteId != SITE_READ_MANGA)
                && (siteId != SITE_MANGA_EDEN)
                && (siteId != SITE_MANGA_EDEN_EN)
                && (siteId != SITE_MANGA_HERE)
                && (siteId != SITE_MANGA_TUBE)
                && (siteId != SITE_ESMANGA_HERE)
                && (siteId != SITE_MANGA_AR)
                && (siteId != SITE_DE_MANGA)
                && (siteId != SITE_CENTRAL_MANGA);
    }

    /**
     * Returns "Unknown" for ids with no case.
     */
    public static String getSiteTitle(final int siteId) {
        String str = "Unknown";
        switch (siteId) {
            case SITE_MANGA_OFFLINE:
                str = TITLE_SITE_MANGA_OFFLINE;
                break;
            case SITE_MANGA_FOX:
                str = TITLE_SITE_MANGA_FOX;
                break;
            case SITE_MANGA_READER:
                str = TITLE_SITE_MANGA_READER;
                break;
            case SITE_ANIME_STORY:
                str = TITLE_SITE_ANIME_STORY;
                break;
            case SITE_SUB_MANGA:
                str = TITLE_SITE_SUB_MANGA;
                break;
            case SITE_MEIN_MANGA:
                str = TITLE_SITE_MEIN_MANGA;
                break;
            case SITE_MANGABLE:
                str = TITLE_SITE_MANGABLE;
                break;
            case SITE_ANIMEA_MANGA:
                str = TITLE_SITE_ANIME_MANGA;
                break;
            case SITE_MANGA_EDEN:
                str = TITLE_SITE_MANGA_EDEN;
                break;
            case SITE_READ_MANGA:
                str = TITLE_SITE_READ_MANGA;
                break;
            // SITE_X_MANGA and SITE_ANIME_PHILE have titles of their own here, although getCrawler
            // maps both to the same crawler class as SITE_ANIMEA_MANGA.
            case SITE_X_MANGA:
                str = TITLE_X_MANGA;
                break;
            case SITE_ANIME_PHILE:
                str = TITLE_ANIME_PHILE;
                break;
            case SITE_MANGA_HERE:
                str = TITLE_SITE_MANGA_HERE;
                break;

            case SITE_MANGA_TUBE:
                str = TITLE_SITE_MANGA_TUBE;
                break;

            case SITE_ESMANGA_HERE:
                str = TITLE_SITE_ES_MANGA_HERE;
                break;

            case SITE_MANGA_GO:
                str = TITLE_SITE_MANGA_GO;
                break;
            case SITE_MANGA_WALL:
                str = TITLE_SITE_MANGA_WALL;
                break;
            case SITE_MANGA_PARK:
                str = TITLE_SITE_MANGA_PARK;
                break;
            case SITE_MANGA_EDEN_EN:
                str = TITLE_SITE_MANGA_EDEN_EN;
                break;

            case SITE_MANGA_AR:
                str = TITLE_SITE_MANGA_AR;
                break;
            case SITE_DE_MANGA:
                str = TITLE_SITE_DE_MANGA;
                break;
            case SITE_CENTRAL_MANGA:
                str = TITLE_SITE_CENTRAL_MANGA;
                break;
        }
        return str;
    }

    /**
     * Three sites get a note built around their own title from getSiteTitle, SITE_MANGA_FOX gets
     * fixed text, and every other id gets an empty string.
     */
    public static String getSiteLegend(final int siteId) {
        String s = "";
        switch (siteId) {
            case SITE_ANIMEA_MANGA:
            case SITE_MANGABLE:
            case SITE_MANGA_HERE:
                final String siteTitle = getSiteTitle(siteId);
                s = "Some mangas like Naruto, One Piece, Fairy Tail ... was licensed in "
                        + siteTitle
                        + ". You can accessed them in Manga Reader, Manga Wall or Manga Top";
                break;
            case SITE_MANGA_FOX:
                s = "Some mangas was licensed in Manga Fox. You can accessed them in Manga Reader, Manga Wall or Manga Top";
                break;
        }
        return s;
    }

    /**
     * Unlike the other lookups, an unknown id throws a plain Exception naming the id rather than
     * returning a default. For SITE_READ_MANGA every call returns the same object, since
     * ReadMangaCrawler.getInstance keeps it in a static field.
     */
    public static BaseCrawler getCrawler(final int siteId) throws Exception {
        BaseCrawler crawler;
        switch (siteId) {
            case SITE_MANGA_OFFLINE:
                crawler = OfflineCrawler.getInstance();
                break;
            case SITE_MANGA_FOX:
                crawler = MangaFoxCrawler.getInstance();
                break;
            case SITE_MANGA_READER:
                crawler = MangaReaderCrawler.getInstance();
                break;
            case SITE_ANIME_STORY:
                crawler = AnimeStoryCrawler.getInstance();
                break;
            case SITE_SUB_MANGA:
                crawler = SubMangaCrawler.getInstance();
                break;
            case SITE_MEIN_MANGA:
                crawler = MeinMangaCrawler.getInstance();
                break;
            case SITE_MANGABLE:
                crawler = MangableCrawler.getInstance();
                break;
            case SITE_ANIMEA_MANGA:
                crawler = AnimeaMangaCrawler.getInstance();
                break;
            case SITE_MANGA_EDEN:
                crawler = MangaEdenCrawler.getInstance();
                break;
            case SITE_READ_MANGA:
                crawler = ReadMangaCrawler.getInstance();
                break;
            // SITE_X_MANGA and SITE_ANIME_PHILE make the same AnimeaMangaCrawler.getInstance call
            // as SITE_ANIMEA_MANGA, so all three get whatever that method returns.
            case SITE_X_MANGA:
                crawler = AnimeaMangaCrawler.getInstance();
                break;
            case SITE_ANIME_PHILE:
                crawler = AnimeaMangaCrawler.getInstance();
                break;
            case SITE_MANGA_HERE:
                crawler = MangaHereCrawler.getInstance();
                break;

            case SITE_MANGA_TUBE:
                crawler = MangaTuCrawler.getInstance();
                break;

            case SITE_ESMANGA_HERE:
                crawler = EsMangaHereCrawler.getInstance();
                break;

            case SITE_MANGA_GO:
                crawler = MangaGoCrawler.getInstance();
                break;
            case SITE_MANGA_WALL:
                crawler = MangaWallCrawler.getInstance();
                break;
            case SITE_MANGA_PARK:
                crawler = MangaParkCrawler.getInstance();
                break;
            case SITE_MANGA_EDEN_EN:
                crawler = MangaEdenEnCrawler.getInstance();
                break;

            case SITE_MANGA_AR:
                crawler = MangaArCrawler.getInstance();
                break;
            case SITE_DE_MANGA:
                crawler = DeMangaCrawler.getInstance();
                break;
            case SITE_CENTRAL_MANGA:
                crawler = CentralMangaCrawler.getInstance();
                break;

            default:
                throw new Exception("Invalid site " + siteId);
        }
        return crawler;
    }
}
