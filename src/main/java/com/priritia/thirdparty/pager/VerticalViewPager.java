/*
 * Thin subclass whose only job is the two-argument constructor that layout inflation calls, so the
 * pager can be declared in XML under this package name.
 */
package com.priritia.thirdparty.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that pages vertically: the served castorflex VerticalViewPager under this
 * package's name, usable from layouts. Its page listener is support-v4's
 * ViewPager.OnPageChangeListener, also reachable as VerticalViewPager.OnPageChangeListener.
 */
public class VerticalViewPager extends fr.castorflex.android.verticalviewpager.VerticalViewPager {

    /**
     * Empty interface that adds nothing, so any listener written against it is still a plain
     * support ViewPager listener.
     */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
