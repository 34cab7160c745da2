package com.valmevik.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.valmevik.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "live";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "0.1";
    // A run on this machine sets valmevik.web to the server stand-in's address.
    public static final String WEB = System.getProperty("valmevik.web", "https://app.handset.example");
}
