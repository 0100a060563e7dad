package com.rc.ksb;

/** What the Android Gradle plugin would generate; this Maven build has no such step. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.rc.ksb";
    public static final String BUILD_TYPE = "debug";
}
