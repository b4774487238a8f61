package com.solvitec.visitormanagement;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solvitec.visitormanagement";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.1.24";
    public static final int VERSION_CODE = 3029;
}
