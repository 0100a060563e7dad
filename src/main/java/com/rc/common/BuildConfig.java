package com.rc.common;

/** What the Android Gradle plugin would generate; this Maven build has no such step. */
public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
