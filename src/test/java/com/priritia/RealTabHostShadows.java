/*
 * Empty shadow classes that replace Robolectric's default shadows of TabActivity, TabHost and
 * TabSpec, so the framework's own tab code runs unchanged.
 */
package com.priritia;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for the tab screen: Robolectric's own shadows of TabActivity, TabHost and
 * TabSpec keep the tabs in lists of their own (getTabHost gives a TabHost outside the layout) and
 * never start a tab's activity. These shadows implement nothing, so the real framework code runs:
 * the layout's TabHost starts each tab's activity and shows its window in the tabcontent frame.
 */
public class RealTabHostShadows {

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
