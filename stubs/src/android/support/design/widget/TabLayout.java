/*
 * This stub's TabLayout extends only Object, unlike the support library's TabLayout, which is a
 * HorizontalScrollView.
 */
package android.support.design.widget;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the support design library's TabLayout: only its TabView, whose performClick the
 * plugin hooks.
 */
public class TabLayout {
    public static class TabView extends LinearLayout {
        public TabView(Context context) {
            super(context);
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
