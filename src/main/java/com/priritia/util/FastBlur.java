/*
 * Blurs a bitmap with two one-dimensional running-sum passes. doBlur copies the pixels into an
 * array, and blurLines averages every row from pix into tmp, then every column from tmp back into
 * pix. The result is written back into the same bitmap. Alpha, red, green and blue are each summed
 * separately.
 */
package com.priritia.util;

import android.graphics.Bitmap;

/**
 * Box blur of a bitmap: every pixel becomes the mean of the (2 * radius + 1) pixels around it,
 * first along the rows, then along the columns. Pixels past the edge repeat the edge pixel.
 */
public class FastBlur {

    /**
     * Blurs the given mutable bitmap in place by radius and returns it; the only caller passes
     * canReuseInBitmap true.
     */
    public static Bitmap doBlur(Bitmap bitmap, int radius, boolean canReuseInBitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        // The second buffer lets each pass read unblurred values while writing. Blurring in place
        // would feed already-averaged pixels back into the window.
        int[] tmp = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        // rows: h lines of w pixels; columns: w lines of h pixels
        blurLines(pix, tmp, h, w, w, 1, radius);
        // The column pass reads the row-blurred tmp and writes into pix, which is what setPixels
        // stores.
        blurLines(tmp, pix, w, h, 1, w, radius);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Sliding-window mean along each line; lineStep moves to the next line, itemStep to the next
     * pixel of a line.
     */
    private static void blurLines(int[] src, int[] dst, int lines, int length, int lineStep, int itemStep, int radius) {
        // div is the window size. With radius 2 it is 5, and for i = 0 the offsets -2, -1 and 0
        // all clamp to 0, so the edge pixel counts three times.
        int div = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = src[base + clamp(k, length) * itemStep];
                sa += p >>> 24;
                sr += (p >> 16) & 0xff;
                sg += (p >> 8) & 0xff;
                sb += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Integer division truncates, so a channel sum of 1274 over 5 gives 254. Each
                // channel stays within 0-255 because it is a mean of 0-255 values.
                dst[base + i * itemStep] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                // Slides the window one step by dropping the pixel at i - radius and adding the
                // one at i + radius + 1, both clamped, so each pixel costs the same work whatever
                // the radius.
                int pOut = src[base + clamp(i - radius, length) * itemStep];
                int pIn = src[base + clamp(i + radius + 1, length) * itemStep];
                sa += (pIn >>> 24) - (pOut >>> 24);
                sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                sb += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
