package com.priritia.util;

import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Registry entry for AliasCache: the TextView and the user name whose alias it shows. The view is
 * held weakly, so a closed screen's views are not kept.
 */
class AliasHolder {
    WeakReference<TextView> tv;
    String userName;
}
