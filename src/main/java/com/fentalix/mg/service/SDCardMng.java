/*
 * Wraps file access under the external storage root: every public method takes a path relative to
 * mStoragePath, joins it onto that root, and then lists, counts, reads, writes, creates or deletes
 * files and folders there. The listing methods return an empty list when the target is not a
 * directory, and countChildFolder returns -1 in that case. The write and read methods pass I/O
 * failures to the caller, and writeBinaryFile turns a no-space failure into MyException. makeFile
 * and getDirNameNoneDuplicate print their errors instead of throwing them. No method checks the
 * mount state itself, since isSdAvail and canWriteToSd are separate queries.
 */
package com.fentalix.mg.service;

import android.graphics.Bitmap;
import android.os.Environment;

import com.fentalix.mg.common.SysUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SDCardMng {
	/**
	 * The separator appended to the storage root, so callers pass relative paths: for example
	 * "a/b.txt" ends up as root + "/" + "a/b.txt".
	 */
	private final String PATH_SEPR = File.separator;

	/**
	 * The storage root with a trailing separator, fixed when the instance is created; every path
	 * argument is joined onto it as a plain string.
	 */
	private String mStoragePath = Environment.getExternalStorageDirectory()
			.toString() + PATH_SEPR;

	public SDCardMng() {
		SysUtil.log("---- Path store:" + mStoragePath);
	}

	/**
	 * check mounted external storage yet ?
	 */
	public boolean isSdAvail() {
		// True only for the fully mounted state; a read-only mount or any other state gives false.
		String externalStorageState = Environment.getExternalStorageState();
		return externalStorageState.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * can write file to external storage ?
	 */
	public boolean canWriteToSd() {
		// Tests write permission on the storage root itself, not on any of its subfolders.
		File dir = new File(mStoragePath);
		return dir.canWrite();
	}

	/**
	 * Return list file name in given path, sorted by name
	 */
	public List<String> getListChildFileName(final String dirPath, FileFilter filter) {
		List<String> lstFileName = new ArrayList<String>();
		File dir = new File(mStoragePath + dirPath);
		if (!dir.isDirectory()) {
			return lstFileName;
		}

		// The filter runs before sorting, and folders that pass it are still dropped by the isFile
		// check below, so only plain file names come back.
		File[] files = dir.listFiles(filter);
		// Sorts in ascending, case-sensitive String.compareTo order, so "B.jpg" comes before
		// "a.jpg".
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return f1.getName().compareTo(f2.getName());
			}
		});
		for (File file : files) {
			if (file.isFile()) {
				lstFileName.add(file.getName());
			}
		}
		return lstFileName;
	}

	/**
	 * Return list folder name in given path
	 */
	public List<String> getListChildFolderName(final String dirPath, boolean sortNameDesc, boolean sortDateCreatedDesc) {
		List<String> lstFolderName = new ArrayList<String>();
		File dir = new File(mStoragePath + dirPath);
		if (!dir.isDirectory()) {
			return lstFolderName;
		}

		File[] files = dir.listFiles();
		// sortNameDesc wins when both flags are set; with neither flag set, the order is whatever
		// listFiles gives.
		if (sortNameDesc) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					// Negating compareTo reverses the ascending order, so "b" comes before "a".
					return -f1.getName().compareTo(f2.getName());
				}
			});
		} else if (sortDateCreatedDesc) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					// Orders by last-modified time, newest first, comparing the long values
					// directly instead of subtracting them.
					return f1.lastModified() > f2.lastModified() ? -1
							: f1.lastModified() < f2.lastModified() ? 1 : 0;
				}
			});
		}
		for (File file : files) {
			// Plain files are dropped only after sorting, so the chosen order carries over to the
			// folder names.
			if (file.isDirectory()) {
				lstFolderName.add(file.getName());
			}
		}
		return lstFolderName;
	}

	/**
	 * Return list child files and folders in given path
	 */
	public List<File> getListChildFile(final String dirPath, boolean sort, FileFilter filter) {
		List<File> lstFile = new ArrayList<File>();
		File dir = new File(mStoragePath + dirPath);
		if (!dir.isDirectory()) {
			return lstFile;
		}

		// Unlike the two name lists, this one returns both files and folders, as File objects.
		File[] files = dir.listFiles(filter);
		if (sort) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					// Folders come before files; two entries of the same kind fall back to
					// ascending name order.
					if (f1.isDirectory() && f2.isFile()) {
						return -1;
					} else if (f2.isDirectory() && f1.isFile()) {
						return 1;
					}
					return f1.getName().compareTo(f2.getName());
				}
			});
		}
		for (File file : files) {
			lstFile.add(file);
		}
		return lstFile;
	}

	public int countChildFolder(String dirPath) {
		File dir = new File(mStoragePath + dirPath);
		if (!dir.isDirectory()) {
			// -1 tells a missing or non-directory path apart from an existing folder that has no
			// subfolders.
			return -1;
		}

		int count = 0;
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Write bitmap to file
	 * 
	 * @throws Exception
	 *             : IOException and FileNotFoundException
	 */
	public void writeBitmapFile(Bitmap bm, String path, Bitmap.CompressFormat format)
			throws Exception {
		File file = new File(mStoragePath + path);
		try {
			OutputStream outStream = new FileOutputStream(file);
			// Quality 70 affects lossy formats such as JPEG; PNG ignores the quality value.
			bm.compress(format, 70, outStream);
			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Get a folder name not yet used in given directory
	 */
	public synchronized String getDirNameNoneDuplicate(String dirPath, String folderName) {
		// The name is stripped first, so both the duplicate check and the numbered suffixes use
		// the stripped form.
		String expectedName = stripBadCharacter(folderName);
		String result = expectedName;
		try {
			File dir = new File(mStoragePath + dirPath);
			if (!dir.isDirectory()) {
				return result;
			}

			// The directory is listed once, and each pass of the loop rescans this same snapshot
			// against the current candidate.
			File[] files = dir.listFiles();
			int count = 1;
			boolean duplicate = false;
			do {
				duplicate = false;
				for (int i = 0; i < files.length; i++) {
					File tmpFile = files[i];
					// The match ignores case and checks folders only; a plain file with the same
					// name is not a clash.
					if (tmpFile.isDirectory()
							&& result.equalsIgnoreCase(tmpFile.getName())) {
						duplicate = true;
						// count keeps rising across passes, so the candidates run name, name_1,
						// name_2 and so on; for example, with folders "A" and "a_1", the name "A"
						// becomes "A_1", then matches "a_1" and ends as "A_2".
						result = expectedName + "_" + count++;
					}
				}
			} while (duplicate);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// On an exception, the last candidate built so far is returned.
		return result;
	}

	/** Strip bad character */
	public String stripBadCharacter(String name) {
		// Replaces each character other than an ASCII letter or digit, one for one; for example
		// "One Piece!" becomes "One_Piece_".
		return name.replaceAll("[^a-zA-Z0-9]", "_");
	}

	/**
	 * Write file binary
	 * 
	 * @throws Exception
	 *             IOException and FileNotFoundException
	 */
	public void writeBinaryFile(String filePath, byte[] data) throws Exception {
		try {
			File file = new File(mStoragePath + filePath);
			// Opening the stream creates or truncates the file; the inner finally closes it even
			// when the write fails.
			OutputStream outStream = new FileOutputStream(file);
			try {
				outStream.write(data);
				outStream.flush();
			} finally {
				outStream.close();
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			// Only a message containing "space left" is mapped to MyException; every other I/O
			// error is rethrown as it is.
			if (e.getMessage().contains("space left")) {
				throw new MyException("No space left");
			}
			throw e;
		}
	}

	public void writeTextFile(String content, String filePath) throws Exception {
		try {
			// FileWriter overwrites any existing file and encodes with the platform default
			// charset.
			FileWriter fstream = new FileWriter(mStoragePath + filePath);
			BufferedWriter out = new BufferedWriter(fstream);
			try {
				out.write(content);
			} finally {
				// Close the output stream
				out.close();
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Return text file content
	 */
	public String readTextFile(String filePath) throws Exception {
		StringBuffer buff = new StringBuffer();
		try {
			FileInputStream fstream = new FileInputStream(mStoragePath
					+ filePath);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			try {
				// readLine strips each line terminator and a "\n" is appended after every line, so
				// "\r\n" endings come back as "\n" and an empty file gives an empty string.
				while ((strLine = br.readLine()) != null) {
					buff.append(strLine + "\n");
				}
			} finally {
				// Closing the outer stream also closes the file stream it wraps.
				in.close();
			}
		} catch (Exception e) {
			throw e;
		}
		return buff.toString();
	}

	/**
	 * Recursive Delete Folder (Delete all file in folder and its child folder)
	 */
	public boolean deleteDirectory(String dirPath) {
		File dir = new File(mStoragePath + dirPath);
		return deleteDirectory(dir);
	}

	/**
	 * Recursive Delete Folder (Delete all file in folder and its child folder)
	 */
	private boolean deleteDirectory(File dir) {
		// Children are deleted first, because File.delete fails on a non-empty folder; the result
		// comes only from the final delete of dir, so it is false if dir never existed or still
		// holds a child that could not be removed.
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (dir.delete());
	}

	/**
	 * Recursive delete all file, folder in a directory
	 */
	public boolean emptyDirectory(String dirPath) {
		File dir = new File(mStoragePath + dirPath);
		return emptyDirectory(dir);
	}

	/**
	 * Recursive delete all file, folder in a directory
	 */
	private boolean emptyDirectory(File dir) {
		// Removes the contents but keeps dir itself, and returns true whether or not dir exists or
		// any delete succeeded.
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Check a folder path existed or not ?
	 */
	public boolean isDirExisted(String dirPath) {
		File f = new File(mStoragePath + dirPath);
		return f.isDirectory();
	}

	/**
	 * Check a file path existed or not ?
	 */
	public boolean isFileExisted(String filePath) {
		File f = new File(mStoragePath + filePath);
		return f.isFile();
	}

	/**
	 * Make new folder
	 */
	public boolean makeDirs(String dirPath) {
		File f = new File(mStoragePath + dirPath);
		if (!f.isDirectory()) {
			// mkdirs also creates missing parent folders; an existing folder gives true without
			// any call.
			return f.mkdirs();
		}
		return true;
	}

	/**
	 * Make new file
	 */
	public void makeFile(String filePath) {
		try {
			String path = mStoragePath + filePath;
			File f = new File(path);
			// An existing file is left untouched; a failure such as a missing parent folder is
			// printed, not thrown.
			if (!f.exists()) {
				f.createNewFile();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
