package com.cyvidex.iptv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.cyvidex.iptv";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String DEFAULT_SOURCE = "http://127.0.0.1:1905/interface.m3u";
    public static final String DEFAULT_UPDATE_MANIFEST = "https://api.github.com/repos/example-owner/iptv-player/releases/latest";
    public static final String UA = "AkiraIPTV/1.0 (Android)";
    public static final String UPDATE_RELEASE_PAGE = "https://github.com/example-owner/iptv-player/releases";
    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "1.5.4";
}
