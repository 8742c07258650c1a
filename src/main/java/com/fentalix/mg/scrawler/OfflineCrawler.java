package com.fentalix.mg.scrawler;

import android.os.Environment;

import com.fentalix.mg.scrawler.common.CrawlerException;
import com.fentalix.mg.scrawler.entities.Chapter;
import com.fentalix.mg.scrawler.entities.ListCatalog;
import com.fentalix.mg.scrawler.entities.ListChapter;
import com.fentalix.mg.scrawler.entities.ListManga;
import com.fentalix.mg.scrawler.entities.Manga;
import com.fentalix.mg.scrawler.entities.MangaPaging;
import com.fentalix.mg.service.SDCardMng;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class OfflineCrawler extends BaseCrawler {
	private static final String OFFLINE_FOLDER = "QuickManga";
	private static final String SEPR = File.separator;
	
	protected static BaseCrawler instance = null;
	
	/**
	 * Used by getListChapterPage so only non-directory files ending in ".jpg" or ".png" count as
	 * pages. The match is case-sensitive, so "01.JPG" is skipped.
	 */
	private ImageFilter filter = new ImageFilter();
	
	private OfflineCrawler() {
	}
	
	public static BaseCrawler getInstance() {
		if (instance == null)
			instance = new OfflineCrawler();
		
		return instance;
	}

	@Override
	public String getImageUrl(String pageLink) throws Exception {
		return pageLink;
	}

	@Override
	public ListCatalog getListCatalog() throws Exception {
		return null;
	}

	@Override
	public List<String> getListChapterPage(String chapLink) throws Exception {
		List<String> lstPageLink = new ArrayList<String>();
		SDCardMng sdMng = new SDCardMng();
		List<String> lstFileName = sdMng.getListChildFileName(chapLink, filter);
		String baseUrl = "file://" + Environment.getExternalStorageDirectory().toString();
		if (lstFileName.size() == 0)
			throw new CrawlerException("Error parsing chapter");
		else {
			for (String fileName : lstFileName) {
				String link = baseUrl + File.separator + chapLink + SEPR + fileName;
				lstPageLink.add(link);
			}
		}
		
		return lstPageLink;
	}

	@Override
	public ListManga getListMangaByCatalog(String link, int page) throws Exception {
		ListManga lstManga = new ListManga();
		SDCardMng sdMng = new SDCardMng();
		// Each child folder of QuickManga becomes one manga titled by its folder name and linked
		// by its relative path. Its chapter count is the number of its subfolders, shown as
		// "Chapters N".
		List<String> lstMangaDirName = sdMng.getListChildFolderName(OFFLINE_FOLDER, false, true);
		try {
			for (String strDirName : lstMangaDirName) {
				String title = strDirName;
				int status = Manga.STATUS_UNKNOWN;
				String dirPath = OFFLINE_FOLDER + SEPR + strDirName;
				Manga mg = new Manga(title, OFFLINE_FOLDER + SEPR + strDirName, status);
				mg.setSiteId(SiteManager.SITE_MANGA_OFFLINE);
				int countChap = sdMng.countChildFolder(dirPath);
				mg.setTotalChapter(countChap);
				mg.setChapterInfo("Chapters " + countChap);
				lstManga.add(mg);
			}
		} catch (Exception e) {
			throw new CrawlerException("Error parsing list manga");
		}
		
		return lstManga;
	}

	@Override
	public ListManga getListMangaBySearch(String input, int page)
			throws Exception {
		return null;
	}

	@Override
	public MangaPaging getMangaCatalogPaging(String link) throws Exception {
		// The link and page are not used for lookup; the whole offline folder is always returned
		// as page 1 of 1.
		int numPage = 1;
		MangaPaging mangaPaging = new MangaPaging();
		mangaPaging.setTag(link);
		mangaPaging.setTotalPage(numPage);
		mangaPaging.setSiteId(SiteManager.SITE_MANGA_OFFLINE);
		int page = 1;
		mangaPaging.setCurrentPage(page);
		ListManga lstManga = getListMangaByCatalog(link, 1);
		mangaPaging.putListManga(page, lstManga);
		
		return mangaPaging;
	}

	@Override
	public Manga getMangaDetail(String mangaLink, String mangaTitle)
			throws Exception {
		Manga mg = new Manga();
		mg.setLink(mangaLink);
		mg.setSiteId(SiteManager.SITE_MANGA_OFFLINE);
		mg.setTitle(mangaTitle);
		
		SDCardMng sdMng = new SDCardMng();
		ListChapter lstChap = new ListChapter();
		List<String> lstChapDirName = sdMng.getListChildFolderName(mangaLink, true, false);
		for (String strDirName : lstChapDirName) {
			String chapName = strDirName;
			Chapter chap = new Chapter();
			chap.setChapterName(chapName);
			chap.setLink(mangaLink + SEPR + strDirName);
			chap.setSiteId(SiteManager.SITE_MANGA_OFFLINE);
			lstChap.add(chap);
		}
		
		// Indices run down from size - 1 to 0 in listing order, the same numbering the online
		// crawler uses.
		int size = lstChap.size();
		int count = 1;
		for (Chapter chap : lstChap) {
			chap.setChapterIndex(size - count);
			count++;
		}
		mg.setListChapter(lstChap);
		
		return mg;
	}

	@Override
	public MangaPaging getMangaSearchPaging(String input) throws Exception {
		return null;
	}
	
	public class ImageFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			boolean result = false;
			if (!file.isDirectory()) {
				String name = file.getName();
				if (name.endsWith(".jpg") || name.endsWith(".png"))
					result = true;
			}
			
			return result;
		}
	}

	@Override
	public ListManga getListMostPopular() throws Exception {
		return null;
	}

	@Override
	public ListManga getListToday() throws Exception {
		return null;
	}

}
