package com.altavel.mwdao;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
