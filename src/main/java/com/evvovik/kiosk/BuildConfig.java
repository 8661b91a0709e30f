package com.evvovik.kiosk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evvovik.kiosk";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "0.5.0";
    public static final String UA_TOKEN = "EvvovikKiosk/0.5.0";
}
