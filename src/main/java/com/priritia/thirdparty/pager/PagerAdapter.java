package com.priritia.thirdparty.pager;

/**
 * The adapter of this package's VerticalViewPager: support-v4's PagerAdapter, which the served
 * castorflex VerticalViewPager takes (and VerticalViewPagerCompat too).
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
