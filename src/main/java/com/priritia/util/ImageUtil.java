/*
 * Turns picker Uris into file paths and writes JPEG files for upload. compressImage and
 * getVideoThumbnail both produce a Bitmap and hand it to saveJpeg, which writes a temporary .jpg
 * and returns its path. Those methods report every failure as an empty string rather than an
 * exception, while getPath reports failure as null.
 */
package com.priritia.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picked-image paths, JPEG copies for upload and video thumbnails. Copies and thumbnails are new
 * files in the temp folder (the app's cache folder on a device); the source files stay as they
 * are.
 */
public class ImageUtil {

    /**
     * The file path of a picked image: a file Uri's own path or the MediaStore file of a content
     * Uri. null when the Uri names no file.
     */
    public static String getPath(Context context, Uri uri) {
        // A file Uri carries the path directly; every other scheme goes through the content
        // resolver.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Only the DATA column is requested; getColumnIndexOrThrow throws IllegalArgumentException
        // when the returned cursor lacks it.
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },
                null, null, null);
        if (cursor != null) {
            // An empty cursor leaves path null.
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Writes a JPEG copy of the image at path with the given quality (0-100) and returns the
     * copy's path, or "" when the image cannot be read or the copy cannot be written.
     */
    public static String compressImage(String path, int quality) {
        Bitmap bitmap;
        try {
            InputStream in = new FileInputStream(path);
            try {
                // decodeStream returns null instead of throwing when it cannot decode the data,
                // hence the separate null check below.
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
        if (bitmap == null) {
            return "";
        }
        return saveJpeg(bitmap, "compress_", quality);
    }

    /**
     * Saves a width x height thumbnail (centre crop) of the video's frame and returns its path,
     * or "" when no frame can be read. The size comes from width and height, so kind
     * (MediaStore.Images.Thumbnails.MINI_KIND / MICRO_KIND) changes nothing.
     */
    public static String getVideoThumbnail(String videoPath, int width, int height, int kind) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // A RuntimeException from an unreadable source leaves frame null, which leads to the
            // empty-string return.
            frame = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // release runs on every path to free the retriever; errors from release itself are
                // only logged.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (frame == null) {
            return "";
        }
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(frame, width, height);
        return saveJpeg(thumbnail, "thumb_", 90);
    }

    private static String saveJpeg(Bitmap bitmap, String prefix, int quality) {
        try {
            // createTempFile adds a unique part between the prefix and .jpg, so repeated calls
            // never overwrite each other's files.
            File file = File.createTempFile(prefix, ".jpg");
            OutputStream out = new FileOutputStream(file);
            boolean written;
            try {
                written = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                // The stream is closed before the result is checked, so a failed compress has no
                // open handle when its partial file is deleted.
                out.close();
            }
            if (!written) {
                file.delete();
                return "";
            }
            return file.getPath();
        } catch (IOException e) {
            return "";
        }
    }
}
