package com.fentalix.mg.scrawler;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.WebServer;

/** The crawler tests' sites, served from src/test/resources/sites by the web stand-in. */
public abstract class ServedSites {
	private static WebServer web;

	@BeforeClass
	public static void startSites() throws Exception {
		web = WebServer.start(new File("src/test/resources/sites"));
	}

	@AfterClass
	public static void stopSites() {
		web.stop();
	}
}
