/*
 * Every getter returns a fixed value, so the tests can tell a rewritten getter from one that was
 * left as it was.
 */
package com.growingio.android.sdk.collection;

/**
 * Stand-in for the runtime collector library's GConfig: the plugin turns its getters into the
 * build's values; unrewritten, they answer with run-time values of their own.
 */
public class GConfig {
    public static final String AGENT_VERSION = "autotrack-2.7.7-imp";

    public static boolean isInstrumented() {
        return false;
    }

    public static boolean isMultiProcessEnabled() {
        return false;
    }

    public static String getProjectId() {
        return "run-time project id";
    }

    public static String getUrlScheme() {
        return "run-time url scheme";
    }
}
