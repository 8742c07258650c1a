/*
 * Static helpers for rewriting names, checking for blank strings and formatting the current time.
 */
package com.fentalix.mg.scrawler.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Util {

	public static final String FILTER_CHAR = "\\\\/:*?\"<>|{};";
	
	/**
	 * The regex class matches backslash, slash, colon, asterisk, question mark, quote, angle
	 * brackets, pipe, braces and semicolon, and each one becomes a space, so "a/b:c" gives "a b
	 * c".
	 */
	public static String filterName(String name) {
		name = name.replaceAll("[" + FILTER_CHAR + "]" , " ");
		return name;
	}

	/**
	 * Every character outside letters and the digits 1 to 9 becomes a hyphen, so "He?llo\i love"
	 * gives "He-llo-i-love" and "0" gives "-".
	 */
	public static String genIdFromName(String name) {
		name = name.replaceAll("[^a-zA-Z1-9]", "-");
		return name;
	}
	
	public static void main(String[] args) {
		System.out.println(genIdFromName("He?llo\\i love"));
	}
	
	/**
	 * Null and whitespace-only input both count as empty.
	 */
	public static boolean isStringEmpty(String inputStr) {
		if (inputStr == null || inputStr.trim().equals("")) {
			return true;
		}
		return false;
	}
	
	public static String getCurrentDateTime() {
		String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}

}
