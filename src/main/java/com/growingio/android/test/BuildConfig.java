package com.growingio.android.test;

public final class BuildConfig {
    private BuildConfig() {}

    public static final boolean isTest = true;
    public static final boolean logMethodTime = false;
    public static final boolean isRN = false;

    public static final String NAME = "vds-gradle-plugin";
    public static final String VERSION = "autotrack-2.7.7-imp";

}
