package com.norravia.app.mg;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the parts that have no other way to reach it.
 */
public class MyApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set once per process here; getContext returns null until onCreate has run.
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
