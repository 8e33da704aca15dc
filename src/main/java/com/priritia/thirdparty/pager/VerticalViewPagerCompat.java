/*
 * Static helper that registers a DataSetObserver on a PagerAdapter. The private constructor stops
 * the class from being instantiated.
 */
package com.priritia.thirdparty.pager;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;

public final class VerticalViewPagerCompat {
    private VerticalViewPagerCompat() {
    }

    public static void setDataSetObserver(PagerAdapter pagerAdapter, DataSetObserver observer) {
            pagerAdapter.registerDataSetObserver(observer);
    }
    

    /**
     * Adds nothing to DataSetObserver.
     */
    public static class MyDataSetObserver extends DataSetObserver{
    }
}
