package com.cylanex.xrayclient;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cylanex.xrayclient";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "1.8";

    public static final String DEFAULT_ADDRESS = "vpn-server.example";
    public static final int DEFAULT_PORT = 443;
    public static final String DEFAULT_UUID = "";
    public static final String DEFAULT_PUBLIC_KEY = "";
    public static final String DEFAULT_SHORT_ID = "";
    public static final String DEFAULT_SNI = "telegram.org";

    public static final int DEFAULT_FALLBACK_PORT = 8443;
}
