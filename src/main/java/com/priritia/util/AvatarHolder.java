package com.priritia.util;

import android.widget.ImageView;

/**
 * Registry entry for AvatarCache: the ImageView, its user and the square size passed to resize.
 */
class AvatarHolder {
    ImageView iv;
    String userName;
    int size;
}
