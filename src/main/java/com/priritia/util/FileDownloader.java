/*
 * Downloads one URL to a file path on an AsyncTask worker thread and reports the outcome through
 * DownloadListener. doInBackground streams the response into a fresh file in 512 KB chunks. It
 * then calls onSuccess, or onFailure on a bad URL or I/O error. Listener calls run on that worker
 * thread, not the main thread, and the returned 0 carries no result.
 */
package com.priritia.util;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader extends AsyncTask<Void, Void, Integer> {
    private static final int READ_BUFFER_SIZE = 512 * 1024; //512KB

    private String mUrl;
    private String mPath;
    private DownloadListener mListener;

    public FileDownloader(String path, String url, DownloadListener listener) {
        mPath = path;
        mUrl = url;
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            URL url = new URL(mUrl);
            conn = (HttpURLConnection) url.openConnection();

            File file = new File(mPath);
            in = conn.getInputStream();

            // The response stream is opened before the old file is deleted, so an unreachable URL
            // leaves an existing file in place.
            if (file.exists()) {
                file.delete();
            }

            // mkdir creates only the last directory level, so the directory above it must already
            // exist.
            file.getParentFile().mkdir();
            file.createNewFile();

            out = new FileOutputStream(file);

            int num = 0;
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            while ((num = in.read(buffer)) != -1) {
                out.write(buffer, 0, num);
            }

            out.flush();
            // The finally block closes the stream again, and a second close of a FileOutputStream
            // has no effect.
            out.close();

            mListener.onSuccess();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            mListener.onFailure();
        } catch (IOException e) {
            e.printStackTrace();
            mListener.onFailure();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failed close is reported as a failure as well.
                    mListener.onFailure();
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

    public interface DownloadListener {
        public void onSuccess();

        public void onFailure();
    }
}
