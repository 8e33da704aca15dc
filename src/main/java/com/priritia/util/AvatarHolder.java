package com.priritia.util;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Registry entry for AvatarCache: the ImageView, its user and the square size passed to resize. The
 * view is held weakly, so a closed screen's views are not kept.
 */
class AvatarHolder {
    WeakReference<ImageView> iv;
    String userName;
    int size;
}
