package com.priritia.util;

import android.widget.TextView;

/**
 * Registry entry for AliasCache: the TextView and the user name whose alias it shows.
 */
class AliasHolder {
    TextView tv;
    String userName;
}
