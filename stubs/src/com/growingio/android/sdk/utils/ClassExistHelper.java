/*
 * The static initializer sets both fields with Class.forName probes, and the tests count these
 * probe calls.
 */
package com.growingio.android.sdk.utils;

/**
 * Stand-in for the runtime collector library's ClassExistHelper: finds out at run time which
 * optional libraries the app holds.
 */
public class ClassExistHelper {
    public static boolean sHasSupportTabLayout;
    public static boolean sHasX5WebView;

    static {
        try {
            Class.forName("android.support.design.widget.TabLayout");
            sHasSupportTabLayout = true;
        } catch (ClassNotFoundException e) {
            sHasSupportTabLayout = false;
        }
        try {
            Class.forName("com.tencent.smtt.sdk.WebView");
            sHasX5WebView = true;
        } catch (ClassNotFoundException e) {
            sHasX5WebView = false;
        }
    }
}
