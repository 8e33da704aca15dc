package com.priritia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.priritia.ui.MainActivity;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The host's part for the tab screen: Robolectric's ShadowTabHost keeps the tab specs but starts
 * no content, so a tab's activity is started here from its spec's own intent, as TabHost does.
 */
final class Tabs {
    private Tabs() {
    }

    static Activity open(MainActivity main, String tag) {
        main.getTabHost().setCurrentTabByTag(tag);
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(main.getTabHost()).getSpecByTag(tag));
        Intent content = spec.getContentAsIntent();
        main.getLocalActivityManager().startActivity(tag, content);
        Activity child = main.getLocalActivityManager().getActivity(tag);
        shadowOf(child).setParent(main);
        return child;
    }
}
