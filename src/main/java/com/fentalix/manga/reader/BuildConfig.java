package com.fentalix.manga.reader;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
